/*
 * Turns incoming cloud messages that carry a notification payload into system notifications which
 * open the main screen when tapped. onMessageReceived pulls the title and body from the payload
 * and passes them to showNotification. showNotification registers the app's message channel on
 * Android O and later, then builds the notification against that same channel id. It also attaches
 * a back-stack PendingIntent and posts the notification under a random id.
 */
package net.garritec.geoquiz.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.activity.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a notification part are let through to the superclass and then dropped
        // here, so they never show anything.
        super.onMessageReceived(remoteMessage);

        // Data-only messages carry no notification payload.
        if (remoteMessage.getNotification() == null) {
            return;
        }

         String title = remoteMessage.getNotification().getTitle();
         String body = remoteMessage.getNotification().getBody();

        showNotification(title, body);
    }

    private void showNotification(String title, String body) {
        // Builds and posts one notification, registering the channel first so the builder's
        // channel id exists when notify is called.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O+ requires a Notification Channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.global_notification_channel_name);
            String description = getString(R.string.global_notification_channel_description);

            // This channel id must match the one passed to the builder below, or the notification
            // has no channel on O and later.
            NotificationChannel channel = new NotificationChannel("net.garritec.geoquiz.msg", name, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.setDescription(description);
            // Lights, colour and vibration only take effect the first time the channel is created;
            // later calls with the same id leave those settings as they are.
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // Calling this on every message is allowed, because creating a channel whose id
            // already exists does not add a second channel.
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "net.garritec.geoquiz.msg");
        long when = System.currentTimeMillis();

        // With addParentStack, pressing back from the opened MainActivity follows its declared
        // parent activities rather than leaving the app.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 means every notification shares one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes in place. Android 12 requires it to be marked immutable.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(when)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getBaseContext()
                        .getResources(), R.mipmap.icon_launcher_round_2))
                .setColor(getColor(R.color.white))
                .setContentText(body)
                .setContentTitle(title);

        // A fresh random id means each message usually gets its own notification instead of
        // replacing the previous one.
        notificationManager.notify(new Random().nextInt(), notificationBuilder.build());
    }
}
