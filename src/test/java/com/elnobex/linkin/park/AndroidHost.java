package com.elnobex.linkin.park;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The Android system's part, which Robolectric leaves to the tests: it creates the cache service
 * for binding and runs the services that the app starts, each intent on a new IntentService.
 */
final class AndroidHost {
    static AudioCacheService cacheService;

    /** A new app: no broadcast receivers, playlist or cache maps left from an earlier test. */
    static void reset() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance");
        setStatic(AudioCacheService.class, "cacheMaps");
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        Application app = RuntimeEnvironment.getApplication();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Run every service the app has started, and what they start in turn. */
    static void runServices() throws Exception {
        idle();
        for (Intent intent = nextService(); intent != null; intent = nextService()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Robolectric lists a bind here too, without an action: only starts reach onStartCommand.
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else {
                handle(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get(), intent);
            }
            idle();
        }
    }

    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** What the IntentService's worker thread does with an intent. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
