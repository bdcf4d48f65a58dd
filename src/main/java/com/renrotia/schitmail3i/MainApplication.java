/*
 * Creates one BoltzManager when the process starts, aimed at the boltz_base_url string resource,
 * and hands it out through IBoltzApplication so SDK code can reach it from the Application object.
 */
package com.renrotia.schitmail3i;

import android.app.Application;

import jp.co.garlerio.boltzmessenger.sdk.BoltzManager;
import jp.co.garlerio.boltzmessenger.sdk.IBoltzApplication;

/**
 * Holds the push SDK's BoltzManager for the registration service.
 */
public class MainApplication extends Application implements IBoltzApplication {
    /**
     * Null until onCreate has run.
     */
    private BoltzManager boltzManager_;

    @Override
    public void onCreate() {
        super.onCreate();
        // プッシュサーバーのアドレスは設定から読む
        boltzManager_ = new BoltzManager(this, getString(R.string.boltz_base_url));
    }

    @Override
    public BoltzManager getBoltzManager() {
        return boltzManager_;
    }
}
