/*
 * Fetches the current FCM token and hands it to the app's BoltzManager. onHandleIntent runs on the
 * IntentService worker thread, but it only starts the asynchronous token request and returns. The
 * success callback runs later on the main thread, and only a successful result reaches
 * BoltzManager.
 */
package jp.co.garlerio.boltzmessenger.sdk.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import jp.co.garlerio.boltzmessenger.sdk.BoltzManager;
import jp.co.garlerio.boltzmessenger.sdk.IBoltzApplication;

public class BoltzMessengerRegistrationService extends IntentService {
    private static String TAG = "BM-RegService";

    public BoltzMessengerRegistrationService() {
        super(TAG);
    }

    private BoltzManager getBoltzManager() {
        // The Application must implement IBoltzApplication, or this cast throws
        // ClassCastException.
        return ((IBoltzApplication)getApplication()).getBoltzManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                               @Override
                               public void onSuccess(InstanceIdResult instanceIdResult) {
            BoltzManager manager = getBoltzManager();
            String token = instanceIdResult.getToken();
            Log.i(TAG, "FCM Registration Token: " + token);
            manager.receivedRegistrationId(token);
                               }
                           }
        );
    }
}
