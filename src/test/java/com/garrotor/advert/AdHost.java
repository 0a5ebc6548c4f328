package com.garrotor.advert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The host around the ad SDK in tests: the stand-in servers and the "Admin" settings that point the
 * SDK at them, a loop that runs the main thread until a condition holds, and the reset of the SDK's
 * static state.
 */
public final class AdHost {

    public static final File SERVER_FILES = new File("src/test/resources/server");
    public static final String PARTNER = "weather-partner";

    private AdHost() {
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(SERVER_FILES, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("Admin", 0).edit()
                .putString("Admin_AdminDiagnosticsEndpoint", server.getUrl() + "/config")
                .putString("Admin_AdServerEndpoint", server.getUrl() + "/ad")
                .putString("Admin_WaypointsEndpoint", server.getUrl() + "/waypoints")
                .putString("Admin_EventsEndpoint", server.getUrl() + "/events")
                .commit();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.call());
    }

    /** A call of the page to one of the SDK's JavaScript interfaces, as the web engine makes it. */
    public static void callJs(android.webkit.WebView webView, String name, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(name);
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(target, args);
                runUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + method);
    }

    /** Clears the SDK's process-wide state, which outlives a test. */
    public static void reset() throws Exception {
        // the app's own start (WSIApp) may have started the SDK's service before the test
        shadowOf(app()).clearStartedServices();
        // the measurement SDK that ad views start keeps measuring them across tests
        com.valsalor.dvsdk.DVSDK.stopTracking();
        setStatic(com.valsalor.dvsdk.managers.DVSDKServiceImpl.class, "instance", null);
        setStatic(com.valsalor.dvsdk.managers.DVSDKServiceImpl.class, "wasInit", false);
        setStatic(com.valsalor.dvsdk.managers.DVSDKServiceImpl.class, "sdkRunning", false);
        setStatic(VerveAdSDK.class, "instance", null);
        setStatic(VerveAdSDK.class, "configuration", null);
        setStatic(Class.forName("com.garrotor.advert.adattribution.GeofenceDatabase"), "instance", null);
        setStatic(Class.forName("com.garrotor.advert.internal.GlobalState"), "adExpanded", false);
        setStatic(Class.forName("com.garrotor.advert.adattribution.VerveSupportService"), "started", false);
        // Play Services keep their state in their own process: a new device starts without it
        Object geofencing = com.google.android.gms.location.LocationServices.GeofencingApi;
        for (String name : new String[] {"geofences", "inside", "target", "monitor"}) {
            Field field = geofencing.getClass().getDeclaredField(name);
            field.setAccessible(true);
            if (java.util.Map.class.isAssignableFrom(field.getType())) {
                ((java.util.Map<?, ?>) field.get(geofencing)).clear();
            } else {
                field.set(geofencing, null);
            }
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
