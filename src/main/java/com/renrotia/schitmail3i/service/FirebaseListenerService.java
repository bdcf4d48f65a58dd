/*
 * Supplies the notification settings the BoltzMessenger Firebase messaging base class asks for:
 * the silhouette small icon, no large icon bitmap, the app's main green color and the app name as
 * title.
 */
package com.renrotia.schitmail3i.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.renrotia.schitmail3i.R;
import com.renrotia.schitmail3i.activity.MainActivity;

import jp.co.garlerio.boltzmessenger.sdk.fcm.BoltzMessengerFirebaseMessagingService;

public class FirebaseListenerService extends BoltzMessengerFirebaseMessagingService {
    @Override
    protected int getSmallIconResourceId() {
        return R.drawable.silhouette;
    }

    @Override
    protected Bitmap getLargeIconBitmap() {
        return null;
    }

    @Override
    protected int getNotificationColor() {
        return getResources().getColor(R.color.mainGreenColor);
    }

    @Override
    protected Intent createOpenIntent(String url) {
        // The pushed URL is ignored, so every opened notification leads to MainActivity.
        return createIntent();
    }

    public Intent createIntent() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return mainIntent;
    }

    @Override
    protected String getNotificationTitle() {
        return getResources().getString(R.string.app_name);
    }
}
