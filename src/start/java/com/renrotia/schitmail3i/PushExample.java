/*
 * Runs a BoltzManager through a full round trip against a PushServer started at the boltz_base_url
 * resource: it registers the device, lists channels and subscribes to one, lists messages and
 * fetches one, then sends segment values. Each SDK call gets a fresh listener from listener(), and
 * await() pumps the main looper until that listener, or the activation broadcast, writes answer_.
 * The server is stopped in finally, so a step that throws does not leave it running.
 */
package com.renrotia.schitmail3i;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garlerio.boltzmessenger.sdk.BoltzManager;
import jp.co.garlerio.boltzmessenger.sdk.Channel;
import jp.co.garlerio.boltzmessenger.sdk.Message;
import jp.co.garlerio.boltzmessenger.sdk.fcm.BoltzMessengerRegistrationService;
import pushserver.PushServer;

/**
 * The app's part for the push SDK: starts the stand-in push server at the app's setting, registers
 * this device through the app's BoltzManager, then lists channels, subscribes to one, lists
 * messages, fetches one and sends segment values, printing each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    /**
     * One slot shared by the receiver, the listeners and await(). It holds a result, "OK" for a
     * null result, or an exception, so only one call may be pending at a time.
     */
    private Object answer_;

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PushServer server = new PushServer(app.getString(R.string.boltz_base_url), PushServer.DATA_FILE);
        try {
            BoltzManager manager = app.getBoltzManager();
            // The receiver stores the action string, so the first await() ends when the
            // ACTION_ACTIVATED broadcast arrives.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    answer_ = intent.getAction();
                }
            }, new IntentFilter(BoltzManager.ACTION_ACTIVATED));
            manager.setupRemoteNotification();
            // プッシュ基盤の役目：登録サービスを動かす
            Intent service = shadowOf(app).getNextStartedService();
            // Robolectric only records started services and does not run them, so this builds the
            // recorded registration service and runs its start command, with flags 0 and start id
            // 1.
            Robolectric.buildService(BoltzMessengerRegistrationService.class, service).create().startCommand(0, 1);
            // Here answer_ is still at its default null, so await() waits for the broadcast and
            // does not return early.
            System.out.println("登録: " + await() + " userKey=" + manager.getUserKey()
                    + " token=" + server.tokenOf(manager.getUserKey()));

            manager.fetchChannels(listener());
            List<Channel> channels = await();
            for (Channel channel : channels) {
                System.out.println("チャンネル: " + channel.getChannelId() + " " + channel.getName() + " 購読=" + channel.isSubscribed());
            }
            // get(0) needs at least one channel in the server's data.
            manager.changeChannelSubscribeState(channels.get(0), true, listener());
            await();
            System.out.println("購読: " + channels.get(0).getName() + " 購読=" + channels.get(0).isSubscribed());

            manager.fetchMessages(listener());
            List<Message> messages = await();
            for (Message message : messages) {
                // toInstant prints the date in UTC ISO-8601 form, whatever the JVM's time zone.
                System.out.println("メッセージ: " + message.getMessageId() + " " + message.getPublishedDate().toInstant() + " " + message.getTitle());
            }
            manager.fetchMessage(messages.get(0).getMessageId(), listener());
            Message message = await();
            System.out.println("メッセージ詳細: " + message.getTitle() + " / " + message.getDescription());

            Map<String, Object> values = new HashMap<>();
            values.put("grade", 3);
            values.put("school", "中央小学校");
            manager.updateSegmentValues(values, listener());
            await();
            // Reads the values back on the server side to show what the update stored for this
            // userKey.
            System.out.println("セグメント: " + server.segmentsOf(manager.getUserKey()));
        } finally {
            server.stop();
        }
    }

    /**
     * Clearing answer_ here means an answer left over from an earlier step cannot end the wait for
     * this call.
     */
    private <T> BoltzManager.OnApiCallFinishListener<T> listener() {
        answer_ = null;
        return new BoltzManager.OnApiCallFinishListener<T>() {
            @Override
            public void onFinished(T result) {
                // A null result becomes "OK" so that await can tell a finished call from one it is
                // still waiting on.
                answer_ = result == null ? "OK" : result;
            }

            @Override
            public void onError(Exception ex) {
                answer_ = ex;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <T> T await() throws Exception {
        // At most 1000 rounds with a 10 ms sleep, about 10 s plus looper work. On timeout the loop
        // just ends and await returns null.
        for (int i = 0; i < 1000 && answer_ == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An onError exception is rethrown, which ends the test at that step while finally still
        // stops the server.
        if (answer_ instanceof Exception) {
            throw (Exception) answer_;
        }
        Object answer = answer_;
        // Reset so that the next await starts empty.
        answer_ = null;
        return (T) answer;
    }
}
