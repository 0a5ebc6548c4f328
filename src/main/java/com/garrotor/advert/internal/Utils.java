/*
 * Gathers the static helpers of an ad SDK: screen and view geometry, location permission and
 * provider checks, file writing, copying and deletion, a cached browser-style user agent, error
 * and partner-keyword mapping for mediation networks, resource and asset reading, and local
 * notifications. The location helpers form one chain: getFuzzedLocation reads an accuracy limit
 * and hands it to fuzzLocation. fuzzLocation truncates latitude and longitude through fuzzDouble
 * and fuzzDoubleToString, and raises the reported accuracy through fuzzFloat and larger. The only
 * mutable shared state is the lazily built user agent string. Many methods catch exceptions, log
 * them and return false, null or a default instead of throwing.
 */
package com.garrotor.advert.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appnexus.opensdk.ResultCode;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.Category;
import com.garrotor.advert.LocalNotificationReceiver;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.mraidtypes.MraidSize;
import com.garrotor.advert.mediation.AppNexusExtras;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

/**
 * Holds only static members, so nothing here needs an instance or carries per-object state.
 */
public class Utils {

    /**
     * Server-extras key that carries the partner keyword; it is also one of the three names
     * warnOnKeyCase checks for wrong letter case.
     */
    private static final String AD_KEYWORD_KEY = "ad_keyword";

    /**
     * Stays null until the first getCurrentUserAgent call builds it; every later call returns this
     * same string.
     */
    static private String userAgent = null;

    /**
     * Returns the window's visible display frame when given an Activity; otherwise it returns a
     * rectangle at 0,0 the size of the whole display.
     */
    public static Rect getVisibleArea(Context context) {

        Rect result = null;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            result = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(result);
        }

        // A non-Activity context leaves result null, and a frame with zero width or height is
        // treated the same way, so callers never receive an empty rectangle.
        if (result == null || (result.right - result.left) == 0 ||
                (result.bottom - result.top) == 0) {

            Point point = getScreenSize(context);

            result = new Rect(0, 0, point.x, point.y);
        }

        return result;
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Context context) {
        final Display display = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT < 13) {
            point.set(display.getWidth(), display.getHeight()); // deprecated in API 13
        } else {
            display.getSize(point);
        }
        return point;
    }


    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is not found, so the method then returns 0 instead of throwing.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Converts density-independent pixels to pixels with the current display metrics and truncates
     * toward zero; at density 2.0, 10.3 dp becomes 20.6 and is returned as 20.
     */
    public static int pixFromDip(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }


    /**
     * Inverse of pixFromDip, dividing by density and truncating: 25 px at density 2.0 gives 12.5,
     * returned as 12, so a round trip through both methods can lose a pixel.
     */
    public static int dipFromPix(Context context, int pix) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pix/scale);
    }


    /**
     * Adds the view offset to the parent origin, then checks that the whole view lies inside
     * 0..screen size; origin 10,0 plus offset 5,20 with a 100x50 view on a 120x100 screen spans x
     * 15..115 and y 20..70, so the result is true.
     */
    public static boolean isAreaEntirelyVisible(int screenWidth, int screenHeight, int posX0, int posY0,
            int posXvw, int posYvw, int viewWidth, int viewHeight) {
        int x0 = posX0 + posXvw;
        int y0 = posY0 + posYvw;
        return (x0 >= 0) && (x0 + viewWidth <= screenWidth) && (y0 >= 0) && (y0 + viewHeight <= screenHeight);
    }


    /**
     * Moves pos (x at index 0, y at index 1) in place so an object of the given size fits in the
     * max area; it returns false, leaving pos untouched, when the object is larger than the area
     * in either dimension.
     */
    public static boolean setPositionToFitArea(int[] pos, MraidSize objectMraidSize,
            MraidSize maxMraidSize) {
        if ((objectMraidSize.getWidth() > maxMraidSize.getWidth()) || (objectMraidSize.getHeight() > maxMraidSize.getHeight())) {
            return false;
        }

        int width = objectMraidSize.getWidth();
        int height = objectMraidSize.getHeight();

        // A negative coordinate snaps to 0, and an overflow is pulled back by exactly the
        // overshoot so the object ends flush with the far edge. Example: x 90, width 20, max 100
        // gives an overshoot of 10 and x 80; y -5 becomes 0.
        if (pos[0] < 0) {
            pos[0] = 0;
        } else if (pos[0] + width > maxMraidSize.getWidth()) {
            int delta = (pos[0] + width) - (maxMraidSize.getWidth());
            pos[0] -= delta;
        }

        if (pos[1] < 0) {
            pos[1] = 0;
        } else if (pos[1] + height > maxMraidSize.getHeight()) {
            int delta = (pos[1] + height) - maxMraidSize.getHeight();
            pos[1] -= delta;
        }
        return true;
    }


    @SuppressLint("NewApi")
    public static void setBackgroundDrawable(View view, Drawable backgroundDrawable) {
        // setBackground exists only from Jelly Bean (API 16) on, so older releases go through the
        // deprecated setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(backgroundDrawable);
        } else {
            view.setBackground(backgroundDrawable);
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and appends "\n" after each line, so a non-empty
     * result always ends in a newline and \r\n endings become \n. Closing the reader also closes
     * the stream, but that happens only when reading finishes without an exception.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    } // of convertStreamToString


    /**
     * True when at least one activity can handle the intent; the query passes no flags.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }


    /**
     * Exact, case-sensitive membership test; a null value is always rejected, and the allowed
     * array itself must not be null.
     */
    public static boolean isValidValue(String value, String[] allowed) {
        if (value !=null) {
            for (String element : allowed) if (element.equals(value)) return true;
        }
        return false;
    }

    /**
     * Checks the window's layout flags first, then the activity's manifest flags; a failed
     * PackageManager lookup is logged and treated as not accelerated.
     */
    public static boolean isHardwareAccelerationEnabled(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) {
                return true;
            }
        }

        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            if ((info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) == ActivityInfo.FLAG_HARDWARE_ACCELERATED) {
                return true;
            }
        } catch (Exception e) {
            AdSdkLogger.logDebug("Utils, e: " + e.getMessage());
        }

        return false;
    }


    /**
     * The mask keeps only the screen-size bits of screenLayout, and the large and xlarge size
     * buckets both count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Parses dates in the pattern "EEE, dd MMM yyyy HH:mm:ss z". The English locale keeps day and
     * month names parseable whatever the device language is. A null input or any parse failure
     * returns null.
     */
    public static Date parseLocalNotificationDate(String strDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            return formatter.parse(strDate);
        } catch (Exception e) {
            // Do nothing.
            return null;
        }
    }


    /**
     * Schedules a one-shot broadcast to LocalNotificationReceiver at notifDate, carrying the text
     * and a random id in the "notifText" and "notifId" extras.
     */
    public static void scheduleLocalNotification(Context context, String notifText,
            Date notifDate) {

        // The random id is also the PendingIntent request code, so separate calls normally get
        // separate PendingIntents instead of one replacing another under FLAG_UPDATE_CURRENT.
        int notifId = new Random().nextInt();
        Intent myIntent = new Intent(context, LocalNotificationReceiver.class);
        myIntent.putExtra("notifId", notifId);
        myIntent.putExtra("notifText", notifText);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId,
                myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the broadcast can arrive after
        // notifDate while the device sleeps.
        alarmManager.set(AlarmManager.RTC, notifDate.getTime(), pendingIntent);
    }


    /**
     * Answers whether the requested provider is usable with the app's permissions: a GPS request
     * needs the fine permission and a network request needs the coarse one. Any other provider
     * name, or a null manager, yields false.
     */
    public static boolean isLocationProviderEnabled(Context context, LocationManager locationManager, String locationProvider) {

        boolean permissionFineLocationGranted = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean permissionCoarseLocationGranted = checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean result = false;
        // For a GPS request an enabled network provider is enough, so this branch returns true
        // even while GPS itself is switched off.
        if (permissionFineLocationGranted && LocationManager.GPS_PROVIDER.equals(locationProvider)) {
            result = (locationManager != null) &&
                    (isProviderEnabledSafe(locationManager, LocationManager.NETWORK_PROVIDER) ||
                            (isProviderEnabledSafe(locationManager, LocationManager.GPS_PROVIDER)));
        } else if (permissionCoarseLocationGranted && LocationManager.NETWORK_PROVIDER.equals(locationProvider)) {
            // A network request is checked against the coarse permission only; an app that holds
            // just the fine permission gets false here.
            result = (locationManager != null) &&
                    (isProviderEnabledSafe(locationManager, LocationManager.NETWORK_PROVIDER));
        }
        return result;
    }


    /**
     * Wraps isProviderEnabled so that any exception, including the one a null manager causes,
     * becomes false plus a logged warning.
     */
    private static boolean isProviderEnabledSafe(LocationManager locationManager, String provider) {
        boolean result;
        try {
            result = locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            result = false;
            Logger.logWarning("isProviderEnabled: " + e.getMessage());
        }
        return result;
    }


    /**
     * True when location is limited to coarse quality, either because only the coarse permission
     * is held or because the network provider is on while GPS is off. Either check can set the
     * flag and neither clears it.
     */
    public static boolean isCoarseOrPowerSave(Context context) {
        boolean result = false;

        boolean permissionFineLocationGranted = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean permissionCoarseLocationGranted = checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCoarseLocationGranted && !permissionFineLocationGranted) {
            result = true;
        }
        // The manager is not null-checked here; isProviderEnabledSafe turns any failure into
        // false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = isProviderEnabledSafe(locationManager, LocationManager.NETWORK_PROVIDER);

        boolean isGPSEnabled = isProviderEnabledSafe(locationManager, LocationManager.GPS_PROVIDER);
        if (isNetworkEnabled && !isGPSEnabled) {
            result = true;
        }

        return result;
    }


    /**
     * True if GPS or network location is usable according to isLocationProviderEnabled; the
     * network check runs whatever the GPS check returned.
     */
    public static boolean isLocationsEnabled(Context context) {

        boolean result = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean permissionFineLocationGranted = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionFineLocationGranted && isLocationProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER)) {
            result = true;
        }

        if (isLocationProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER)) {
            result = true;
        }

        return result;
    }


    /**
     * Reports only whether an active network exists; it does not inspect that network's connected
     * state.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }


    /**
     * checkCallingOrSelfPermission also counts the calling process's grants while handling an IPC
     * call. Any Throwable is logged and the permission is reported as not granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        try {
            int permissionFineLocation = context.checkCallingOrSelfPermission(permission);
            if (permissionFineLocation == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } catch (Throwable e) {
            Logger.logWarning("checkCallingOrSelfPermission: " + e.getMessage());
        }
        return result;
    }


    public static boolean checkWriteExternalStoragePermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Writes data to the path, creating the file if needed and replacing any existing content;
     * returns true only once write has completed.
     */
    public static boolean saveByteArrayToFile(byte[] data, String fullFilePath) {
        boolean result = false;
        File file = new File(fullFilePath);
        FileOutputStream fos = null;
        try {
            try {
                boolean created = file.createNewFile();
                // createNewFile also returns false when the file already exists, so this error is
                // logged in that case too and the write still goes ahead.
                if (!created) {
                    Logger.logError("Write to file, failed creating file: " + file.getAbsolutePath());
                }

                fos = new FileOutputStream(file);
                fos.write(data);
                result = true;
            } finally {
                // Failures in flush or close are ignored, so result stays true once write has
                // returned.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                        fos = null;
                    } catch (Exception ignored) {
                        // no op
                    }
                }
            }
        } catch (Exception e) {
            // Any failure from createNewFile, from opening the stream or from writing ends here
            // and leaves result false.
            Logger.logError("Write to file, failed creating file: " + file.getAbsolutePath());
        }
        return result;
    }


    /**
     * Joins the parts with the platform separator, with none after the last part: ("cache", "ads",
     * "a.png") gives "cache/ads/a.png" on Android. At least one argument is needed, because
     * args[args.length - 1] is read unconditionally.
     */
    public static String makeFilePath(String... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length - 1; i++) {
            sb.append(args[i]);
            sb.append(File.separator);
        }
        sb.append(args[args.length - 1]);
        return sb.toString();
    }


    /**
     * Collects regular files depth-first, recursing into every entry that is not a file; the
     * directories themselves are left out of the result.
     */
    public static List<File> getFilesInsideDirectory(File aStartingDir)
            throws FileNotFoundException {
        List<File> result = new ArrayList<File>();

        for (File file : aStartingDir.listFiles()) {
            if (file.isFile()) {
                result.add(file);
            } else {
                result.addAll(getFilesInsideDirectory(file));
            }
        }
        return result;
    }


    /**
     * Deletes children before their parent, because File.delete removes a directory only when it
     * is empty; failures are logged and never thrown.
     */
    public static void deleteFileOrFolder(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteFileOrFolder(child);
                }
            }

            boolean deleted = fileOrDirectory.delete();
            if (!deleted) {
                AdSdkLogger.logDebug("Cannot delete folder!");
            }
        } catch (Exception e) {
            Logger.logDebug("Cannot delete file");
        }
    }


    /**
     * Copies src into a same-named entry under dstDir, so copying "src/img" into "out" yields
     * "out/img/x.png". Each recursive call uses dst as its destination directory, which mirrors
     * the tree, and copyFile creates the needed folders.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {
        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {

                String files[] = src.list();
                for (String file : files) {
                    String srcFile = new File(src, file).getPath();
                    String dstSubDir = dst.getPath();
                    // A failure on one entry is caught by that entry's own call, so the loop goes
                    // on copying its siblings.
                    copyFileOrDirectory(srcFile, dstSubDir);

                }

            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            Logger.logError("Failed copy: " + e.getMessage());
        }
    }


    /**
     * Creates missing parent folders and the destination file, then copies source.size() bytes
     * from position 0 through file channels. The FileOutputStream truncates an existing
     * destination first. Both channels are closed even when the transfer throws, and IOExceptions
     * reach the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        FileChannel source = null;
        FileChannel destination = null;

        if (!destFile.getParentFile().exists()) {
            boolean created = destFile.getParentFile().mkdirs();
            if (!created) {
                AdSdkLogger.logDebug("Cannot create folder!");
            }
        }

        if (!destFile.exists()) {
            boolean created = destFile.createNewFile();
            if (!created) {
                AdSdkLogger.logDebug("Cannot create new File!");
            }
        }

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }


    /**
     * Builds the user agent once from the OS release, default locale, device model and build id,
     * such as "Mozilla/5.0 (Linux; U; Android 10; en-us; MODEL Build/ID) AppleWebKit/533.1 ...".
     * Later calls return the cached string, so a locale change after the first call does not show
     * up in it.
     */
    public static String getCurrentUserAgent() {
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        } else {

            Locale locale = Locale.getDefault();

            StringBuffer buffer = new StringBuffer();

            // Add version
            final String version = Build.VERSION.RELEASE;
            // An empty release string falls back to "1.0".
            if (version.length() > 0) {
                buffer.append(version);
            } else {
                // default to "1.0"
                buffer.append("1.0");
            }
            buffer.append("; ");

            final String language = locale.getLanguage();
            if (language != null) {
                buffer.append(language.toLowerCase());
                final String country = locale.getCountry();
                if (country != null) {
                    buffer.append("-");
                    buffer.append(country.toLowerCase());
                }
            } else {
                // default to "en"
                buffer.append("en");
            }

            // add the model for the release build
            if ("REL".equals(Build.VERSION.CODENAME)) {
                // The model is added only on release builds, whose codename is "REL", so preview
                // builds leave it out.
                final String model = Build.MODEL;
                if (model.length() > 0) {
                    buffer.append("; ");
                    buffer.append(model);
                }
            }
            // The build id follows with a " Build/" prefix and is skipped when empty.
            final String id = Build.ID;
            if (id.length() > 0) {
                buffer.append(" Build/");
                buffer.append(id);
            }
            // The assembled buffer fills the single %s inside the parentheses of the fixed
            // template.
            userAgent = String.format(
                    "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
                    buffer);

            return userAgent;
        }
    }


    /**
     * Returns a new map in which every non-empty key is lower-cased with the default locale and
     * every value is unchanged; null input gives null. Keys that differ only in case collapse into
     * one entry, and the one visited last in the source map's iteration order wins.
     */
    public static Map<String, String> makeServerExtrasKeysLowercase(Map<String, String> preWrappedExtras) {

        Map<String, String> wrappedExtras = null;
        if (preWrappedExtras != null) {
            wrappedExtras = new HashMap<String, String>();
            Set<Entry<String, String>> entrySet = preWrappedExtras.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                warnOnKeyCase(key);
                if (!TextUtils.isEmpty(key)) {
                    key = key.toLowerCase();
                }
                wrappedExtras.put(key, entry.getValue());
            }
        }
        return wrappedExtras;
    }


    /**
     * Logs one warning when the key matches one of the three known names only after lower-casing,
     * as "Ad_Width" does; exact matches and unrelated keys stay silent, and the return stops the
     * search after the first match.
     */
    private static void warnOnKeyCase(String key) {
        if (!TextUtils.isEmpty(key)) {
            String[] values = new String[] {AD_KEYWORD_KEY, "ad_width", "ad_height"};
            for (String value : values) {
                if (!value.equals(key)) {
                    String keyLowerCase = key.toLowerCase();
                    if (value.equals(keyLowerCase)) {
                        Logger.logWarning(String.format("Wrong MoPub configuration! Parameter \"%s\" must be named \"%s\", fixing to \"%s\".", key, value, value));
                        return;
                    }
                }
            }
        }
    }


    /**
     * Looks up a string resource by name in the app's own package; an unknown name gives
     * identifier 0 and a null result.
     */
    public static String getResString(Context context, String resName) {
        String result = null;
        Resources appResources = context.getResources();
        int imageResId = appResources.getIdentifier(resName, "string", context.getPackageName());
        if (imageResId > 0) {
            result = appResources.getString(imageResId);
        }
        return result;
    }


    /**
     * Same name lookup for a boolean resource, returning defValue when no such resource exists.
     */
    public static boolean getResBoolean(Context context, String resName, boolean defValue) {
        boolean result = defValue;
        Resources appResources = context.getResources();
        int imageResId = appResources.getIdentifier(resName, "bool", context.getPackageName());
        if (imageResId > 0) {
            result = appResources.getBoolean(imageResId);
        }
        return result;
    }


    /**
     * Same name lookup for an integer resource, returning defValue when no such resource exists.
     */
    public static int getResInteger(Context context, String resName, int defValue) {
        int result = defValue;
        Resources appResources = context.getResources();
        int imageResId = appResources.getIdentifier(resName, "integer", context.getPackageName());
        if (imageResId > 0) {
            result = appResources.getInteger(imageResId);
        }
        return result;
    }


    /**
     * Maps the SDK's error kind to a PublisherAdRequest error code; bad responses, cancellations
     * and any kind not listed all become the internal-error code.
     */
    public static int getDfpError(AdError error) {
        int result = PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR;
        switch (error.getError()) {
            case NETWORK_ERROR:
                result = PublisherAdRequest.ERROR_CODE_NETWORK_ERROR;
                break;
            case BAD_RESPONSE:
                result = PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR;
                break;
            case INVALID_REQUEST:
                result = PublisherAdRequest.ERROR_CODE_INVALID_REQUEST;
                break;
            case CANCELED:
                result = PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR;
                break;
        }
        return result;
    }


    /**
     * Same mapping to AppNexus ResultCode values, with INTERNAL_ERROR for bad responses,
     * cancellations and unlisted kinds.
     */
    public static ResultCode getAppNexusError(AdError error) {
        ResultCode result = ResultCode.INTERNAL_ERROR;
        switch (error.getError()) {
            case NETWORK_ERROR:
                result = ResultCode.NETWORK_ERROR;
                break;
            case BAD_RESPONSE:
                result = ResultCode.INTERNAL_ERROR;
                break;
            case INVALID_REQUEST:
                result = ResultCode.INVALID_REQUEST;
                break;
            case CANCELED:
                result = ResultCode.INTERNAL_ERROR;
                break;
        }
        return result;
    }


    /**
     * Uses the keyword from the AppNexus extras and falls back to the app-wide keyword from
     * SupportServiceUtils; when both are empty, that empty or null value is returned after an
     * error log.
     */
    public static String getAppNexusPartnerKeyword(Context context, final String infoTag, AppNexusExtras appNexusExtras) {
        String result = appNexusExtras.getPartnerKeyword();
        if (TextUtils.isEmpty(result)) {
            AdSdkLogger.logWarning(infoTag + " - AppNexusExtras partner keyword parameter is empty or missing, trying global partner keyword verve_sdk_partner_keyword!");
            result = SupportServiceUtils.getPartnerKeyword(context);
            if(TextUtils.isEmpty(result)) {
                AdSdkLogger.logError(infoTag + " - All of the partner keywords: server parameter, AppNexusExtras partner keyword and global partner keyword verve_sdk_partner_keyword are empty or missing!");
            }
        }
        return result;
    }


    /**
     * Both serverExtras and mopubExtras must be non-null. The server lookup matches the key's case
     * exactly, and the last value tried is returned even when it is empty.
     */
    public static String getMopubPartnerKeyword(Context context, final String infoTag, Map<String, String> serverExtras, VerveExtras mopubExtras) {
        // A missing or empty server keyword falls back to the local, then the global keyword.
        String storedPartnerKeyword = serverExtras.get(AD_KEYWORD_KEY);
        if (TextUtils.isEmpty(storedPartnerKeyword)) {
            // Fallback to local extras
            AdSdkLogger.logWarning(infoTag + " - " + AD_KEYWORD_KEY + " parameter is missing, trying local partner keyword !");
            storedPartnerKeyword = mopubExtras.getPartnerKeyword();
            if (TextUtils.isEmpty(storedPartnerKeyword)) {
                AdSdkLogger.logWarning(infoTag + " - local partner keyword is empty, trying global partner keyword verve_sdk_partner_keyword!");
                storedPartnerKeyword = SupportServiceUtils.getPartnerKeyword(context);
                if(TextUtils.isEmpty(storedPartnerKeyword)) {
                    AdSdkLogger.logError(infoTag + " - All of the partner keywords: " + AD_KEYWORD_KEY + ", local partner keyword and global partner keyword verve_sdk_partner_keyword are empty!");
                }
            }
        }
        return storedPartnerKeyword;
    }


    /**
     * Uses the keyword from the DFP extras and falls back to the app-wide keyword; when both are
     * empty, that empty or null value is returned after an error log.
     */
    public static String getDfpPartnerKeyword(Context context, final String infoTag, DFPExtras dfpExtras) {
        String result = dfpExtras.getPartnerKeyword();
        if (TextUtils.isEmpty(result)) {
            AdSdkLogger.logWarning(infoTag + " - Dfp Extras partner keyword parameter is empty or missing, trying global partner keyword verve_sdk_partner_keyword!");
            result = SupportServiceUtils.getPartnerKeyword(context);
            if(TextUtils.isEmpty(result)) {
                AdSdkLogger.logError(infoTag + " - All of the partner keywords: server parameter, DfpExtras partner keyword and global partner keyword verve_sdk_partner_keyword are empty or missing!");
            }
        }
        return result;
    }


    /**
     * Returns extras whose category is always set. Null localExtras gives fresh empty extras;
     * otherwise the entry under the fixed key is used if it has the right type, and fresh empty
     * extras are used if not. A missing category is set on whichever object is used, so an extras
     * object taken from the caller's map is changed in place.
     */
    public static VerveExtras getMoPubExtras(final String infoTag, final Map<String, Object> localExtras) {
        VerveExtras verveExtras;
        if (localExtras == null) {
            AdSdkLogger.logInfo(infoTag + ": local extras not provided.");
            verveExtras = VerveExtras.emptyExtras();
            verveExtras.setCategory(Category.NEWS_AND_INFORMATION);
        } else {
            Object localExtraParam = localExtras.get("Verve Ad Network");
            if (localExtraParam instanceof VerveExtras) {
                verveExtras = (VerveExtras) localExtraParam;
            } else {
                AdSdkLogger.logInfo(infoTag + ": MoPubExtras not available inside the local extras");
                verveExtras = VerveExtras.emptyExtras();
            }
            if (verveExtras.getCategory() == null) {
                AdSdkLogger.logInfo(infoTag + ":  Category not set, using the default category NEWS_AND_INFORMATION.");
                verveExtras.setCategory(Category.NEWS_AND_INFORMATION);
            }
        }
        return verveExtras;
    }


    /**
     * Only in debuggable builds, shows an alert naming the view that got a non-Activity context
     * and returns true; release builds get no dialog and false.
     */
    public static boolean showNotActivityContextImplDlg(Context context, String viewClassName) {
        final boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            new AlertDialog.Builder(context).setTitle("Implementation Error").
                    setMessage(String.format("The %s must use the context of the Activity!", viewClassName)).create().show();
        }
        return isDebug;
    }


    /**
     * Unlike TextUtils.isEmpty used elsewhere in this class, counts whitespace-only strings as
     * empty: "  " gives true.
     */
    public static boolean isNullOrEmpty(String valStr) {
        boolean result = (valStr == null);
        if (!result) {
            result = (valStr.trim().length() == 0);
        }
        return result;
    }


    /**
     * Reads an asset into a string decoded with the platform default charset; any failure is
     * logged and gives null. The buffer is sized from available() and filled by a single read
     * call.
     */
    public static String readAsset(Context context, String resource) {

        AssetManager assetManager = context.getAssets();

        String resourceString;
        try {
            InputStream is = assetManager.open(resource);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            resourceString = new String(buffer);
        } catch (Exception e) {
            resourceString = null;
            Logger.logError("Cannot Read Asset: " + resource);
        }
        return resourceString;
    }


    /**
     * Loads a classpath resource through this class's loader and decodes it with the default
     * charset. A missing resource makes getResourceAsStream return null, so available() throws
     * into the catch and the result stays null.
     */
    public static String readResource(String resource) {

        String resourceString = null;

        try {
            InputStream inputStream = Utils.class.getClassLoader().
                    getResourceAsStream(resource);
            int size = inputStream.available();

            // available() only sizes the output buffer at the start; the loop reads 4096-byte
            // chunks until read returns -1, so the whole content is read either way.
            ByteArrayOutputStream out = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[4096];

            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            inputStream.close();

            resourceString = new String(out.toByteArray());
        } catch (Exception e) {
            Logger.logError("Cannot Read Resource!");
        }
        return resourceString;
    }


    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }


    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }


    /**
     * Keeps the first accuracy digits after the decimal point of String.valueOf(val) and replaces
     * the rest with '0' without changing the length. A negative accuracy, or a string without '.'
     * such as "NaN", comes back unchanged. Example: 37.774929 with accuracy 3 gives "37.774000".
     */
    static String fuzzDoubleToString(double val, int accuracy) {

        String strVal = String.valueOf(val);

        if (accuracy >= 0) {

            final char ZERO = '0';

            StringBuilder strBuilder = new StringBuilder(strVal);

            int length = strVal.length();

            int cntr = 0;

            final int idx = strVal.indexOf('.');


            if (idx > -1) {

                // cntr is the 1-based position after the point; in "37.774929" with accuracy 3,
                // positions 4 to 6 ("929") are overwritten.
                for (int i = idx + 1; i < length; ++i) {

                    ++cntr;

                    if (cntr > accuracy) {

                        strBuilder.setCharAt(i, ZERO);
                    }
                }
            }

            strVal = strBuilder.toString();
        }


        return strVal;
    }


    /**
     * Raises val to at least a floor chosen by accuracy: 8 uses 0.00111f, each step down
     * multiplies the floor by ten, and 0 uses 111000f. Accuracy outside 0..8 returns val
     * untouched. Example: accuracy 3 turns 25f into 111f, while 500f stays 500f.
     */
    static float fuzzFloat(float val, int accuracy) {

        final float LARGE_111000 = 111000.0f;

        final float LARGE_11100 = 11100.0f;
        final float LARGE_1110 = 1110.0f;
        final float LARGE_111 = 111.0f;
        final float LARGE_11 = 11.1f;
        final float LARGE_1 = 1.11f;
        final float LARGE_01 = 0.111f;
        final float LARGE_001 = 0.0111f;
        final float LARGE_0001 = 0.00111f;

        if (accuracy >= 0)
            switch (accuracy) {

                case 8: {

                    val = larger(val, LARGE_0001);

                    break;
                }

                case 7: {

                    val = larger(val, LARGE_001);

                    break;
                }

                case 6: {

                    val = larger(val, LARGE_01);

                    break;
                }

                case 5: {

                    val = larger(val, LARGE_1);

                    break;
                }

                case 4: {

                    val = larger(val, LARGE_11);

                    break;
                }

                case 3: {

                    val = larger(val, LARGE_111);

                    break;
                }

                case 2: {

                    val = larger(val, LARGE_1110);

                    break;
                }

                case 1: {

                    val = larger(val, LARGE_11100);

                    break;
                }

                case 0: {

                    val = larger(val, LARGE_111000);

                    break;
                }
            }


        return val;
    }


    /**
     * Acts like a maximum, except that a NaN value fails the comparison and yields bound.
     */
    private static float larger(float value, float bound) {

        if (value > bound) {

            return value;
        } else {

            return bound;
        }
    }


    /**
     * Round-trips the value through fuzzDoubleToString and Double.parseDouble, so 37.774929 with
     * accuracy 3 becomes 37.774; if the string cannot be parsed, it logs and returns val
     * unchanged.
     */
    private static double fuzzDouble(double val, int accuracy) {

        try {

            final String fuzedStrVal = fuzzDoubleToString(val, accuracy);

            final double fuzedDblVal = Double.parseDouble(fuzedStrVal);

            return fuzedDblVal;
        } catch (NumberFormatException nfe) {

            Logger.logDebug("getfuzzedDouble: " + nfe.getMessage());
        }
        return val;
    }


    /**
     * Null gives null, and a negative accuracy returns the same instance. Otherwise the Location
     * copy constructor makes a copy that gets truncated coordinates and a floored accuracy, so the
     * input object is never modified.
     */
    static Location fuzzLocation(Location location, int accuracy) {

        if (null == location) {

            return null;
        } else {

            if (accuracy >= 0) {

                Location nLocation = new Location(location);

                final double fuzzedLatitude = fuzzDouble(location.getLatitude(), accuracy);

                nLocation.setLatitude(fuzzedLatitude);

                final double fuzzedLongitude = fuzzDouble(location.getLongitude(), accuracy);

                nLocation.setLongitude(fuzzedLongitude);

                final float fuzzedAccuracy = fuzzFloat(location.getAccuracy(), accuracy);

                nLocation.setAccuracy(fuzzedAccuracy);

                return nLocation;
            }


            return location;
        }
    }


    /**
     * Applies the accuracy limit taken from the support service; through fuzzLocation a negative
     * limit returns the location as is, and 0..8 controls how many decimal digits survive.
     */
    public static Location getFuzzedLocation(Location location) {

        if (null == location) {

            return null;
        }

        final int locationAccuracyLimit = VerveSupportService.getLocationAccuracyLimit();

        final Location fuzzedLocation = fuzzLocation(location, locationAccuracyLimit);

        return fuzzedLocation;
    }


    /**
     * Posts a fixed notification saying the SDK object was not created; tapping it fires an
     * ACTION_VIEW intent for the guide page. The fixed id passed to notify makes repeated calls
     * replace the earlier notification instead of stacking.
     */
    public static void showNotImplementedNotification(Context context) {

        String message = "VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. https://sdk-docs.example/wiki/Getting-Started#step-5";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("Sample Ad SDK Integration")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        ApplicationInfo appInfo = context.getApplicationInfo();
        final int smallIconId = appInfo.icon;

        // appInfo.icon is 0 when the app declares no icon, and then no small icon is set on the
        // builder.
        if (smallIconId > 0) {
            mBuilder.setSmallIcon(smallIconId);
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-docs.example/wiki/Getting-Started#step-5"));

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
        // its extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();

        // Flags are applied to the built Notification object, so this must come after build and
        // before notify.
        setupNotificationFlags(context, notification);

        notificationManager.notify(777999, notification);
    }


    /**
     * Builds the same layout with the caller's message under its own fixed id, so a new call
     * replaces the previous one.
     */
    public static void showVersionNotification(Context context, String message) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("Sample Ad SDK Integration")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        ApplicationInfo appInfo = context.getApplicationInfo();

        final int smallIconId = appInfo.icon;

        if (smallIconId > 0) {
            mBuilder.setSmallIcon(smallIconId);
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final int requestCode = 0;
        // The empty Intent has no target.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // Unlike setupNotificationFlags, this adds the vibration default without checking whether
        // the manifest declares VIBRATE.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        notificationManager.notify(444555, notification);
    }

    /**
     * Checks if the app is in Multiwindow mode on Android devices v24 and up.
     *
     * @return true if the app is in Multiwindow mode, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isMultiWindowMode(@Nullable Activity activity) {
        // The SDK_INT test comes before the call, so isInMultiWindowMode, added in API 24, never
        // runs on older releases.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }


    /**
     * Reads a raw resource line by line with the default charset and ends each line with '\n'.
     * Read errors are rethrown as IllegalStateException, and the stream is closed in the finally
     * block whatever happens.
     */
    public static String loadTemplate(Context context, int ResID) {
        Logger.logDebug("Loading template: " + ResID);
        InputStream inputStream = context.getResources().openRawResource(ResID);
        if (inputStream == null) {
            throw new IllegalArgumentException("Cannot find template: " + ResID);
        }
        String text;
        StringBuilder input = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String read = in.readLine();
            while (read != null) {
                input.append(read).append('\n');
                read = in.readLine();
            }
            text = input.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                AdSdkLogger.logDebug("cannot close input stream: " + e.getMessage());
            }
        }
        return text;
    }


    /**
     * ORs in the lights and auto-cancel flags plus sound and lights defaults, keeping any bits
     * already set. Vibration is added only when the manifest declares VIBRATE.
     */
    public static void setupNotificationFlags(Context context, @NonNull Notification notification) {
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        int defaults = PermissionHelper.manifestIncludesPermission(context,Manifest.permission.VIBRATE)?
                Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
                :Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        notification.defaults |= defaults;
    }


    public static Spanned fromHtml(String htmlString) {
        // FROM_HTML_MODE_LEGACY on API 24 and up parses the same way as the one-argument call used
        // on older releases.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }
}
