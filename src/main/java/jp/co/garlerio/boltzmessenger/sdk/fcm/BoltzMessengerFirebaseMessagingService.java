/*
 * Receives FCM messages in an abstract service that the host app subclasses to supply icons,
 * colour, the channel name and the tap intent. A token refresh restarts the registration service
 * so the new token reaches BoltzManager. Each data message is copied into a Bundle and shown as a
 * notification. It is then rebroadcast locally with BoltzManager.ACTION_RECEIVE_NOTIFICATION so
 * receivers in the same process also see it. The message's mid string sets both the notification
 * id and the pending intent's request code.
 */
package jp.co.garlerio.boltzmessenger.sdk.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.garlerio.boltzmessenger.sdk.BoltzManager;

public abstract class BoltzMessengerFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BM_FirebaseMessaging";

    @Override
    public void onNewToken(String token) {
        // The token argument is not used; the registration service fetches the current token
        // itself.
        Intent intent = new Intent(this, BoltzMessengerRegistrationService.class);
        startService(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        super.onMessageReceived(remoteMessage);

        // Only the data payload is copied; the notification part of the RemoteMessage is not read.
        Bundle bundle = new Bundle();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            }
        }
        messageArrived(bundle);
    }

    private void messageArrived(Bundle bundle) {
        Log.d(TAG, "messageArrived:" + bundle.toString());
        String mid = bundle.getString("mid");
        String title = bundle.getString("title");
        String body = bundle.getString("body");
        String description = bundle.getString("description");
        // A message whose body is missing or empty falls back to the description text. If both are
        // missing, the text stays null.
        if (TextUtils.isEmpty(body)) { body = description; }

        // The notification is posted before the broadcast, so receivers run after it is already
        // visible.
        sendNotification(mid, title, body);
        sendReceivedBroadcast(bundle);
        Log.i(TAG, "Received: " + bundle.toString());
    }

    /**
     * Local broadcasts stay inside this app's process, and the extras carry the same keys as the
     * data payload.
     */
    protected void sendReceivedBroadcast(Bundle bundle) {
        Intent intent = new Intent(BoltzManager.ACTION_RECEIVE_NOTIFICATION);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendNotification(String mid, String title, String body) {
        // A mid that is null or not an integer leaves 0, so all such messages share notification
        // id 0 and replace each other. Example: mid "42" posts id 42 with request code 42, and a
        // later message with mid "42" replaces it.
        int midInt = 0;
        try {
            midInt = Integer.parseInt(mid);
        } catch (NumberFormatException e) {
            // ignore.
        }

        Intent intent = createOpenIntent(mid);
        // Using midInt as the request code gives distinct messages distinct PendingIntents.
        // Without it, an existing match would be reused with the first message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, midInt, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = createNotification(pendingIntent, title, body);

        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(midInt, notification);
    }

    protected Notification createNotification(PendingIntent pendingIntent, String title, String body)
    {
        // Android 8以降はチャンネルのない通知を表示しない。名前は通知タイトル（アプリ名）を使う
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(TAG, getNotificationTitle(), NotificationManager.IMPORTANCE_HIGH));
        // The channel id is TAG. Calling createNotificationChannel again with that id keeps the
        // existing channel and updates only its name. On Android 8 and later the channel's
        // IMPORTANCE_HIGH governs, while setPriority applies to older versions.
        Notification.Builder builder = new Notification.Builder(this, TAG)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIconResourceId())
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(getPriority());
        Bitmap iconBitmap = getLargeIconBitmap();
        // The large icon is optional; a subclass may return null to omit it.
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap);
        }
        builder.setColor(getNotificationColor());
        return builder.build();
    }

    protected abstract int getSmallIconResourceId();

    protected abstract Bitmap getLargeIconBitmap();

    protected abstract String getNotificationTitle();

    protected abstract Intent createOpenIntent(String mid);

    protected abstract int getNotificationColor();

    /**
     * Public and concrete, so subclasses can override the default high priority.
     */
    public int getPriority() { return Notification.PRIORITY_HIGH; }
}
