/*
 * Sets up Firebase Cloud Messaging: it checks Google Play services, offers a dialog to repair
 * them, and starts token registration. setUp stores the availability status, and
 * getServiceResolutionRequestDialog later reads that stored status, so setUp must run first.
 * Before setUp runs, the field is 0, which equals ConnectionResult.SUCCESS, so the dialog call
 * throws. Registration is asynchronous: startRegistration only starts the registration service,
 * which delivers the token once it arrives.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.garlerio.boltzmessenger.sdk.fcm.BoltzMessengerRegistrationService;

public class FCMManager implements IServiceManager {
    /**
     * Identifier that getServiceId reports for this backend.
     */
    private static final int BOLTZ_SERVICE_FCM = 2;

    private static final String TAG = "FCMManager";
    private int lastGooglePlayServiceIndicationResult;


    static boolean isSupported(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public boolean setUp(Context context) throws NotSupportedDeviceException, IllegalArgumentException
    {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(context);
        lastGooglePlayServiceIndicationResult = status;
        // Returns true both when services are available and when the user can resolve the problem.
        // Only statuses that cannot be resolved give false, and the status is kept for the dialog
        // either way.
        if (status != ConnectionResult.SUCCESS && !api.isUserResolvableError(status)) {
            // 非アクティブ
            Log.d(TAG, "Inactive Google Play Service");
            return false;
        }
        return true;
    }

    @Override
    public Dialog getServiceResolutionRequestDialog(Activity activity, int requestCodeForServiceResolution) throws LastResultSuccessException
    {
        Log.d(TAG, "getPlayServiceResolutionRequestDialog");
        if (lastGooglePlayServiceIndicationResult == ConnectionResult.SUCCESS) {
            throw new LastResultSuccessException();
        }
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        return api.getErrorDialog(activity, lastGooglePlayServiceIndicationResult, requestCodeForServiceResolution);
    }

    @Override
    public String startRegistration(Context context)
    {
        Intent intent = new Intent(context, BoltzMessengerRegistrationService.class);
        context.startService(intent);
        // Always null, because the token arrives later through the registration service.
        return null;
    }

    @Override
    public int getServiceId() {
        return BOLTZ_SERVICE_FCM;
    }
}
