/*
 * Defines a push-service backend: it sets up on a context, offers a resolution dialog when setup
 * found a fixable problem, starts registration and reports a numeric service id.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

interface IServiceManager {
    boolean setUp(Context context) throws NotSupportedDeviceException, IllegalArgumentException;
    Dialog getServiceResolutionRequestDialog(Activity activity, int requestCodeForServiceResolution) throws Exception;
    String startRegistration(Context context);
    int getServiceId();
}
