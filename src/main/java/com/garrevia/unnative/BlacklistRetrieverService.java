package com.garrevia.unnative;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.core.BlacklistUpdateTask;

/**
 * Runs in the background to retrieve a blacklist
 */
public class BlacklistRetrieverService extends Service {
    /**
     * Only the retrieve action starts work. Any other start command falls through to the default
     * return value with no notification and no thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings a null intent and no work.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // start update of blacklist
        if ("com.garrevia.unnative.ACTION_RETRIEVE_BLACKLIST".equals(intent.getAction())) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.refresh_malware_list))
                    .setSmallIcon(R.drawable.ic_notification);

            // Notification channels exist from API 26, the first level above N_MR1. setChannelId
            // needs that level too.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // this is the method to set the channel of the notification for Android 8 and above
                String id = "blacklist_service";

                NotificationChannel channel = new NotificationChannel(
                        id,
                        "Background Job Notification",
                        NotificationManager.IMPORTANCE_DEFAULT);

                // Lights and vibration are off so a routine background refresh stays quiet.
                channel.enableLights(false);
                channel.enableVibration(false);


                NotificationManager notificationManager = (NotificationManager) this.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                // This runs on every start. Creating a channel whose id already exists keeps the
                // user's existing settings for it.
                notificationManager.createNotificationChannel(channel);

                builder.setChannelId(id);
            }

            // place it in foreground so the user knows that a job is running
            startForeground(11, builder.build());

            // onStartCommand runs on the main thread, so the update gets its own thread.
            new Thread(new BlacklistUpdateTask(this)).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
