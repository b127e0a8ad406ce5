package com.elnobex.linkin.park;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache. It answers each request with local broadcasts named
 * "com.elnobex.linkin.park.NAME.broadcast.RESULT" that carry the request's extras, and takes the
 * action "com.elnobex.linkin.park.NAME.action.CANCEL" the way the playlist manager does: from
 * then on this instance answers CANCELLED for the work it stops.
 */
abstract class CacheWorker extends IntentService {
    static final String EXTRA = "com.elnobex.linkin.park.extra.";

    private final String prefix;
    private final boolean foreground;
    volatile boolean cancelled;

    /**
     * @param foreground whether the worker is started with startForegroundService, and so must
     *                   go to the foreground
     */
    CacheWorker(String name, boolean foreground) {
        super(name);
        prefix = "com.elnobex.linkin.park." + name + ".";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build();
            startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread at once, so it reaches the request being handled.
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent request) {
        if (request == null || (prefix + "action.CANCEL").equals(request.getAction())) {
            return;
        }
        if (cancelled) {
            send(result("CANCELLED", request));
            return;
        }
        handle(request);
    }

    abstract void handle(Intent request);

    /**
     * @return the broadcast of the given result, with the request's extras
     */
    final Intent result(String name, Intent request) {
        Intent intent = new Intent(prefix + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    final void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
