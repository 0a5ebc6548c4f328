/*
 * Fills a request's ui and uis fields with a device identifier. setRequestUID queries Play
 * services on each call, prefers the Google advertising id and falls back to the local id from
 * loadOrCreateVerveAdvertisingId, then caches or clears the Google values in prefs.
 * setRequestUIDFromPreferences uses only those cached prefs, so it sends a Google id only after
 * setRequestUID has stored one. Reading and writing the local id goes through the two private file
 * helpers, which log failures instead of throwing.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Keeps two ids. The Google advertising id is cached in prefs under g_id and g_isLAT. A locally
 * generated id is stored both in prefs (v_id) and in garrotor/vid on external storage, so
 * either copy can restore the other.
 */
public class DeviceIdUtils {
    private final File idFile;
    private final File storageDir;

    /**
     * Both paths are fixed once here from the external storage root; nothing is created on disk
     * until writeVerveAdvertisingIdToFile runs.
     */
    public DeviceIdUtils() {
        String path = Environment.getExternalStorageDirectory().getPath();
        storageDir = new File(path, "garrotor");
        idFile = new File(storageDir, "vid");
    }


    public String getGoogleAdvertisingIdFromPref(@NonNull SharedPreferences preferences) {
        return preferences.getString("g_id", null);
    }

    /**
     * Defaults to false when the key is absent.
     */
    public boolean getGoogleAdvertisingIsLATFromPref(@NonNull SharedPreferences preferences) {
        return preferences.getBoolean("g_isLAT", false);
    }

    /**
     * A null info removes both keys, so a later setRequestUIDFromPreferences falls back to the
     * local id instead of reusing a stale Google id.
     */
    void saveGoogleAdvertisingId(@NonNull Context context, @NonNull SharedPreferences preferences, AdvertisingIdClient.Info advertisingIdInfo) {
        if (advertisingIdInfo != null) {
            preferences.edit()
                    .putString("g_id", advertisingIdInfo.getId())
                    .putBoolean("g_isLAT", advertisingIdInfo.isLimitAdTrackingEnabled())
                    .apply();
        } else {
            preferences.edit()
                    .remove("g_id")
                    .remove("g_isLAT")
                    .apply();
        }
    }

    public String getVerveAdvertisingIdFromPref(@NonNull SharedPreferences preferences) {
        return preferences.getString("v_id", null);
    }

    /**
     * Written with apply, so the prefs update is queued rather than confirmed before this returns.
     */
    void saveVerveAdvertisingId(@NonNull SharedPreferences preferences, String verveAdvertisingId) {
        preferences.edit()
                .putString("v_id", verveAdvertisingId)
                .apply();
    }


    /**
     * Returns null on every caught failure instead of throwing; callers treat null as no Google
     * id.
     */
    public AdvertisingIdClient.Info getGoogleAdvertisingIdInfo(Context applicationContext) {
        AdvertisingIdClient.Info advertisingIdInfo = null;
        // Use Google advertising Id if possible
        try {
            // This call blocks, and Play services refuses it on the main thread; that refusal
            // lands in the final catch, so the method returns null there too.
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
        } catch (IOException e) {
            AdSdkLogger.logDebug("DeviceUtils, Connection to Google Play Services failed.");
        } catch (GooglePlayServicesNotAvailableException e) {
            AdSdkLogger.logDebug("DeviceUtils, Indicating that Google Play is not installed on this device.");
        } catch (GooglePlayServicesRepairableException e) {
            AdSdkLogger.logDebug("DeviceUtils, Indicating that there was a recoverable error connecting " +
                    "to Google Play Services.");
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available: " + e.getMessage());
        }
        return advertisingIdInfo;
    }

    public String loadOrCreateVerveAdvertisingId(Context applicationContext, @NonNull SharedPreferences preferences,
                                                 boolean requestPermission) {
        AdSdkLogger.logDebug("Loading VerveAdvertisingId from SharedPreferences and file.");

        // Both copies are read up front, and the four branches below make them agree. Example:
        // prefs hold a and the file holds b, so b is returned and written into prefs; prefs a with
        // no file writes a to the file.
        String vidPref = getVerveAdvertisingIdFromPref(preferences);
        String vidFile = readVerveAdvertisingIdFromFile();

        String verveAdvertisingId;

        // VerveAdvertisingId exists in SharedPreferences
        if (vidPref != null) {
            // VerveAdvertisingId exists in file
            if (vidFile != null) {
                // SharedPreferences and file match
                if (vidPref.equals(vidFile)) {
                    AdSdkLogger.logDebug("VerveAdvertisingId found in SharedPreferences and file (" + vidPref + ").");
                    verveAdvertisingId = vidPref;
                }
                // SharedPreferences and file mismatch (vidFile takes precedence)
                else {
                    AdSdkLogger.logDebug("VerveAdvertisingId found in SharedPreferences (" + vidPref + ") but not" +
                            " the same as in file (" + vidFile + "). Updating SharedPreferences.");
                    saveVerveAdvertisingId(preferences, vidFile);
                    verveAdvertisingId = vidFile;
                }
            }
            // VerveAdvertisingId exists in SharedPreferences only. Saving it to file.
            else {
                AdSdkLogger.logDebug("VerveAdvertisingId found in SharedPreferences (" + vidPref + ") but not" +
                        " in file. Saving it to file.");
                writeVerveAdvertisingIdToFile(vidPref);
                verveAdvertisingId = vidPref;
            }
        }
        // VerveAdvertisingId does not exist in SharedPreferences
        else {
            // VerveAdvertisingId exists in file only. Updating SharedPreferences.
            if (vidFile != null) {
                AdSdkLogger.logDebug("VerveAdvertisingId not found in SharedPreferences but found in file (" + vidFile + "). Updating SharedPreferences.");
                saveVerveAdvertisingId(preferences, vidFile);
                verveAdvertisingId = vidFile;
            }
            // VerveAdvertisingId does not exist in either SharedPreferences or in file. Creating new random Verve UID.
            else {
                AdSdkLogger.logDebug("VerveAdvertisingId not found.");
                // A random UUID in the standard 36-character text form, stored in both places so
                // later calls find it.
                String newId = UUID.randomUUID().toString();
                AdSdkLogger.logDebug("New random VerveAdvertisingId (" + newId + ") created. Updating SharedPreferences" +
                        " and saving it to file.");
                saveVerveAdvertisingId(preferences, newId);
                writeVerveAdvertisingIdToFile(newId);
                verveAdvertisingId = newId;
            }
        }
        // Request the storage permission if it is missing and the SDK handles it
        boolean isStorageEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // The SDK-version default above is overwritten by the SDK setting; if that call throws,
        // the version-based default stays.
        try {
            isStorageEnabled = VerveAdSDK.instance().handleStoragePermission();
        } catch (Exception e) {}

        // The permission is requested only when the caller allows it, it is not yet granted and
        // the check above is true; the id is returned either way.
        if (requestPermission && !PermissionHelper.hasStoragePermission(applicationContext) && isStorageEnabled) {
            PermissionHelper.requestPermission(applicationContext, Permission.WRITE_STORAGE, 60001);
        }

        return verveAdvertisingId;
    }


    /**
     * Returns null when the file is absent or any read fails; an empty file yields an empty string
     * rather than null.
     */
    private String readVerveAdvertisingIdFromFile() {
        String vid = null;
        if (idFile.exists()) {
            RandomAccessFile in = null;
            try {
                in = new RandomAccessFile(idFile, "r");
                // Sized to the whole file, so the entire content becomes the id; the bytes are
                // decoded with the platform default charset.
                byte[] bid = new byte[(int) in.length()];
                in.readFully(bid);
                vid = new String(bid);
            } catch (FileNotFoundException e) {
                Logger.logWarning("File cannot be opened: " + e.getMessage());
            } catch (IOException e) {
                Logger.logWarning("I/O error: " + e.getMessage());
            } catch (Exception e) {
                Logger.logWarning("Error: " + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        }

        return vid;
    }

    private void writeVerveAdvertisingIdToFile(String vid) {

        // mkdirs also creates missing parent directories; if the directory neither exists nor can
        // be made, the write is skipped and only logged.
        if (storageDir.exists() || storageDir.mkdirs()) {
            FileOutputStream fos = null;
            try {
                // Opening truncates any existing file, so the new id replaces the old one instead
                // of being appended.
                fos = new FileOutputStream(idFile);
                fos.write(vid.getBytes());
            } catch (FileNotFoundException e) {
                Logger.logWarning("File cannot be opened: " + e.getMessage());
            } catch (IOException e) {
                Logger.logWarning("I/O error: " + e.getMessage());
            } catch (Exception e) {
                Logger.logWarning("Error: " + e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            AdSdkLogger.logDebug("Cannot create directory on external storage.");
        }
    }

    /**
     * Uses the private prefs file named verveapi and delegates to the three-argument form.
     */
    public void setRequestUID(BaseRequest request, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        setRequestUID(request, context, preferences);
    }

    public void setRequestUID(BaseRequest request, @NonNull Context applicationContext, SharedPreferences preferences) {
        AdvertisingIdClient.Info advertisingIdInfo = getGoogleAdvertisingIdInfo(applicationContext);

        // Use Google advertising Id if possible
        if (advertisingIdInfo != null) {
            request.setUi(advertisingIdInfo.getId());
            // uis tells which id was sent: gr for a Google id with limited ad tracking, g for a
            // Google id otherwise, and v for the local id.
            request.setUis(advertisingIdInfo.isLimitAdTrackingEnabled() ? "gr" : "g");
        }
        // If Google advertising ID is not available, then use Verve UID instead
        else {
            // Passes true, so a missing storage permission may be requested as a side effect.
            String verveAdvertisingId = loadOrCreateVerveAdvertisingId(applicationContext, preferences, true);

            request.setUi(verveAdvertisingId);
            request.setUis("v");
        }

        // Save or clear the Google advertising id in preferences
        saveGoogleAdvertisingId(applicationContext, preferences, advertisingIdInfo);
    }


    /**
     * No Play services call or file access here; if prefs hold neither id, ui is set to null with
     * uis v.
     */
    public void setRequestUIDFromPreferences(BaseRequest request, @NonNull SharedPreferences preferences) {
        String verveAdvertisingId = getVerveAdvertisingIdFromPref(preferences);
        String googleAdvertisingId = getGoogleAdvertisingIdFromPref(preferences);
        boolean isGoogleAdvertisingIdLAT = getGoogleAdvertisingIsLATFromPref(preferences);

        // if using Google advertisingId
        if (googleAdvertisingId != null) {
            request.setUi(googleAdvertisingId);
            request.setUis(isGoogleAdvertisingIdLAT ? "gr" : "g");

        }
        // if using Verve advertisingId
        else {
            request.setUi(verveAdvertisingId);
            request.setUis("v");
        }
    }

}
