/*
 * Checks the push path of the app: fetching and storing a token at login, the two messaging
 * services that turn incoming messages into notifications, a new token being registered through
 * the push SDK, and the permission request on the main screen. Play services availability is
 * switched with GoogleApiAvailability.setDeviceStatus. playServicesBack restores SUCCESS after
 * each test, so a status set by one test never carries into the next. Notifications are read from
 * the shadow NotificationManager, and local broadcasts are caught with LocalBroadcastManager
 * receivers.
 */
package com.renrotia.schitmail3i.service;

import static com.renrotia.schitmail3i.Host.addAccount;
import static com.renrotia.schitmail3i.Host.await;
import static com.renrotia.schitmail3i.Host.idle;
import static com.renrotia.schitmail3i.Host.launchMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.renrotia.schitmail3i.Host;
import com.renrotia.schitmail3i.MainApplication;
import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.activity.MainActivity;
import com.renrotia.schitmail3i.activity.WebViewActivity;
import com.renrotia.schitmail3i.manager.UserManager;
import com.renrotia.schitmail3i.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.Map;

import jp.co.garlerio.boltzmessenger.sdk.BoltzManager;
import jp.co.garlerio.boltzmessenger.sdk.fcm.BoltzMessengerRegistrationService;
import pushserver.PushServer;

/**
 * Push tokens, push messages, their permissions and a new token reaching the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PostingWebView.class)
public class PushTest {
    private final Application app_ = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application the services run in, so it sees every notification they
     * post.
     */
    private final NotificationManager notifications_ =
            (NotificationManager) app_.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void playServicesBack() {
        GoogleApiAvailability.setDeviceStatus(ConnectionResult.SUCCESS);
    }

    /**
     * Reads slot 0 through a new manager on every call, so each check sees what is stored at that
     * moment.
     */
    private User account() {
        UserManager userManager = new UserManager(app_);
        userManager.setUser(0);
        return userManager.getUser();
    }

    /**
     * Builds the message data from alternating keys and values, so pairs must hold an even number
     * of strings.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Every notification the services post should open MainActivity and use the app's small icon
     * and green accent color.
     */
    private void assertOpensMain(Notification notification) {
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.drawable.silhouette, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app_, R.color.mainGreenColor), notification.color);
    }

    @Test
    public void tokenFetchedAtLoginIsKeptAndSent() {
        // 取得に失敗してもアカウントはそのまま
        GoogleApiAvailability.setDeviceStatus(ConnectionResult.SERVICE_MISSING);
        // With Play services missing, launching main must leave the token null and the stored
        // noPush value true.
        addAccount("A", "school-a", "a", false);
        User user = account();
        assertNull(user.getToken());
        user.setNoPush(true);
        new UserManager(app_).editUser(user);
        launchMain(null);
        assertNull(account().getToken());
        assertTrue(account().getNoPush());

        // トークンのないアカウントはログイン時に取得して保存し、ログインで送る
        GoogleApiAvailability.setDeviceStatus(ConnectionResult.SUCCESS);
        MainActivity main = launchMain(null);
        // Once services are available, the login fetches a 32-character token, stores it and
        // resets noPush to false.
        String token = account().getToken();
        assertEquals(32, token.length());
        assertFalse(account().getNoPush());
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, login).setup().get();
        Host.PostingWebView posted = Shadow.extract(Host.webView(web));
        // The login screen started for a result posts that stored token with no_push=false.
        assertTrue(posted.postedData.contains("&token=" + token + "&no_push=false"));
    }

    @Test
    public void appNotificationOnChannelUpdate() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage(data(), "first", "1"));
        service.onMessageReceived(new RemoteMessage(data(), "second", "2"));
        // Both messages with a title and body post to the update channel, and the later one
        // replaces the earlier; the data-only message adds nothing, so one notification is left.
        service.onMessageReceived(new RemoteMessage(data("mid", "1"), null, null));

        assertEquals(1, shadowOf(notifications_).size());
        Notification notification = shadowOf(notifications_).getNotification(0);
        assertEquals("update", notification.getChannelId());
        // The update channel exists after these calls, so the service creates it when needed.
        assertEquals("update", notifications_.getNotificationChannel("update").getId());
        assertEquals("second", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpensMain(notification);
    }

    @Test
    public void sdkNotificationThenLocalBroadcast() {
        Bundle[] received = new Bundle[1];
        LocalBroadcastManager.getInstance(app_).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getExtras();
            }
        }, new IntentFilter(BoltzManager.ACTION_RECEIVE_NOTIFICATION));
        FirebaseListenerService service = Robolectric.setupService(FirebaseListenerService.class);

        // The SDK's service posts a notification whose id is the numeric mid, 42 here, and passes
        // the data on as a local broadcast.
        service.onMessageReceived(new RemoteMessage(data("mid", "42", "title", "T", "body", "B"), null, null));
        // Draining the main looper lets the local broadcast reach the receiver before received[0]
        // is read.
        idle();

        Notification notification = shadowOf(notifications_).getNotification(42);
        assertNotNull(notifications_.getNotificationChannel(notification.getChannelId()));
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpensMain(notification);
        assertEquals("42", received[0].getString("mid"));
        assertEquals("B", received[0].getString("body"));
    }

    @Test
    public void sdkNotificationWithoutBodyOrNumericMid() {
        FirebaseListenerService service = Robolectric.setupService(FirebaseListenerService.class);

        // A mid that is not a number falls back to id 0, and an empty body falls back to the
        // description for the text.
        service.onMessageReceived(new RemoteMessage(data("mid", "abc", "title", "T", "body", "", "description", "D"), null, null));

        Notification notification = shadowOf(notifications_).getNotification(0);
        assertEquals("D", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(notifications_).size());
    }

    @Test
    public void newTokenReachesThePushServer() throws Exception {
        MainApplication app = (MainApplication) app_;
        // The server listens at the SDK's base URL from resources, so the application's own
        // manager reaches it.
        PushServer server = new PushServer(app.getString(R.string.boltz_base_url), PushServer.DATA_FILE);
        try {
            boolean[] activated = new boolean[1];
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    activated[0] = true;
                }
            }, new IntentFilter(BoltzManager.ACTION_ACTIVATED));

            // onNewToken only starts the registration service; the test runs that service by hand
            // and waits for ACTION_ACTIVATED.
            Robolectric.setupService(FirebaseListenerService.class).onNewToken("new-token");
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BoltzMessengerRegistrationService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(BoltzMessengerRegistrationService.class, started).create().startCommand(0, 1);
            await(() -> activated[0]);

            String userKey = app.getSharedPreferences("BoltzManager", Context.MODE_PRIVATE).getString("userKey", "");
            assertEquals(userKey, app.getBoltzManager().getUserKey());
            addAccount("A", "school-a", "a", false);
            // The key saved in the SDK's preferences is the manager's key, and the server keeps
            // the added account's token under that key.
            assertEquals(account().getToken(), server.tokenOf(userKey));
        } finally {
            // Stopping the server in finally frees its address even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void notificationAndMediaPermissionsAskedWhenMissing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen asks for the notification and media image permissions together, with
        // request code 1000.
        assertEquals(1000, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // The screen started with launchMain(false) makes no permission request.
        assertNull(shadowOf(launchMain(false)).getLastRequestedPermission());
    }
}
