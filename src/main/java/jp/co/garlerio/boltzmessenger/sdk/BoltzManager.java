/*
 * Registers this device's push token with a messaging server and then uses the user key the server
 * returns to fetch messages and channels, change channel subscriptions and upload segment values.
 * Each public call starts an AsyncTask: the blocking OkHttp request runs in doInBackground, and
 * the result reaches the caller on the main thread, either as a local broadcast (registration) or
 * through an OnApiCallFinishListener (all other calls). The token, user key and app version are
 * kept in a private SharedPreferences file, and every API call reads the key from there. So
 * setupRemoteNotification (or receivedRegistrationId) must have completed once before the other
 * calls can succeed; until then they fail with "No userKey". The fields regId, userKey and
 * processingRegId are written from background tasks and read on the calling thread.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every task holds this manager only through a WeakReference. Work that has not started when the
 * manager is collected is dropped without calling any listener or sending any broadcast.
 */
public class BoltzManager
{
    private static final String TAG = "BoltzManager";

    /**
     * These are keys in the "BoltzManager" preferences file. storeRegistrationId writes all three
     * together in one edit.
     */
    private static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_USER_KEY = "userKey";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * These are intent actions sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    public static final String ACTION_ACTIVATED = "BoltzActivated";
    public static final String ACTION_RECEIVE_NOTIFICATION = "BoltzReceiveNotification";
    public static final String ACTION_REGISTRATION_FAILED = "BoltzRegistrationFailed";

    /**
     * This extra is added to ACTION_REGISTRATION_FAILED intents; its value is one of the two
     * reason strings below.
     */
    public static final String EXTRA_REGISTRATION_FAILED_REASON = "RegistrationFailedReason";
    public static final String REGISTRATION_FAILED_REASON_COMMUNICATION = "CommunicationError";
    public static final String REGISTRATION_FAILED_REASON_REQUIRED_DEVICE_LOGIN = "RequiredDeviceLogin";

    /**
     * This is the application context, taken in the constructors. Because of it, the manager and
     * its tasks do not hold the Activity that created them.
     */
    private Context appContext;

    /**
     * This is whatever ManagerResolver.resolve returned for the device. setupRemoteNotification
     * turns a null value into NotSupportedDeviceException.
     */
    private IServiceManager manager;

    /**
     * This is the token last accepted by the server. It is set only after the send and the store
     * have succeeded.
     */
    private String regId;
    /**
     * This is the in-memory copy of the stored key. The API calls do not use it; they read the key
     * from preferences.
     */
    private String userKey;
    /**
     * This is set just before a token is sent and cleared only after the send and the store
     * succeed. If the send throws, it stays set, so the next setupRemoteNotification sends it
     * again.
     */
    private String processingRegId;

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * createClient reads this value each time it builds a client, so a change affects only
     * requests built after it.
     */
    private int timeoutSeconds = 15;

    /**
     * This is sent as the User-Agent header on every request. The constructors set a default built
     * from the app and device versions.
     */
    private String userAgent;

    private BoltzManagerParameters parameters;

    /**
     * appContext must be set before getDefaultUserAgent runs, because that method reads the
     * package info through appContext. If the package lookup fails, construction throws
     * RuntimeException.
     */
    public BoltzManager(Context context, String baseUrl)
    {
        parameters = new BoltzManagerParameters(baseUrl);
        this.appContext = context.getApplicationContext();
        manager = ManagerResolver.resolve(appContext);
        setUserAgent(getDefaultUserAgent(context));
    }

    /**
     * This does the same as the other constructor, but takes a parameters object that the caller
     * built.
     */
    public BoltzManager(Context context, BoltzManagerParameters parameters)
    {
        this.parameters = parameters;
        this.appContext = context.getApplicationContext();
        manager = ManagerResolver.resolve(appContext);
        setUserAgent(getDefaultUserAgent(context));
    }

    /**
     * Returns false only when manager.setUp fails. Otherwise it returns true even though any send
     * is still running in the background; the outcome arrives later as ACTION_ACTIVATED or
     * ACTION_REGISTRATION_FAILED.
     */
    public boolean setupRemoteNotification() throws NotSupportedDeviceException
    {
        if (manager == null) throw new NotSupportedDeviceException();

        if (!manager.setUp(appContext)) return false;

        // A send is in flight, or an earlier one failed: that pending token is sent again instead
        // of asking the service for a new token.
        if (processingRegId != null)
        {
            // 登録処理中
            receivedRegistrationId(processingRegId);
            return true;
        }

        // regId check
        regId = getRegistrationId();
        // The stored key is loaded so that getUserKey returns it while the new send is still
        // running.
        userKey = getStoredUserKey();

        // When this returns null, no send starts here and the method still returns true.
        regId = manager.startRegistration(appContext);

        if (regId != null)
        {
            receivedRegistrationId(regId);
        }

        return true;
    }

    /**
     * Any failure other than LastResultSuccessException becomes a generic error dialog built on
     * the passed activity. So the caller always gets either a dialog or that exception.
     */
    @Deprecated
    public Dialog getPlayServiceResolutionRequestDialog(Activity activity, int requestCode) throws LastResultSuccessException
    {
        try
        {
            return getServiceResolutionRequestDialog(activity, requestCode);
        }
        catch (LastResultSuccessException e)
        {
            throw new LastResultSuccessException();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new AlertDialog.Builder(activity)
                    .setTitle(appContext.getResources().getString(R.string.alert_unknown_error_title))
                    .setMessage(appContext.getResources().getString(R.string.alert_unknown_error_message)).setCancelable(true).create();
        }
    }

    /**
     * This passes the call straight to the manager, and anything the manager throws reaches the
     * caller.
     */
    public Dialog getServiceResolutionRequestDialog(Activity activity, int requestCode) throws Exception
    {
        return manager.getServiceResolutionRequestDialog(activity, requestCode);
    }

    /**
     * Each call starts its own send with no check for duplicates, so calling this twice with the
     * same token sends it twice. On the default AsyncTask executor the tasks run one after
     * another.
     */
    public void receivedRegistrationId(String newRegId)
    {
        new ReceiveRegistrationIdTask(this, newRegId).execute(null, null, null);
    }

    /**
     * Sends a token off the main thread. The token and key are committed to preferences and fields
     * only after the server accepts them, and the result is announced in onPostExecute on the main
     * thread.
     */
    private static class ReceiveRegistrationIdTask extends AsyncTask<Void, Void, String>
    {
        private WeakReference<BoltzManager> boltzManagerReference;
        private String newRegId;

        ReceiveRegistrationIdTask(BoltzManager boltzManager, String newRegId)
        {
            this.boltzManagerReference = new WeakReference<>(boltzManager);
            this.newRegId = newRegId;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            // A WeakReference never becomes reachable again once it is cleared, so onPostExecute
            // also sees null and sends no broadcast.
            if (boltzManager == null) return null;

            try
            {
                Log.d(TAG, String.format("fetched regID:%s", newRegId));
                // This is set before the network call, so a setupRemoteNotification made while the
                // send is running reuses this token instead of requesting another one.
                boltzManager.processingRegId = newRegId;
                String userKey = boltzManager.sendRegistrationId(newRegId, false);
                // Preferences are written before the fields, so that API calls started after this
                // point (they read the key from preferences) already use the new key.
                boltzManager.storeRegistrationId(userKey, newRegId);
                boltzManager.processingRegId = null;
                boltzManager.regId = newRegId;
                boltzManager.userKey = userKey;
                Log.d(TAG, String.format("New registered regID:%s", boltzManager.regId));

                return userKey;
            }
            catch (Exception ex)
            {
                // Every failure, including an error status, is reduced to a null result, which
                // onPostExecute reports with the communication reason.
                Log.e(TAG, "Registration error: " + ex.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String userKey)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            if (boltzManager == null) return;

            // announce update
            if (userKey != null)
            {
                boltzManager.sendRegistrationActivatedBroadcast();
            }
            else
            {
                boltzManager.sendRegistrationFailedBroadcast(REGISTRATION_FAILED_REASON_COMMUNICATION);
            }
        }
    }

    /**
     * This is for code outside the class to report a registration failure with the same broadcast
     * the send task uses.
     */
    public void receivedRegistrationError()
    {
        sendRegistrationFailedBroadcast(REGISTRATION_FAILED_REASON_COMMUNICATION);
    }

    /**
     * This reports the device-login reason, so receivers can tell this case apart from a
     * communication error.
     */
    public void receivedRegistrationNeedDeviceLogin()
    {
        sendRegistrationFailedBroadcast(REGISTRATION_FAILED_REASON_REQUIRED_DEVICE_LOGIN);
    }

    private void sendRegistrationActivatedBroadcast()
    {
        Log.d(TAG, "sendRegistrationActivatedBroadcast");
        Intent i = new Intent(BoltzManager.ACTION_ACTIVATED);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    private void sendRegistrationFailedBroadcast(String reason)
    {
        Log.d(TAG, "sendRegistrationFailedBroadcast");
        Intent i = new Intent(BoltzManager.ACTION_REGISTRATION_FAILED);
        i.putExtra(EXTRA_REGISTRATION_FAILED_REASON, reason);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
    }

    /**
     * With no stored key, or when recover is true, this POSTs to "devices" with the token and
     * service id to create a device. Otherwise it PUTs to "device" with the stored key to update
     * the token. Only a 200 body supplies a new user_key; another status below 300 returns the
     * stored key unchanged, which is "" if none was stored. A 409 repeats the call once as a create.
     * Any other status, a network error or bad JSON throws RuntimeException.
     */
    private String sendRegistrationId(String regID, boolean recover)
    {
        Log.d(TAG, "sendRegistrationId");
        try
        {
            String userKey = getStoredUserKey();
            JSONObject params = new JSONObject();
            params.put("token", regID);
            Request.Builder builder = new Request.Builder().header("User-Agent", getUserAgent());
            // For example, on the first run the stored key is "", so the request is POST devices
            // {token, service}. After a key is stored, the request becomes PUT device {token} with
            // the key in a header.
            if (userKey.isEmpty() || recover)
            {
                params.put("service", manager.getServiceId());
                builder.url(createUrl("devices")).post(RequestBody.create(MEDIA_TYPE_JSON, params.toString()));
            }
            else
            {
                // The server finds the device by the user key header, which is why the body holds
                // only the token.
                builder.url(createUrl("device")).header("X-BoltzMessenger-UserKey", userKey).put(RequestBody.create(MEDIA_TYPE_JSON, params.toString()));
            }
            OkHttpClient client = createClient();

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            Log.d(TAG, "API Response:" + response.code());
            // For example, a 201 or 204 reply returns the key that was read from preferences at
            // the start, without reading the body.
            if (response.code() < 300)
            {
                if (response.code() == 200)
                {
                    // The body must be a JSON object with a string "user_key". If it does not have
                    // one, a JSONException is thrown, which becomes a RuntimeException below.
                    JSONObject result = new JSONObject(response.body().string());
                    userKey = result.getString("user_key");
                    Log.d(TAG, "got new user key");
                }

                return userKey;
            }
            else if (response.code() == 409 && !recover)
            {
                // conflict
                // re-try once as a create; a 409 to that is an error response
                return sendRegistrationId(regID, true);
            }
            else
            {
                throw new RuntimeException("error response: " + response);
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException("JSON Processing failed: " + e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Network transaction failed: " + e);
        }
    }

    /**
     * Both methods are called on the main thread from onPostExecute. For one call, only one of
     * them runs, and only once; neither runs if the manager has been collected before the task
     * starts.
     */
    public interface OnApiCallFinishListener<T>
    {
        public void onFinished(T result);

        public void onError(Exception ex);
    }

    /**
     * This carries either a result or an exception from doInBackground to onPostExecute. A null
     * exception means success, even when the result is null, as for the Void calls. A task whose
     * manager has been collected has no tuple, and its listener is not called.
     */
    private static class ApiResultTuple<T>
    {
        private T result;
        private Exception exception;

        public Exception getException()
        {
            return exception;
        }

        public T getResult()
        {
            return result;
        }

        ApiResultTuple(T result)
        {
            this.result = result;
            this.exception = null;
        }

        ApiResultTuple(Exception exception)
        {
            this.result = null;
            this.exception = exception;
        }
    }

    /**
     * Sends GET messages with the stored key and passes the parsed list to onFinished.
     */
    public void fetchMessages(OnApiCallFinishListener<List<Message>> listener)
    {
        new FetchMessagesTask(this, listener).execute();
    }

    /**
     * The task holds only a WeakReference to the manager, so a running request does not keep the
     * manager alive.
     */
    private static class FetchMessagesTask extends AsyncTask<Void, Void, ApiResultTuple<List<Message>>>
    {
        private final WeakReference<BoltzManager> boltzManagerReference;
        private OnApiCallFinishListener<List<Message>> listener;

        FetchMessagesTask(BoltzManager boltzManager, OnApiCallFinishListener<List<Message>> listener)
        {
            this.boltzManagerReference = new WeakReference<>(boltzManager);
            this.listener = listener;
        }

        @Override
        protected ApiResultTuple<List<Message>> doInBackground(Void... voids)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            if (boltzManager == null) return null;

            try
            {
                return new ApiResultTuple<>(boltzManager.fetchMessagesInternal());
            }
            catch (Exception e)
            {
                return new ApiResultTuple<>(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResultTuple<List<Message>> result)
        {
            if (listener != null && result != null)
            {
                if (result.getException() == null)
                {
                    listener.onFinished(result.getResult());
                }
                else
                {
                    listener.onError(result.getException());
                }
            }
            // The listener is cleared after it has been called, so a finished task keeps no
            // reference to it.
            listener = null;
        }
    }

    /**
     * This runs on a background thread. Any status other than 200 throws, including other 2xx
     * replies. A 200 body must be a JSON array whose elements are objects, and each element is
     * passed to the Message constructor.
     */
    private List<Message> fetchMessagesInternal()
    {
        Log.d(TAG, "fetchMessages");
        try
        {
            String userKey = getStoredUserKey();
            if (userKey.isEmpty()) throw new RuntimeException("No userKey");

            Request.Builder builder = new Request.Builder()
                    .header("User-Agent", getUserAgent())
                    .header("X-BoltzMessenger-UserKey", userKey)
                    .url(createUrl("messages"))
                    .get();
            OkHttpClient client = createClient();

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            Log.d(TAG, "API Response:" + response.code());
            if (response.code() == 200)
            {
                String body = response.body().string();
                // For example, a body of "" or " NULL " gives an empty list instead of a parse
                // error; "[]" also gives an empty list, through the loop.
                if (body.length() <= 0 || body.trim().equalsIgnoreCase("null"))
                {
                    return new ArrayList<Message>();
                }

                JSONArray result = new JSONArray(body);
                List<Message> ret = new ArrayList<>(result.length());
                for (int i = 0; i < result.length(); i++)
                {
                    ret.add(new Message(result.getJSONObject(i)));
                }
                return ret;
            }
            else
            {
                throw new RuntimeException("Message fetch failed");
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException("JSON Processing failed: " + e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Network transaction failed: " + e);
        }
    }

    /**
     * Sends GET messages/<messageId> and passes the single parsed Message to onFinished.
     */
    public void fetchMessage(String messageId, OnApiCallFinishListener<Message> listener)
    {
        new FetchMessageTask(this, messageId, listener).execute();
    }

    private static class FetchMessageTask extends AsyncTask<Void, Void, ApiResultTuple<Message>>
    {
        private final WeakReference<BoltzManager> boltzManagerReference;
        private String messageId;
        private OnApiCallFinishListener<Message> listener;

        FetchMessageTask(BoltzManager boltzManager, String messageId, OnApiCallFinishListener<Message> listener)
        {
            this.boltzManagerReference = new WeakReference<>(boltzManager);
            this.messageId = messageId;
            this.listener = listener;
        }

        @Override
        protected ApiResultTuple<Message> doInBackground(Void... voids)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            if (boltzManager == null) return null;

            try
            {
                return new ApiResultTuple<>(boltzManager.fetchMessageInternal(messageId));
            }
            catch (Exception e)
            {
                return new ApiResultTuple<>(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResultTuple<Message> result)
        {
            if (listener != null && result != null)
            {
                if (result.getException() == null)
                {
                    listener.onFinished(result.getResult());
                }
                else
                {
                    listener.onError(result.getException());
                }
            }
            listener = null;
        }
    }

    /**
     * The id is appended to the path as given. For example, "42" gives <base>/messages/42. A 200
     * body must be one JSON object; any other status throws.
     */
    private Message fetchMessageInternal(String messageId)
    {
        Log.d(TAG, "fetchMessages");
        try
        {
            String userKey = getStoredUserKey();
            if (userKey.isEmpty()) throw new RuntimeException("No userKey");

            Request.Builder builder = new Request.Builder()
                    .header("User-Agent", getUserAgent())
                    .header("X-BoltzMessenger-UserKey", userKey)
                    .url(createUrl("messages/" + messageId))
                    .get();
            OkHttpClient client = createClient();

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            Log.d(TAG, "API Response:" + response.code());
            if (response.code() == 200)
            {
                JSONObject result = new JSONObject(response.body().string());
                return new Message(result);
            }
            else
            {
                throw new RuntimeException("Message fetch failed");
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException("JSON Processing failed: " + e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Network transaction failed: " + e);
        }
    }

    /**
     * Sends GET channels and passes the parsed list to onFinished.
     */
    public void fetchChannels(final OnApiCallFinishListener<List<Channel>> listener)
    {
        new FetchChannelsTask(this, listener).execute();
    }

    private static class FetchChannelsTask extends AsyncTask<Void, Void, ApiResultTuple<List<Channel>>>
    {
        private final WeakReference<BoltzManager> boltzManagerReference;
        private OnApiCallFinishListener<List<Channel>> listener;

        FetchChannelsTask(BoltzManager boltzManager, OnApiCallFinishListener<List<Channel>> listener)
        {
            this.boltzManagerReference = new WeakReference<>(boltzManager);
            this.listener = listener;
        }

        @Override
        protected ApiResultTuple<List<Channel>> doInBackground(Void... voids)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            if (boltzManager == null) return null;

            try
            {
                return new ApiResultTuple<>(boltzManager.fetchChannelsInternal());
            }
            catch (Exception e)
            {
                return new ApiResultTuple<>(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResultTuple<List<Channel>> result)
        {
            if (listener != null && result != null)
            {
                if (result.getException() == null)
                {
                    listener.onFinished(result.getResult());
                }
                else
                {
                    listener.onError(result.getException());
                }
            }
            listener = null;
        }
    }

    /**
     * This follows the same rules as fetchMessagesInternal: only 200 is accepted, and an empty or
     * "null" body gives an empty list. Each array element is passed to the Channel constructor.
     */
    private List<Channel> fetchChannelsInternal()
    {
        Log.d(TAG, "fetchChannels");
        try
        {
            String userKey = getStoredUserKey();
            if (userKey.isEmpty()) throw new RuntimeException("No userKey");

            Request.Builder builder = new Request.Builder()
                    .header("User-Agent", getUserAgent())
                    .header("X-BoltzMessenger-UserKey", userKey)
                    .url(createUrl("channels"))
                    .get();
            OkHttpClient client = createClient();

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            Log.d(TAG, "API Response:" + response.code());
            if (response.code() == 200)
            {
                String body = response.body().string();
                if (body.length() <= 0 || body.trim().equalsIgnoreCase("null"))
                {
                    return new ArrayList<Channel>();
                }

                JSONArray result = new JSONArray(body);
                List<Channel> ret = new ArrayList<>(result.length());
                for (int i = 0; i < result.length(); i++)
                {
                    ret.add(new Channel(result.getJSONObject(i)));
                }
                return ret;
            }
            else
            {
                throw new RuntimeException("Message fetch failed");
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException("JSON Processing failed: " + e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Network transaction failed: " + e);
        }
    }

    /**
     * The channel object itself is updated: it is marked as processing while the request runs, and
     * its subscribed flag changes only if the server accepts the change.
     */
    public void changeChannelSubscribeState(Channel channel, boolean subscribed, final OnApiCallFinishListener<Void> listener)
    {
        new ChangeChannelSubscribeStateTask(this, channel, subscribed, listener).execute();
    }

    private static class ChangeChannelSubscribeStateTask extends AsyncTask<Void, Void, ApiResultTuple<Object>>
    {
        private final WeakReference<BoltzManager> boltzManagerReference;
        private Channel channel;
        private boolean subscribed;
        private final OnApiCallFinishListener<Void> listener;

        ChangeChannelSubscribeStateTask(BoltzManager boltzManager, Channel channel, boolean subscribed, OnApiCallFinishListener<Void> listener)
        {
            this.boltzManagerReference = new WeakReference<>(boltzManager);
            this.channel = channel;
            this.subscribed = subscribed;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            // With a null channel, all three phases return early, so the listener is never called.
            if (channel == null) return;

            // This runs on the main thread before doInBackground, so UI bound to the channel can
            // show the request as running at once.
            channel.setProcessing(true);
        }

        @Override
        protected ApiResultTuple<Object> doInBackground(Void... voids)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            // A collected manager gives a null result. onPostExecute then leaves the subscribed
            // flag unchanged and skips the listener, but still clears the processing flag.
            if (boltzManager == null) return null;
            if (channel == null) return null;

            try
            {
                boltzManager.changeChannelSubscribeStateInternal(channel, subscribed);
                return new ApiResultTuple<>((Object) null);
            }
            catch (Exception e)
            {
                return new ApiResultTuple<>(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResultTuple<Object> result)
        {
            if (channel == null) return;

            if (result != null && result.getException() == null)
            {
                // The local flag changes only after the server has accepted the change, so a
                // failed request leaves the old state in place.
                channel.setSubscribed(subscribed);
            }

            if (listener != null && result != null)
            {
                if (result.getException() == null)
                {
                    listener.onFinished(null);
                }
                else
                {
                    listener.onError(result.getException());
                }
            }


            // This runs on every path that gets past the null check, so the channel never stays
            // marked as processing after the task ends.
            channel.setProcessing(false);
            channel = null;
        }
    }

    /**
     * Subscribing sends PUT channels/<id> with the body "{}". Unsubscribing sends DELETE to the
     * same path. Any status of 300 or higher throws.
     */
    private void changeChannelSubscribeStateInternal(Channel channel, boolean subscribe)
    {
        Log.d(TAG, "changeChannelSubscribeState");
        try
        {
            String userKey = getStoredUserKey();
            if (userKey.isEmpty()) throw new RuntimeException("No userKey");

            Request.Builder builder = new Request.Builder()
                    .header("User-Agent", getUserAgent())
                    .header("X-BoltzMessenger-UserKey", userKey)
                    .url(createUrl("channels/" + channel.getChannelId())
                    );

            if (subscribe)
            {
                builder.put(RequestBody.create(MEDIA_TYPE_JSON, new JSONObject().toString()));
            }
            else
            {
                builder.delete();
            }
            OkHttpClient client = createClient();

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            Log.d(TAG, "API Response:" + response.code());
            // The body is closed before the status check, so it is released on both the success
            // path and the throwing path.
            response.body().close();
            if (response.code() >= 300)
            {
                throw new RuntimeException("Message fetch failed");
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Network transaction failed: " + e);
        }
    }

    /**
     * Sends PUT segments with the map's usable entries as one JSON object, and reports success to
     * onFinished with null.
     */
    public void updateSegmentValues(final Map<String, Object> values, OnApiCallFinishListener<Void> listener)
    {
        new UpdateSegmentValuesTask(this, values, listener).execute();
    }

    private static class UpdateSegmentValuesTask extends AsyncTask<Void, Void, ApiResultTuple<Object>>
    {
        private final WeakReference<BoltzManager> boltzManagerReference;
        private final Map<String, Object> values;
        private OnApiCallFinishListener<Void> listener;

        UpdateSegmentValuesTask(BoltzManager boltzManager, Map<String, Object> values, OnApiCallFinishListener<Void> listener)
        {
            this.boltzManagerReference = new WeakReference<>(boltzManager);
            this.values = values;
            this.listener = listener;
        }

        @Override
        protected ApiResultTuple<Object> doInBackground(Void... voids)
        {
            BoltzManager boltzManager = boltzManagerReference.get();

            if (boltzManager == null) return null;

            try
            {
                boltzManager.updateSegmentValuesInternal(values);
                return new ApiResultTuple<>((Object) null);
            }
            catch (Exception e)
            {
                return new ApiResultTuple<>(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResultTuple<Object> result)
        {
            if (listener != null && result != null)
            {
                if (result.getException() == null)
                {
                    listener.onFinished(null);
                }
                else
                {
                    listener.onError(result.getException());
                }
            }
            listener = null;
        }
    }

    /**
     * Only Integer and String values are copied. For example, {"age": 30, "vip": true, "name":
     * "a"} becomes {"age":30,"name":"a"}, and an empty map still sends "{}". A JSONException from
     * put is not wrapped here, so it reaches the task's catch unchanged.
     */
    private void updateSegmentValuesInternal(Map<String, Object> values) throws JSONException
    {
        Log.d(TAG, "updateSegmentValues");
        try
        {
            String userKey = getStoredUserKey();
            if (userKey.isEmpty()) throw new RuntimeException("No userKey");

            JSONObject params = new JSONObject();
            for (Map.Entry<String, Object> entry : values.entrySet())
            {
                Object value = entry.getValue();
                if (value instanceof Integer)
                {
                    params.put(entry.getKey(), ((Integer) value).intValue());
                }
                if (value instanceof String)
                {
                    params.put(entry.getKey(), value);
                }
            }

            String payload = params.toString();
            Log.d(TAG, "payload:" + payload);

            Request.Builder builder = new Request.Builder()
                    .header("User-Agent", getUserAgent())
                    .header("X-BoltzMessenger-UserKey", userKey)
                    .url(createUrl("segments"));
            builder.put(RequestBody.create(MEDIA_TYPE_JSON, payload));

            OkHttpClient client = createClient();

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            Log.d(TAG, "API Response:" + response.code());
            response.body().close();
            if (response.code() >= 300)
            {
                throw new RuntimeException("Segment value update failed");
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Network transaction failed: " + e);
        }
    }

    /**
     * A new client is built for every request, with the current timeoutSeconds used for connect,
     * read and write.
     */
    private OkHttpClient createClient()
    {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(this.getTimeoutSeconds(), TimeUnit.SECONDS);
        client.setReadTimeout(this.getTimeoutSeconds(), TimeUnit.SECONDS);
        client.setWriteTimeout(this.getTimeoutSeconds(), TimeUnit.SECONDS);
        return client;
    }

    /**
     * For example, a base ending in "v1" and a base ending in "v1/" both give "v1/messages" for
     * the path "messages", so a slash is never doubled.
     */
    private String createUrl(String path)
    {
        String baseUrl = this.parameters.getBaseUrl();
        return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + path;
    }

    /**
     * Returns the in-memory key, or "" before any key has been loaded or received.
     */
    public String getUserKey()
    {
        return (userKey == null) ? "" : userKey;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * The resource string is filled with three arguments, in this order: versionName, device model
     * and OS release. It reads appContext, so the constructors call it only after appContext is
     * assigned.
     */
    private String getDefaultUserAgent(Context context)
    {
        try
        {
            return String.format(context.getString(R.string.boltz_messenger_user_agent),
                    appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).versionName,
                    Build.MODEL,
                    Build.VERSION.RELEASE);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public int getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }

    private SharedPreferences getPreferences()
    {
        return appContext.getSharedPreferences("BoltzManager", Context.MODE_PRIVATE);
    }

    /**
     * The versionCode is stored next to the token, so that a token saved by an older install is
     * treated as missing.
     */
    private int getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "" when no token is stored or when it was stored under another versionCode. A
     * missing version reads as Integer.MIN_VALUE, which differs from the current versionCode, so
     * such a token is treated as missing.
     */
    private String getRegistrationId()
    {
        final SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A regID stored under another app version is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion)
        {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk later, so
     * getStoredUserKey sees the new key straight away.
     */
    private void storeRegistrationId(String userKey, String regId)
    {
        final SharedPreferences prefs = getPreferences();
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putString(PROPERTY_USER_KEY, userKey);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Returns "" when no key has been stored. Each API method checks for that value and fails with
     * "No userKey".
     */
    private String getStoredUserKey()
    {
        return getPreferences().getString(PROPERTY_USER_KEY, "");
    }

}
