package com.domru.videomonitoring;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * The application: keeps its context for the code that has none, activates YandexMetrica (APIClient
 * reports through it) and initialises FirebaseApp for the push token. Screens such as the settings
 * list call the server on the main thread, so the thread policy permits the network.
 */
public class VideoApp extends Application {

    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

        YandexMetrica.activate(context, YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_metrica_api_key)).build());
        if (FirebaseApp.getApps(context).isEmpty())
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .setProjectId(getString(R.string.project_id))
                    .build());
    }
}
