/*
 * Starts the app: onCreate hands this activity to FrameworkWrapper, reads the
 * googleplay.properties asset into a HashMap and registers one Google Play backend with
 * SocialGamingManager under GOOGLE_PLAY_MODULE.
 */
package com.hg.deadlydesert;

import android.app.Activity;
import android.os.Bundle;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.SocialGamingBackendGooglePlay;
import com.hg.framework.manager.SocialGamingManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The app's launcher Activity. It hands itself to the framework and registers the Google Play
 * backend, built from the backend properties that ship with the app, with SocialGamingManager.
 */
public class MainActivity extends Activity {

    public static final String GOOGLE_PLAY_MODULE = "GooglePlay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the backend is built, because the backend's constructor builds its
        // GoogleApiClient from FrameworkWrapper.getActivity().
        FrameworkWrapper.setActivity(this);

        HashMap<String, String> backendProperties = new HashMap<String, String>();
        Properties properties = new Properties();
        try {
            InputStream in = getAssets().open("googleplay.properties");
            try {
                properties.load(in);
            } finally {
                // Closing in finally frees the stream even when load throws.
                in.close();
            }
        } catch (IOException e) {
            // An absent or unreadable asset aborts onCreate, so no backend is registered without
            // its configuration.
            throw new IllegalStateException("Cannot read the backend properties", e);
        }
        for (String key : properties.stringPropertyNames()) {
            backendProperties.put(key, properties.getProperty(key));
        }

        SocialGamingManager.registerBackend(new SocialGamingBackendGooglePlay(GOOGLE_PLAY_MODULE, backendProperties, BuildConfig.DEBUG));
    }
}
