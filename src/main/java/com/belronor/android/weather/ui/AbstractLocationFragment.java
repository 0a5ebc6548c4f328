/*
 * Shared base for location list screens: it lists the stored stationary locations in a
 * RecyclerView and switches between an initial mode and an edit mode, where rows can be reordered
 * by long-press drag. Subclasses decide which buttons exist, whether the footer shows, what a row
 * click does and whether set-as-home pops the screen. The list is rebuilt from
 * WSIAppLocationsSettings on every onStart and whenever the Navigator reports navigation back to
 * this screen, where results from the nickname screen may add a location or pop the stack.
 * mInteractionMode decides whether the ItemTouchHelper is attached, whether back is handled inside
 * the screen, and whether a null current location row heads the list.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.ui.dialogs.AlertDialogFragmentBuilder;
import com.belronor.android.framework.app.ui.dialogs.DialogBuildersFactory;
import com.belronor.android.framework.app.ui.dialogs.DialogFragmentBuilder;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.PermissionUtils;
import com.belronor.android.framework.utils.UIUtils;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.adapter.locationsettings.ItemActionHelper;
import com.belronor.android.weather.ui.adapter.locationsettings.LocationAdapter;
import com.belronor.android.weather.ui.fragment.locationfragments.AbstractLocationFragmentContract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract location screen that contains all common for locations screen logic
 */
public abstract class AbstractLocationFragment extends WSIAppFragment implements Navigator.OnNavigationListener, AbstractLocationFragmentContract {

    /**
     * Argument key read in onNavigation: with result code 1002 and this flag true, the location
     * under "location_key" is added as an alert location and the screen pops.
     */
    public static final String ACTION_DONE = "action_done";

    private static final String TAG = AbstractLocationFragment.class.getSimpleName();

    /**
     * The two InteractionMode values; only EDIT attaches the drag helper and makes
     * hasInternalBackStack return true.
     */
    protected static final int INTERACTION_MODE_INITIAL = 0;
    protected static final int INTERACTION_MODE_EDIT = 1;

    /**
     * Bundle key under which mErrorDialogLocation survives recreation, so the cannot-delete
     * message can still name the location.
     */
    private static final String KEY_INPUT_ERROR_DIALOG_LOCATION = "key_input_error_dialog_location";

    /**
     * Delay in milliseconds between a denied permission result and showing dialog 10047.
     */
    private static final long PERMISSION_DIALOG_DELAY_DURATION = 10;
    /**
     * Compared with the int request code in onRequestPermissionsResult, so the byte is widened
     * before the comparison.
     */
    private static final byte PERMISSION_REQUEST_GPS = 'y';

    /**
     * Loaded in initializeContent; it supplies the list rows and receives delete, reorder and add
     * calls.
     */
    protected WSIAppLocationsSettings mLocationsSettings;
    private RecyclerView mLocationsList;
    private LocationAdapter mAdapter;
    private View mEditBtn;
    /**
     * Short description of the home location the user last tried to delete, put in place of "%@"
     * in the dialog message.
     */
    private String mErrorDialogLocation;
    private TextView mScreenTitle;
    /**
     * Read from the fragment arguments in onViewCreated; stays null when there are no arguments or
     * the key is absent.
     */
    protected DestinationEndPoint mLocationExporter = null;
    @InteractionMode
    private int mInteractionMode = INTERACTION_MODE_INITIAL;

    /**
     * Replaced on every setListAdapter so it always wraps the current adapter; it is attached only
     * while in edit mode.
     */
    private ItemTouchHelper touchHelper;

    public String getUseCurrentLocationString() {
        return getString(R.string.locations_current_location_item);
    }

    /** Whether the list starts with the current (GPS) location row. */
    protected boolean hasFollowMeLocation() {
        // Equals hasEditButton, so every screen with an edit button also gets the leading null row
        // while in initial mode.
        return hasEditButton();
    }

    public WSILocation getHomeLocation() {
        return mLocationsSettings.getHomeLocation();
    }

    @Override
    protected int getLayout() {
        return R.layout.locations_list_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated: " + getArguments());

        if (getArguments() != null) {
            // getSerializable returns null for a missing key, so mLocationExporter then stays
            // null.
            mLocationExporter = (DestinationEndPoint) getArguments().getSerializable("location_extorter");
        }
        Log.d(TAG, "onViewCreated: Arguments " + getArguments());
    }

    protected void onLocationUpdated(int pos) {
        Log.d(TAG, "onLocationUpdated() called with: pos = [" + pos + "]");
        // Does nothing before the first onStart, since mAdapter is created only in setListAdapter.
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(pos);
        }
    }

    @Override
    protected void initializeContent(LayoutInflater inflater, View content) {
        super.initializeContent(inflater, content);
        // Returning true consumes every touch that reaches the root, so touches no child handles
        // stop here.
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Stops the window resizing when the keyboard opens; onDestroyView restores ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Key presses that no view handles start the activity's local search.
        getActivity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        mLocationsSettings = mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        final View btnAddLocation = content.findViewById(R.id.locations_add);

        if (hasAddLocationButton()) {
            if (btnAddLocation != null) {
                btnAddLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.hideSoftKeyboard(mLocationsList);
                        onSearchRequested();
                    }
                });
            }
        } else {
            // Without an add button the view is collapsed (GONE) and disabled, while a missing
            // edit button is only made INVISIBLE, keeping its layout space.
            hideView(btnAddLocation, true);
        }
        mEditBtn = content.findViewById(R.id.locations_edit);

        if (hasEditButton()) {
            if (mEditBtn != null) {
                mEditBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button hides itself on entering edit mode; doDone shows it again
                        // when edit mode ends.
                        hideView(v, false);
                        mScreenTitle.setText(R.string.locations_edit_title);
                        UIUtils.hideSoftKeyboard(mLocationsList);
                        // Toggles the mode and attaches or detaches the drag helper to match.
                        switch (mInteractionMode) {
                            case INTERACTION_MODE_EDIT: {
                                //Press cancel and back to the first mode
                                mInteractionMode = INTERACTION_MODE_INITIAL;
                                touchHelper.attachToRecyclerView(null);
                            }
                            break;
                            case INTERACTION_MODE_INITIAL: {
                                mInteractionMode = INTERACTION_MODE_EDIT;
                                touchHelper.attachToRecyclerView(mLocationsList);
                            }
                            break;
                        }
                        // The flag is true only when returning to initial mode on a screen with an
                        // edit button, the same condition under which setListAdapter puts the null
                        // current location row first.
                        mAdapter.updateList(hasEditButton() && mInteractionMode == INTERACTION_MODE_INITIAL);
                    }
                });
            }
        } else {
            hideView(mEditBtn, false);
        }

        // Done leaves edit mode when editing and otherwise pops this screen, through doDone(true).
        View done = content.findViewById(R.id.locations_done);
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDone(true);
                }
            });
        }

        // The click listeners above read these two fields only when clicked, which happens after
        // these assignments.
        mScreenTitle = (TextView) content.findViewById(R.id.locations_title);
        mLocationsList = (RecyclerView) content.findViewById(R.id.locations_list);

        // When the fragment is already in edit mode as its view is built, the edit button and
        // title are set to match at once.
        if (INTERACTION_MODE_EDIT == getInteractionMode()) {
            hideView(mEditBtn, false);
            mScreenTitle.setText(R.string.locations_edit_title);
        }
    }


    /**
     * Checked after the nickname screen reports set-as-home: false pops the screen, true keeps it.
     */
    protected abstract boolean shouldReturnFromPinpoint();

    @Override
    protected void initDialogBuilders() {
        // Dialog ids 10044 and 10047 are registered for this screen here and later shown by id
        // through the Navigator. The cannot-delete message is fixed at this point, so
        // showLocationCannotBeDeletedDialog rewrites it each time it is shown.
        WSIMasterActivityDialogProvider.getInstance(mWsiApp, mComponentsProvider, getActivity()).initDialogFragmentBuilders(getScreenId());
        mComponentsProvider.getNavigator().addDialogBuilder(createLocationCannotBeDeletedDialogBuilder(),
                10044, getScreenId());
        mComponentsProvider.getNavigator().addDialogBuilder(createPermissionLocationDisabledBuilder(),
                10047, getScreenId());
    }


    public abstract boolean isFooterEnabled();

    protected abstract boolean hasAddLocationButton();

    protected abstract boolean hasEditButton();

    @Override
    public void onStart() {
        super.onStart();
        mComponentsProvider.getNavigator().registerNavigationListener(this);
        // The adapter is rebuilt on every start, so the rows reflect the settings as they are now.
        setListAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putString(KEY_INPUT_ERROR_DIALOG_LOCATION, mErrorDialogLocation);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mErrorDialogLocation = savedInstanceState.getString(KEY_INPUT_ERROR_DIALOG_LOCATION);
        }
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring the registration in onStart.
        mComponentsProvider.getNavigator().unregisterNavigationListener(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroyView();
    }

    @Override
    public boolean hasInternalBackStack() {
        // True only in edit mode; popInternalBackStack then ends edit mode through doDone(false),
        // which never pops the screen.
        return mInteractionMode == INTERACTION_MODE_EDIT;
    }

    @Override
    public boolean popInternalBackStack(final Bundle params) {
        doDone(false);
        return true;
    }

    @Override
    public void onNavigation(DestinationEndPoint destination) {
        // Reacts only when navigation lands on this screen's own id.
        if (getScreenId() == destination) {
            if (getArguments() != null) {
                // getInt returns 0 for a missing key, which matches no case, so the list is simply
                // rebuilt.
                int resultCode = getArguments().getInt("screen_result");
                switch (resultCode) {
                    case 1002: {

                        // Set-as-home takes precedence: its break skips the ACTION_DONE check but
                        // still reaches setListAdapter below.
                        boolean isNeedSetAsHome = getArguments().getBoolean("location_set_as_home_key", false);
                        if (isNeedSetAsHome) {
                            //set as home button clicked
                            mInteractionMode = INTERACTION_MODE_INITIAL;
                            if (!shouldReturnFromPinpoint()) {
                                mComponentsProvider.getNavigator().popBackStack();
                            }
                            break;

                        }
                        boolean actionDone = getArguments().getBoolean(ACTION_DONE, false);
                        if (actionDone) {
                            WSILocation location = getArguments().getParcelable("location_key");
                            if (location != null) {
                                mLocationsSettings.addOtherAlertLocation(location);
                            }
                            mInteractionMode = INTERACTION_MODE_INITIAL;
                            mComponentsProvider.getNavigator().popBackStack();
                        }
                        break;
                    }
                }
            }
            // Runs for every result code, including none, so the list always reloads after
            // returning here.
            setListAdapter();
        }
    }

    public void onFooterClicked() {
        mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.SETTINGS_OTHER, null,
                Navigator.NavigationAction.OPEN_VIA_PAGE);
    }

    public abstract void onLocationClick(int pos, WSILocation location);

    /**
     * The keys match those onNavigation reads back under result 1002; a null location opens
     * nothing.
     */
    protected final void startEditNicknameLocationScreen(
            final WSILocation location,
            final boolean isNewLocation,
            final boolean isSetAsHome) {
        if (location != null) {
            Bundle params = new Bundle(3);
            params.putParcelable("location_key", location);
            params.putBoolean("new_location_key", isNewLocation);
            params.putBoolean("location_set_as_home_key", isSetAsHome);
            mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.LOCATION_NICKNAME, params,
                    Navigator.NavigationAction.OPEN_VIA_PAGE);
        }
    }

    public abstract boolean isLocationSelected(WSILocation location);

    /**
     * In edit mode both callers detach drag, refresh the list with its leading row restored and
     * show the edit button again. In initial mode doDone(true) from the done button pops the
     * screen, while doDone(false) from back only resets the title and hides the keyboard.
     */
    private void doDone(boolean doPop) {
        mScreenTitle.setText(R.string.locations_title);
        UIUtils.hideSoftKeyboard(mLocationsList);
        switch (mInteractionMode) {
            case INTERACTION_MODE_EDIT:
                //Press cancel and back to the first mode
                mInteractionMode = INTERACTION_MODE_INITIAL;
                touchHelper.attachToRecyclerView(null);
                mAdapter.updateList(hasEditButton() && mInteractionMode == INTERACTION_MODE_INITIAL);
                //Show mEditBtn if exists
                if (hasEditButton()) {
                    showView(mEditBtn);
                }
                break;
            case INTERACTION_MODE_INITIAL: {
                if (doPop) {
                    mComponentsProvider.getNavigator().popBackStack();
                }
            }
            break;
        }
    }

    protected boolean onSearchRequested() {
        // Opens the search screen with an empty bundle and always returns false.
        Bundle params = new Bundle(2);
        mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.LOCATION_SEARCH, params,
                Navigator.NavigationAction.OPEN_VIA_PAGE);
        return false;
    }

    @InteractionMode
    public int getInteractionMode() {
        return mInteractionMode;
    }

    private void setListAdapter() {
        List<WSILocation> allLocations = new ArrayList<>();
        if (mInteractionMode == INTERACTION_MODE_INITIAL && hasFollowMeLocation()) {
            // In initial mode with the current location row, index 0 holds a null entry that the holder
            // renders as the current location item; every position mapped to settings must allow
            // for this offset.
            allLocations.add(0, null);
        }
        allLocations.addAll(mLocationsSettings.getStationaryLocations());

        // The adapter shares this list rather than copying it, so updateList and onLocationDeleted
        // edit the same list; a fresh ItemTouchHelper is made here and attached at once when the
        // screen is in edit mode, else when edit mode starts.
        mAdapter = new LocationAdapter(this, allLocations);
        mLocationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        mLocationsList.setAdapter(mAdapter);
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        touchHelper = new ItemTouchHelper(new ItemDragHelper(mAdapter));
        if (mInteractionMode == INTERACTION_MODE_EDIT) {
            touchHelper.attachToRecyclerView(mLocationsList);
        }
    }

    public void deleteLocation(WSILocation parcelable) {
        // The home location is never deleted; the user is shown a dialog naming it instead.
        final WSILocation homeLocation = mLocationsSettings.getHomeLocation();
        if (parcelable.equals(homeLocation)) {
            mErrorDialogLocation = parcelable.getShortDescription();
            showLocationCannotBeDeletedDialog();
        } else {
            // Settings are updated before the adapter, so the removed row is already gone from
            // storage when the list changes.
            mLocationsSettings.deleteStationaryLocation(parcelable);
            mAdapter.onLocationDeleted(parcelable);
        }
    }

    public void fixLocationPosition(WSILocation location, int position) {
        // The position is passed to the settings unchanged.
        mLocationsSettings.fixLocationPosition(location, position);
    }

    /**
     * GONE frees the view's layout space, INVISIBLE keeps it; both disable the view so it takes no
     * clicks.
     */
    private void hideView(View view, boolean isGone) {
        view.setVisibility(isGone ? View.GONE : View.INVISIBLE);
        view.setEnabled(false);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.setEnabled(true);
    }

    /**
     * SOURCE retention makes this a lint check only; the mode is a plain int at run time.
     */
    @IntDef({INTERACTION_MODE_EDIT, INTERACTION_MODE_INITIAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface InteractionMode {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked; an empty result array shows nothing.
        if ((requestCode == PERMISSION_REQUEST_GPS) && (grantResults.length > 0)) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The Handler posts to the current thread's looper, so the dialog is shown shortly
                // after this callback returns.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mComponentsProvider.getNavigator().showDialog(10047);
                    }
                }, PERMISSION_DIALOG_DELAY_DURATION);
            }
        }

    }

    private DialogFragmentBuilder createPermissionLocationDisabledBuilder() {

        AlertDialogFragmentBuilder builder = DialogBuildersFactory.createAlertDialogFragmentBuilder(getActivity(),
                mComponentsProvider.getNavigator(), 10047);

        builder.setTitle(R.string.android_permission_dialog_location_title);
        builder.setMessage(R.string.android_permission_dialog_location_message);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.android_permission_dialog_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show app info android settings page
                PermissionUtils.openPermissionSettings(getActivity());
            }
        });

        builder.setNegativeButton(R.string.android_permission_dialog_cancel, null);

        return builder;
    }

    private DialogFragmentBuilder createLocationCannotBeDeletedDialogBuilder() {

        AlertDialogFragmentBuilder builder = DialogBuildersFactory.createAlertDialogFragmentBuilder(getActivity(),
                mComponentsProvider.getNavigator(), 10044);

        String dialogMessage = getResources().getString(R.string.locations_unable_to_delete_message);
        // At build time no deletion may have been tried yet, so the "%@" placeholder can remain
        // until showLocationCannotBeDeletedDialog fills it.
        if (mErrorDialogLocation != null) {
            dialogMessage = dialogMessage.replace("%@", mErrorDialogLocation);
        }

        builder.setTitle(R.string.locations_unable_to_delete_title);
        builder.setMessage(dialogMessage);

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, null);

        return builder;
    }

    private void showLocationCannotBeDeletedDialog() {
        // Fetches the builder registered in initDialogBuilders; if it is missing or not an alert
        // builder, the dialog is shown with its earlier message.
        DialogFragmentBuilder builder = mComponentsProvider.getNavigator().getBuilder(10044, getScreenId());
        if (builder != null && builder.isAlertDialogFragmentBuilder()) {
            // refresh the message with the name of the location that can't be deleted
            AlertDialogFragmentBuilder alertDialogFragmentBuilder = builder.asAlertDialogFragmentBuilder();
            String dialogMessage = getResources().getString(R.string.locations_unable_to_delete_message)
                    .replace("%@", mErrorDialogLocation);
            alertDialogFragmentBuilder.setMessage(dialogMessage);
        }
        mComponentsProvider.getNavigator().showDialog(10044);
    }

    /**
     * Drag callback that forwards each step of a row move to the adapter and reports the final
     * target once the drag ends.
     */
    private class ItemDragHelper extends ItemTouchHelper.Callback {

        /**
         * Sentinel meaning no move has been recorded yet.
         */
        private static final int DEFAULT_VALUE = -127;
        private final ItemActionHelper itemActionHelper;
        private int to = DEFAULT_VALUE;

        public ItemDragHelper(ItemActionHelper itemActionHelper) {
            this.itemActionHelper = itemActionHelper;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical drag only; no swipe directions are given.
            int dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlag);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // the target's position is read before the move, which shifts the target by one
            int toPosition = target.getAdapterPosition();
            itemActionHelper.onLocationMove(viewHolder.getAdapterPosition(), toPosition);
            // Example: dragging row 1 down two places calls onLocationMove(1,2), then
            // onLocationMove(2,3), leaving to at 3 for onSelectedChanged.
            updateToPosition(toPosition);
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // The state becomes IDLE when the dragged row is released; the last recorded target is
            // then sent to the adapter.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                if (to != DEFAULT_VALUE) {
                    itemActionHelper.onLocationMoved(to);
                }
            }
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            //NOTHING CUS SWIPE IS UNDER OUR CONTROL
        }

        private void updateToPosition(int to) {
            this.to = to;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press starts a drag, but only while the helper is attached to the list, that
            // is, in edit mode.
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }
}
