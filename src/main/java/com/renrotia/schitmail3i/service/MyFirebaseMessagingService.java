/*
 * Builds and shows a local notification for each Firebase message that carries a notification
 * part, using a high-importance channel with id "update"; data-only messages produce nothing. A
 * new registration token is only written to the debug log here.
 */
package com.renrotia.schitmail3i.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.activity.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every notification is posted with this same id, so a new message replaces the one still
     * shown instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0;

    @Override
    public void onNewToken(String token) {
        Log.d("Constraints", "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The channel is registered on every message, before the data-only check, and registering
        // an id that already exists does not create a second channel.
        NotificationChannel channel = new NotificationChannel(
                "update",
                "更新情報",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.enableVibration(true); // 通知時は標準でバイブON
        channel.enableLights(true); // LED ON
        channel.setShowBadge(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        // 通知部分のない（データのみの）メッセージは表示しない
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // 送信したデータ
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        // Intent
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 and an intent without extras make these pending intents all match one
        // another. FLAG_IMMUTABLE keeps the notification from altering the intent.
        PendingIntent mainIntentPending = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                mainIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Notificationを作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(),
                "update"
        );
        // Auto-cancel removes the notification once it is tapped and MainActivity opens.
        builder.setSmallIcon(R.drawable.silhouette)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.mainGreenColor))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(mainIntentPending);

        // Notificationを通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
