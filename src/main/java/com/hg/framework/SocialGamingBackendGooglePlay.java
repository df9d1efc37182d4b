/*
 * Wraps one Google Play Games connection for SocialGamingManager. The constructor builds a
 * GoogleApiClient with the Games API on the activity held by FrameworkWrapper. It also builds an
 * AchievementHelper that is given this backend and the properties, and every achievement method
 * forwards unchanged to that helper. The module identifier is the backend's key in the manager and
 * appears in the thread-check message.
 */
package com.hg.framework;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;

/**
 * The Google Play Games backend, registered with the SocialGamingManager under its module
 * identifier. Its achievement calls go to its AchievementHelper.
 */
public class SocialGamingBackendGooglePlay {

    private String mModuleIdentifier;

    private GoogleApiClient mApiClient;

    private AchievementHelper mAchievementHelper;

    public SocialGamingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendProperties, boolean logEnabled) {
        mModuleIdentifier = moduleIdentifier;
        // FrameworkWrapper.setActivity must already have been called, as MainActivity does first
        // in onCreate.
        mApiClient = new GoogleApiClient.Builder(FrameworkWrapper.getActivity())
                .addApi(Games.API)
                .build();
        mAchievementHelper = new AchievementHelper(this, backendProperties, logEnabled);
    }

    public String getModuleIdentifier() {
        return mModuleIdentifier;
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    /**
     * @throws IllegalStateException when not called on the main (UI) thread
     */
    public void assertUIThread() {
        // A thread without a looper gets null from myLooper, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): called off the UI thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    public void requestAchievements() {
        mAchievementHelper.requestAchievements();
    }

    public void setAchievementProgress(String achievementId, int numSteps) {
        mAchievementHelper.setAchievementProgress(achievementId, numSteps);
    }

    public void unlockAchievement(String achievementId) {
        mAchievementHelper.unlockAchievement(achievementId);
    }

    public void showAchievements() {
        mAchievementHelper.showAchievements();
    }

    public void clearAchievementCache() {
        mAchievementHelper.clearAchievementCache();
    }
}
