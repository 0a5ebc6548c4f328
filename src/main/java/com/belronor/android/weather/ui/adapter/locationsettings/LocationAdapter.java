/*
 * Shows saved locations in a RecyclerView, optionally followed by one footer row, and forwards row
 * actions to the fragment contract. A null entry in the list stands for the current GPS location
 * and is drawn by the same LocationHolder. Each LocationHolder switches between two modes. Initial
 * mode shows only the selection indicator. Edit mode shows delete and drag controls, and there a
 * horizontal swipe or a switcher tap toggles the row's delete button. That toggle lives in
 * selectedLocations: a location in the set is animated with triggerSwipeAction(false), one outside
 * it with true. Moves reorder the shared list in place and notify the RecyclerView.
 */
package com.belronor.android.weather.ui.adapter.locationsettings;

import android.graphics.Color;
import android.graphics.Typeface;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.locationfragments.AbstractLocationFragmentContract;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This adapter encapsulates a list location data for LocationScreen.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.BaseViewHolder> implements ItemActionHelper {

    private static final int TYPE_FOOTER_VIEW = 1024;
    private static final String TAG = LocationAdapter.class.getSimpleName();
    /**
     * Regular row type; with TYPE_FOOTER_VIEW it picks the holder in onCreateViewHolder, and any
     * other type throws.
     */
    private final int TYPE_REGULAR_VIEW = 1025;

    private final AbstractLocationFragmentContract fragmentContract;
    /**
     * Held by reference and changed in place by updateList, moves and deletes, so the caller's
     * list sees each change.
     */
    private final List<WSILocation> mLocations;
    /**
     * Locations whose delete button is toggled to the non-open state in edit mode, matched by
     * WSILocation equality and cleared whenever a row binds in initial mode.
     */
    private final Set<WSILocation> selectedLocations = new HashSet<>();

    public LocationAdapter(AbstractLocationFragmentContract fragmentContract, List<WSILocation> locations) {
        this.fragmentContract = fragmentContract;
        this.mLocations = locations;
        Log.d(TAG, "LocationAdapter() called with: mLocations = [" + mLocations + "]");
    }

    /**
     * Abstract class which defines method which every viewHolder must have.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Receives null both for the footer and for the GPS row.
         */
        abstract void bindData(WSILocation location);

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        switch (viewType) {
            case TYPE_FOOTER_VIEW:
                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_list_footer_view, parent, false);
                // The adapter itself is handed over as the ItemActionHelper, so holder events come
                // back to this class.
                viewHolder = new FooterHolder(footerView, LocationAdapter.this);
                break;
            case TYPE_REGULAR_VIEW:
                View locationItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.locations_list_item, parent, false);
                viewHolder = new LocationHolder(locationItemView, LocationAdapter.this);
                break;
            default:
                throw new IllegalArgumentException("Type " + viewType + " not defined");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Positions past the list end (the footer) and null entries both bind null; LocationHolder
        // treats null as the GPS row and FooterHolder ignores the argument.
        if (position < mLocations.size()) {
            holder.bindData(mLocations.get(position));
        } else {
            holder.bindData(null);
        }
    }

    @Override
    public int getItemCount() {
        // Zero for a null list; otherwise the count gets one extra slot when the contract enables
        // the footer, so 3 locations give 4 items.
        return mLocations != null ? fragmentContract.isFooterEnabled() ? mLocations.size() + 1 : mLocations.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just past the last location is a footer; when the footer is off,
        // getItemCount never reaches that position.
        return position == mLocations.size() ? TYPE_FOOTER_VIEW : TYPE_REGULAR_VIEW;
    }

    /**
     * true inserts a null GPS entry at the top on each call, and false removes only the first null
     * found; either way the whole list is redrawn.
     */
    public void updateList(boolean isNeedShowHeader) {
        if (isNeedShowHeader) {
            mLocations.add(0, null);
        } else {
            int nullLocationIndex = mLocations.indexOf(null);
            if (nullLocationIndex != -1) {
                mLocations.remove(nullLocationIndex);
            }
        }
        notifyDataSetChanged();
    }

    private boolean isLocationSelected(int position) {
        return selectedLocations.contains(mLocations.get(position));
    }

    /**
     * Flips membership from the state given: true removes the location and false adds it. The
     * switcher passes isLocationSelected, which toggles it; onScroll passes open, so opening
     * removes and closing adds.
     */
    private void updateSelections(boolean isSelected, int position) {
        if (isSelected) {
            selectedLocations.remove(mLocations.get(position));
        } else {
            selectedLocations.add(mLocations.get(position));
        }
    }


    @Override
    public void onLocationMove(int fromPosition, int toPosition) {
        // Positions from the list size on (the footer slot) are not locations.
        if (fromPosition >= mLocations.size() || toPosition >= mLocations.size()) {
            return;
        }
        // Bubbles the item along with adjacent swaps so the rest shift by one: moving 1 to 3 swaps
        // (1,2) then (2,3), leaving the old items 2 and 3 at 1 and 2; notifyItemMoved then
        // animates only this move.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mLocations, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mLocations, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onLocationMoved(int position) {
        // Dragging runs in edit mode only, where the list has no current-location header.
        fragmentContract.fixLocationPosition(mLocations.get(position), position);
    }

    @Override
    public void onLocationClicked(int position) {
        // For the GPS entry the location passed on is null.
        fragmentContract.onLocationClick(position, mLocations.get(position));
    }

    @Override
    public void onDeleteLocationClicked(int position) {
        // Only asks the contract to delete; the list changes when onLocationDeleted is called.
        fragmentContract.deleteLocation(mLocations.get(position));
    }

    @Override
    public void onFooterClick() {
        fragmentContract.onFooterClicked();
    }

    public void onLocationDeleted(WSILocation location) {
        // Unknown locations are ignored; remove(Object) drops the first equal entry, which is the
        // index found here, and the location also leaves selectedLocations.
        int locPos = mLocations.indexOf(location);
        if (locPos != -1) {
            mLocations.remove(location);
            selectedLocations.remove(location);
            notifyItemRemoved(locPos);
        }
    }

    /**
     * Row for one location, or the GPS row when bound with null. Its listeners are attached once
     * in the constructor and read getAdapterPosition when an event fires, so they follow the row
     * after moves.
     */
    private class LocationHolder extends BaseViewHolder {
        /**
         * Minimum horizontal scroll distance, in pixels, for one onScroll call to count as a
         * swipe.
         */
        private static final int SWIPE_X_THRESHOLD = 20;
        private View selectionIndicator;
        private TextView itemAliasTx;
        private TextView itemOrgTx;
        private ItemActionHelper itemActionHelper;
        private ImageView deleteButtonSwitcher;
        private ImageView dragAndDropButton;
        private Button deleteBtn;
        private View desc;
        /**
         * dragBtnWidth is the switcher size and translationValue adds the set-as-home width to it;
         * these are the two translationX targets for deleteBtn.
         */
        private int dragBtnWidth;
        private int translationValue;

        LocationHolder(View itemView, ItemActionHelper longClickAction) {
            super(itemView);
            this.itemActionHelper = longClickAction;
            initViews(itemView);
            initUserActions();
        }

        private void initViews(View v) {
            desc = Ui.viewById(v, R.id.location_item_desc);
            selectionIndicator = Ui.viewById(v, R.id.location_selection_indicator);
            itemAliasTx = (TextView) Ui.viewById(v, R.id.location_item_alias);
            itemOrgTx = (TextView) Ui.viewById(v, R.id.location_item_original);
            deleteButtonSwitcher = (ImageView) Ui.viewById(v, R.id.location_screen_delete_switcher);
            dragAndDropButton = (ImageView) Ui.viewById(v, R.id.location_screen_drag_n_drop);
            deleteBtn = (Button) Ui.viewById(v, R.id.location_screen_delete_location_btn);
            initTranslationValue();
        }

        private void initTranslationValue() {
            dragBtnWidth = deleteButtonSwitcher.getResources().
                    getDimensionPixelSize(R.dimen.location_screen_delete_btn_switcher_size);

            translationValue = dragBtnWidth + deleteBtn.getResources().
                    getDimensionPixelSize(R.dimen.location_screen_set_as_home_btn_width);
        }

        private void initUserActions() {
            setOnDeleteClickListener(deleteBtn);
            setupLocationDeleteAction(deleteBtn, deleteButtonSwitcher, desc);
        }


        private void setOnDeleteClickListener(View deleteBtn) {
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (isPositionValid(position)) {
                        itemActionHelper.onDeleteLocationClicked(position);
                    }
                }
            });
        }

        private void setupLocationDeleteAction(final Button redDeleteBtn, final ImageView deleteBtnSwitcher, View swipeView) {
            final GestureDetectorCompat gestureDetectorCompat
                    = new GestureDetectorCompat(swipeView.getContext(), simpleOnGestureListener);

            deleteBtnSwitcher.animate().cancel();
            redDeleteBtn.animate().cancel();
            deleteBtnSwitcher.setTag(false);
            // A tap toggles the row in selectedLocations and then animates the button to match;
            // updatePosWithOpenDeleteBtn ignores NO_POSITION on its own.
            deleteBtnSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (isPositionValid(position)) {
                        updateSelections(isLocationSelected(position), position);
                    }
                    updatePosWithOpenDeleteBtn(position);
                }
            });
            // Returning true consumes every event, including ACTION_DOWN, so the view keeps
            // receiving the rest of the gesture and the detector can see scrolls and confirmed
            // taps.
            swipeView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetectorCompat.onTouchEvent(event);
                    return true;
                }
            });
        }

        private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        boolean result;
                        // distanceX is the previous x minus the current x, so a negative value
                        // means the finger moved right, which counts as opening; for example, -25
                        // opens, while 15 falls through to the default handler.
                        if (result = Math.abs(distanceX) > SWIPE_X_THRESHOLD) {
                            boolean open = distanceX < 0;
                            triggerSwipeAction(open);
                            // Marks the position as closed when opened and the other way round.
                            int position = getAdapterPosition();
                            if (isPositionValid(position)) {
                                updateSelections(open, position);
                            }
                        } else {
                            result = super.onScroll(e1, e2, distanceX, distanceY);
                        }
                        return result;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        int position = getAdapterPosition();
                        boolean handled = true;
                        // Taps on a row that is no longer in the adapter fall through to the
                        // default handler.
                        if (position != RecyclerView.NO_POSITION)
                            itemActionHelper.onLocationClicked(position);
                        else {
                            handled = super.onSingleTapConfirmed(e);
                        }
                        return handled;
                    }

                };


        private boolean isPositionValid(int position) {
            return position != RecyclerView.NO_POSITION;
        }

        /**
         * Open rotates the switcher to 0 and slides deleteBtn to translationValue; closed rotates
         * it 90 degrees and slides it to dragBtnWidth.
         */
        private void triggerSwipeAction(boolean isOpen) {
            if (isOpen) {
                deleteButtonSwitcher.animate().rotation(0).start();
                deleteBtn.animate().translationX(translationValue).start();
            } else {
                deleteButtonSwitcher.animate().rotation(90).start();
                deleteBtn.animate().translationX(dragBtnWidth).start();
            }
        }

        /**
         * A null location marks the GPS row. The contract's interaction mode picks the layout: 1
         * is edit, 0 is initial, and any other value throws IllegalArgumentException.
         */
        public void bindData(WSILocation location) {
            Log.d(TAG, "bindData() called with: location = [" + location + "]");
            boolean isGPSLocation = location == null;
            bindTextFields(location, isGPSLocation);
            if (isGPSLocation) {
                // gps item is a top item in the list
                showView(deleteButtonSwitcher);
                // cancel last animation on items that's visibility changes from visible to gone(GPS position item)
                deleteButtonSwitcher.animate().setDuration(0).rotation(0).start();
                deleteButtonSwitcher.setImageResource(R.drawable.gpslocation);
            } else {
                deleteButtonSwitcher.setImageResource(R.drawable.location_delete_switcher);
            }

            final int interactionMode = fragmentContract.getInteractionMode();
            switch (interactionMode) {
                case 1:
                    enableEditMode();
                    break;
                case 0:
                    enableInitialMode(location, isGPSLocation);
                    break;
                default:
                    throw new IllegalArgumentException(interactionMode +
                            " doesn't supported. Use INTERACTION_MODE_EDIT(1) or INTERACTION_MODE_INITIAL(0)");
            }
        }

        private void bindTextFields(WSILocation location, boolean isGPSLocation) {
            final String alias;
            String original;
            if (isGPSLocation) {
                alias = fragmentContract.getUseCurrentLocationString();
                original = alias;
            } else {
                alias = location.getShortDescription();
                original = location.getLongDescription(false);
            }
            // In debug or console builds the second line shows coordinates instead, or a fixed
            // placeholder text for the GPS row.
            if (AppConfigInfo.DEBUG || AppConfigInfo.hasConsole) {
                original = location != null ? location.getGeoPoint().toString() : "missing lat,lng";
            }
            itemAliasTx.setText(alias);
            if (alias.equals(original)) {
                // opt. don't show longDescription in top item
                itemOrgTx.setVisibility(View.GONE);
            } else {
                itemOrgTx.setVisibility(View.VISIBLE);
                itemOrgTx.setText(original);
            }
        }

        /**
         * Places deleteBtn at translationValue at once, then, when the row has a position,
         * animates it to match the row's selectedLocations state, so a rebind restores the toggle.
         */
        private void enableEditMode() {
            // selector
            selectionIndicator.setVisibility(View.GONE);

            // deleting
            deleteBtn.setTranslationX(translationValue);
            deleteButtonSwitcher.setEnabled(true);

            showView(deleteBtn);
            showView(deleteButtonSwitcher);
            // dnd
            showView(dragAndDropButton);

            int position = getAdapterPosition();
            updatePosWithOpenDeleteBtn(position);
        }

        private void enableInitialMode(WSILocation location, boolean isGPSLocation) {
            // Clears every edit-mode toggle on each initial-mode bind, so edit mode starts again
            // with every row open.
            selectedLocations.clear();
            // selector
            selectionIndicator.setVisibility(fragmentContract.isLocationSelected(location) ? View.VISIBLE : View.INVISIBLE);

            // Edit-only controls are removed from layout with GONE rather than just hidden.
            hideView(deleteBtn);
            hideView(dragAndDropButton);

            // deleting
            deleteButtonSwitcher.setEnabled(false);
            if (!isGPSLocation) {
                //do not hide deleteButtonSwitcher for GPS location. It's visible to show GPS status
                hideView(deleteButtonSwitcher);
            }
        }

        /**
         * A row outside selectedLocations is animated open and one inside it closed; NO_POSITION
         * does nothing.
         */
        private void updatePosWithOpenDeleteBtn(int position) {
            if (isPositionValid(position)) {
                boolean open = !isLocationSelected(position);
                triggerSwipeAction(open);
            }
        }

    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Footer row; a click anywhere on it goes to onFooterClick. Its text is built once, at
     * construction, from the home location, and each bind only reapplies it.
     */
    private class FooterHolder extends BaseViewHolder {

        private TextView footerTextView;
        private SpannableString footerText;
        ItemActionHelper itemActionHelper;

        public FooterHolder(View itemView, ItemActionHelper longClickAction) {
            super(itemView);
            this.itemActionHelper = longClickAction;
            initViews(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemActionHelper.onFooterClick();
                }
            });
        }

        private void initViews(View itemView) {
            footerTextView = (TextView) Ui.viewById(itemView, R.id.tv_alert_hint);
            footerText = initFooterText(itemView);
        }

        @Override
        public void bindData(WSILocation location) {
            footerTextView.setText(footerText);
        }

        /**
         * Builds "part1 part2\npart3", with the home name in bold and the second line in white. A
         * home name over 40 characters is cut to 40 plus "...", and the bold range then covers the
         * ellipsis; with no home the name is empty and nothing is bolded.
         */
        private SpannableString initFooterText(View itemView) {
            String part1 = itemView.getResources().getString(R.string.locations_alerts_based_on_weather);
            WSILocation home = fragmentContract.getHomeLocation();
            String part2 = home != null ? home.getShortDescription() : "";

            if (part2.length() > 40) {
                part2 = part2.substring(0, 40) + "...";
            }

            // Offsets count the space after part1 and, for part3, the newline as well: with a
            // 10-character part1 and part2 "Paris", bold covers 11 to 16 and part3 starts at 17.
            int part2Index = part1.length() + 1;
            String part3 = itemView.getResources().getString(R.string.locations_change_alert_location);
            int part3Index = part1.length() + 1 + part2.length() + 1;

            String fullString = String.format("%s %s\n%s", part1, part2, part3);
            SpannableString ss = new SpannableString(fullString);
            ss.setSpan(new StyleSpan(Typeface.BOLD), part2Index, part2Index + part2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.WHITE), part3Index, part3Index + part3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
    }
}
