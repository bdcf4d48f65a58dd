/*
 * Exercises BoltzManager against a PushServer that each test starts at the SDK's base URL. It
 * covers registration, a retry after failure, Play services states, message and channel calls,
 * segment values, calls made without a user key, calls whose manager was garbage collected, and
 * parcel round trips. setUp registers a local receiver that adds every ACTIVATED and
 * REGISTRATION_FAILED broadcast to broadcasts_, and tests wait on its size to know a registration
 * has ended. API calls answer asynchronously; Answer records what the listener receives, and get()
 * waits for it. tearDown stops the server and sets Play services back to SUCCESS.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import static com.renrotia.schitmail3i.Host.await;
import static com.renrotia.schitmail3i.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renrotia.schitmail3i.MainApplication;
import com.renrotia.schitmail3i.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garlerio.boltzmessenger.sdk.fcm.BoltzMessengerRegistrationService;
import pushserver.PushServer;

/**
 * The SDK's calls, with the app as their caller, against the stand-in push server.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltzManagerTest {
    /**
     * The application's own manager, the same one the app uses.
     */
    private final MainApplication app_ = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Every registration outcome broadcast, in the order it arrived.
     */
    private final List<Intent> broadcasts_ = new ArrayList<>();
    private PushServer server_;
    private BoltzManager manager_;

    /**
     * Collects what an API call hands its listener.
     */
    private static class Answer<T> implements BoltzManager.OnApiCallFinishListener<T> {
        /**
         * done is set by either callback, and error stays null when the call succeeds.
         */
        T result;
        Exception error;
        boolean done;

        @Override
        public void onFinished(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(Exception ex) {
            error = ex;
            done = true;
        }

        /**
         * Waits for either callback; an error is rethrown as an AssertionError, so a failed call
         * fails the test with its cause.
         */
        T get() throws InterruptedException {
            await(() -> done);
            if (error != null) {
                throw new AssertionError(error);
            }
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server for each test, starting from the data in PushServer.DATA_FILE.
        server_ = new PushServer(app_.getString(R.string.boltz_base_url), PushServer.DATA_FILE);
        manager_ = app_.getBoltzManager();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts_.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(BoltzManager.ACTION_ACTIVATED);
        filter.addAction(BoltzManager.ACTION_REGISTRATION_FAILED);
        LocalBroadcastManager.getInstance(app_).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server_.stop();
        GoogleApiAvailability.setDeviceStatus(ConnectionResult.SUCCESS);
    }

    /**
     * setupRemoteNotification, then the registration service it starts, as the device runs it.
     */
    private Intent register(BoltzManager manager) throws Exception {
        // The broadcast count before the call marks the index where this registration's outcome
        // will land.
        int before = broadcasts_.size();
        // True means Play services are usable and the registration service was started.
        assertTrue(manager.setupRemoteNotification());
        Intent service = shadowOf(app_).getNextStartedService();
        // Robolectric does not run a started service by itself, so it is built and started here as
        // the device would.
        Robolectric.buildService(BoltzMessengerRegistrationService.class, service).create().startCommand(0, 1);
        await(() -> broadcasts_.size() > before);
        return broadcasts_.get(before);
    }

    private Intent registerWithToken(String baseUrl) throws Exception {
        BoltzManager manager = new BoltzManager(app_, baseUrl);
        // A separate manager with a two-second timeout, given a token directly, so a refused or
        // unreachable server fails fast.
        manager.setTimeoutSeconds(2);
        manager.receivedRegistrationId("token-1");
        await(() -> !broadcasts_.isEmpty());
        // Index 0 is this call's outcome only because callers start with an empty broadcasts_.
        return broadcasts_.get(0);
    }

    @Test
    public void registerThenUpdateTheSameDevice() throws Exception {
        assertEquals(BoltzManager.ACTION_ACTIVATED, register(manager_).getAction());
        String userKey = manager_.getUserKey();
        assertFalse(userKey.isEmpty());
        assertEquals(userKey, app_.getSharedPreferences("BoltzManager", Context.MODE_PRIVATE).getString("userKey", ""));
        assertNotNull(server_.tokenOf(userKey));

        // 2回目は同じ端末を更新する
        manager_.receivedRegistrationId("token-2");
        // A second token for a registered device keeps the same user key and replaces the token on
        // the server.
        await(() -> broadcasts_.size() == 2);
        assertEquals(BoltzManager.ACTION_ACTIVATED, broadcasts_.get(1).getAction());
        assertEquals(userKey, manager_.getUserKey());
        assertEquals("token-2", server_.tokenOf(userKey));
    }

    @Test
    public void unknownKeyCreatesTheDeviceAgain() throws Exception {
        // A stored key the server does not know makes registration create a new device with a new
        // key.
        app_.getSharedPreferences("BoltzManager", Context.MODE_PRIVATE).edit().putString("userKey", "gone").commit();

        assertEquals(BoltzManager.ACTION_ACTIVATED, register(manager_).getAction());
        assertFalse(manager_.getUserKey().equals("gone"));
        assertNotNull(server_.tokenOf(manager_.getUserKey()));
    }

    @Test
    public void refusedOrUnreachableServerFailsTheRegistration() throws Exception {
        // A wrong path under the base URL makes the server refuse, which is reported as a
        // communication failure.
        Intent refused = registerWithToken(app_.getString(R.string.boltz_base_url) + "wrong/");
        assertEquals(BoltzManager.ACTION_REGISTRATION_FAILED, refused.getAction());
        assertEquals(BoltzManager.REGISTRATION_FAILED_REASON_COMMUNICATION,
                refused.getStringExtra(BoltzManager.EXTRA_REGISTRATION_FAILED_REASON));

        server_.stop();
        broadcasts_.clear();
        manager_.receivedRegistrationId("token-1");
        await(() -> !broadcasts_.isEmpty());
        assertEquals(BoltzManager.ACTION_REGISTRATION_FAILED, broadcasts_.get(0).getAction());
        // With the server down, registration fails as well and no user key is stored.
        assertTrue(manager_.getUserKey().isEmpty());

        // 送れなかったトークンを次の準備で送り直す
        server_ = new PushServer(app_.getString(R.string.boltz_base_url), PushServer.DATA_FILE);
        // Given no new token, setupRemoteNotification sends the kept token-1 to the restarted
        // server, which then holds it under the new key.
        manager_.setupRemoteNotification();
        await(() -> broadcasts_.size() == 2);
        assertEquals("token-1", server_.tokenOf(manager_.getUserKey()));
    }

    @Test
    public void playServicesStates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = app_.getString(R.string.boltz_base_url);

        // 前回の確認が成功なら解決するものはない
        manager_.setupRemoteNotification();
        // After a successful check, both resolution dialogs throw LastResultSuccessException.
        try {
            manager_.getServiceResolutionRequestDialog(activity, 9);
            fail();
        } catch (LastResultSuccessException expected) {
        }
        try {
            manager_.getPlayServiceResolutionRequestDialog(activity, 9);
            fail();
        } catch (LastResultSuccessException expected) {
        }

        // 解決できるエラーはエラーダイアログを出す
        GoogleApiAvailability.setDeviceStatus(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        // SERVICE_VERSION_UPDATE_REQUIRED still returns true and yields a dialog, while
        // SERVICE_INVALID returns false.
        assertTrue(manager_.setupRemoteNotification());
        assertNotNull(manager_.getServiceResolutionRequestDialog(activity, 9));
        GoogleApiAvailability.setDeviceStatus(ConnectionResult.SERVICE_INVALID);
        assertFalse(manager_.setupRemoteNotification());

        // Play開発者サービスのない端末
        BoltzManager unsupported = new BoltzManager(app_, url);
        // A new manager meets the same SERVICE_INVALID status with NotSupportedDeviceException
        // rather than false.
        try {
            unsupported.setupRemoteNotification();
            fail();
        } catch (NotSupportedDeviceException expected) {
        }
        // That manager's Play services dialog shows the app's unknown-error message.
        Dialog dialog = unsupported.getPlayServiceResolutionRequestDialog(activity, 9);
        dialog.show();
        assertEquals(app_.getString(R.string.alert_unknown_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void messages() throws Exception {
        // Registration comes first, because every API call needs a user key.
        register(manager_);

        Answer<List<Message>> messages = new Answer<>();
        manager_.fetchMessages(messages);
        // Two messages come back, with their published times parsed as UTC instants and kept in
        // date order.
        assertEquals(2, messages.get().size());
        assertEquals(Date.from(Instant.parse("2026-12-01T09:30:00Z")), messages.get().get(0).getPublishedDate());
        assertEquals(Date.from(Instant.parse("2026-12-02T09:00:00Z")), messages.get().get(1).getPublishedDate());

        Answer<Message> message = new Answer<>();
        manager_.fetchMessage("102", message);
        assertEquals("学年だより12月号", message.get().getTitle());
        assertEquals("学年だより", message.get().getChannelName());

        Answer<Message> missing = new Answer<>();
        // An unknown id ends in onError, so get() is skipped and the error is read directly.
        manager_.fetchMessage("999", missing);
        await(() -> missing.done);
        assertNotNull(missing.error);
    }

    @Test
    public void channels() throws Exception {
        register(manager_);
        Answer<List<Channel>> channels = new Answer<>();
        manager_.fetchChannels(channels);
        Channel channel = channels.get().get(1);
        // The second channel starts unsubscribed.
        assertFalse(channel.isSubscribed());

        List<String> events = new ArrayList<>();
        channel.setListener(new Channel.ValueChangeListener() {
            @Override
            public void onSubscribedChanged() {
                events.add("subscribed=" + channel.isSubscribed());
            }

            @Override
            public void onProcessingChanged() {
                events.add("processing=" + channel.isProcessing());
            }
        });
        Answer<Void> subscribe = new Answer<>();
        manager_.changeChannelSubscribeState(channel, true, subscribe);
        subscribe.get();
        // Subscribing sets processing, then subscribed, then clears processing, and each change
        // fires its listener in that order.
        assertEquals(List.of("processing=true", "subscribed=true", "processing=false"), events);

        Answer<List<Channel>> again = new Answer<>();
        manager_.fetchChannels(again);
        // A new fetch shows the server changed only the channel that was subscribed.
        assertFalse(again.get().get(0).isSubscribed());
        assertTrue(again.get().get(1).isSubscribed());

        Answer<Void> unsubscribe = new Answer<>();
        manager_.changeChannelSubscribeState(channel, false, unsubscribe);
        unsubscribe.get();
        assertFalse(channel.isSubscribed());
    }

    @Test
    public void segmentValuesSendOnlyIntegersAndStrings() throws Exception {
        register(manager_);
        Map<String, Object> values = new HashMap<>();
        values.put("grade", 3);
        values.put("school", "中央小学校");
        values.put("flag", true);
        values.put("ratio", 1.5);

        Answer<Void> answer = new Answer<>();
        // Only integer and string values are sent, so the boolean and double entries are dropped.
        manager_.updateSegmentValues(values, answer);
        answer.get();

        Map<String, Object> kept = server_.segmentsOf(manager_.getUserKey());
        assertEquals(2, kept.size());
        // The server keeps the number as a double, so grade 3 comes back as 3.0.
        assertEquals(3.0, kept.get("grade"));
        assertEquals("中央小学校", kept.get("school"));
    }

    @Test
    public void everyCallWithoutAKeyFails() throws Exception {
        Answer<List<Message>> messages = new Answer<>();
        manager_.fetchMessages(messages);
        Answer<Message> message = new Answer<>();
        manager_.fetchMessage("101", message);
        Answer<List<Channel>> channels = new Answer<>();
        manager_.fetchChannels(channels);
        Answer<Void> subscribe = new Answer<>();
        manager_.changeChannelSubscribeState(new Channel("お知らせ", false), true, subscribe);
        Answer<Void> segments = new Answer<>();
        manager_.updateSegmentValues(new HashMap<>(), segments);

        // Each call fails through onError with the message "No userKey", and none of them reaches
        // onFinished.
        for (Answer<?> answer : List.of(messages, message, channels, subscribe, segments)) {
            await(() -> answer.done);
            assertEquals("No userKey", answer.error.getMessage());
        }
    }

    @Test
    public void aCollectedManagerEndsItsCallsQuietly() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Background tasks are queued instead of run, so the manager can be collected before any
        // of them starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Answer<List<Message>> messages = new Answer<>();
        Channel channel = new Channel("お知らせ", false);
        BoltzManager manager = new BoltzManager(app_, app_.getString(R.string.boltz_base_url));
        manager.fetchMessages(messages);
        manager.changeChannelSubscribeState(channel, true, null);
        WeakReference<BoltzManager> gone = new WeakReference<>(manager);
        manager = null;
        // System.gc is repeated until the weak reference clears, because one call does not promise
        // a collection.
        await(() -> {
            System.gc();
            return gone.get() == null;
        });

        // The queued tasks then end without calling the listener and leave the channel not
        // processing.
        queued.forEach(Runnable::run);
        idle();
        assertFalse(messages.done);
        assertFalse(channel.isProcessing());
    }

    @Test
    public void messageAndChannelTravelAsParcels() {
        Parcel parcel = Parcel.obtain();
        new Message("101", "お知らせ", new Date(1764581400000L), "題", "本文").writeToParcel(parcel, 0);
        new Message("102", null, null, "題", "本文").writeToParcel(parcel, 0);
        Channel channel = new Channel("学年だより", true);
        channel.setProcessing(true);
        channel.writeToParcel(parcel, 0);
        // Three objects share one parcel and are read back in the same order; the second message
        // has a null channel and date.
        parcel.setDataPosition(0);

        Message message = Message.CREATOR.createFromParcel(parcel);
        assertEquals("101/お知らせ/1764581400000/題/本文", message.getMessageId() + "/" + message.getChannelName()
                + "/" + message.getPublishedDate().getTime() + "/" + message.getTitle() + "/" + message.getDescription());
        // A null published date stays null after the round trip.
        assertNull(Message.CREATOR.createFromParcel(parcel).getPublishedDate());
        Channel copy = Channel.CREATOR.createFromParcel(parcel);
        assertEquals("学年だより", copy.getName());
        assertTrue(copy.isSubscribed());
        // The copy reads as not processing, although the original was processing when it was
        // written.
        assertFalse(copy.isProcessing());
    }
}
