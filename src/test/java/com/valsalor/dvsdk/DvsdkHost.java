package com.valsalor.dvsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valsalor.dvsdk.managers.DVSDKServiceImpl;
import com.valsalor.dvsdk.managers.RequestService;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;
import com.valsalor.dvsdk.utils.gps.SharedPreferencesHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * The host around the SDK in tests: the stand-in measurement server, the settings that point the
 * SDK at it, a loop that runs the main thread and the started services until a condition holds,
 * and the reset of the SDK's static state between tests.
 */
final class DvsdkHost {

    static final File SERVER_FILES = new File("src/test/resources/server");

    private DvsdkHost() {
    }

    static StubServer startServer() throws Exception {
        return startServer(SERVER_FILES);
    }

    static StubServer startServer(File files) throws Exception {
        StubServer server = new StubServer(files, 0);
        pointAt(server);
        return server;
    }

    /** A copy of the server's files whose bootstrap gives the mode with the given code. */
    static File filesInMode(String mode) throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        JSONObject bootstrap = new JSONObject(new String(Files.readAllBytes(new File(SERVER_FILES, "mobinit.json").toPath()), "UTF-8"));
        Files.write(new File(dir, "mobinit.json").toPath(), bootstrap.put("mod", mode).toString().getBytes("UTF-8"));
        return dir;
    }

    static void pointAt(StubServer server) {
        SharedPreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RequestUrlBuilderImpl.BOOTSTRAP_URL_KEY, server.getUrl() + "/mobinit.json").commit();
    }

    /** Runs the main looper and hands started services their intents, once and until the condition holds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (RequestService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildIntentService(RequestService.class, intent).create().handleIntent();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.call());
    }

    /**
     * Sends a system broadcast as the host does: to the receivers registered in code and to those
     * the manifest declares for it.
     */
    static void sendSystemBroadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Drops the SDK's singleton and its flags, as a new process would have them. */
    static void reset() throws Exception {
        for (String name : new String[] {"instance", "wasInit", "sdkRunning"}) {
            Field field = DVSDKServiceImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }
}
