/*
 * Picks a push backend for the device: an FCMManager when Google Play services are available,
 * otherwise null.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import android.content.Context;

class ManagerResolver {
    public static IServiceManager resolve(Context context) {
        if (FCMManager.isSupported(context)) {
            return new FCMManager();
        }
        return null;
    }
}
