// Stand-in for Google Play services (com.google.android.gms:play-services-base), which cannot run
// here. This device's stand-in Play services are present (SUCCESS) unless setDeviceStatus says
// otherwise; resolvable codes get a plain error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int deviceStatus_ = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The state of Play services on this device, as a ConnectionResult code.
     */
    public static void setDeviceStatus(int status) {
        deviceStatus_ = status;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return deviceStatus_;
    }

    /**
     * Missing, outdated or disabled Play services can be fixed by the user; other codes cannot.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * Null for a code the user cannot resolve.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play開発者サービス")
                .setMessage("Google Play開発者サービスを有効にしてください。(" + errorCode + ")")
                .setPositiveButton("OK", null)
                .create();
    }
}
