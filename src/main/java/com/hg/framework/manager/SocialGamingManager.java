/*
 * Routes the game's achievement calls to a backend looked up by module identifier, and passes the
 * backends' results back out to listeners. The backend map and the listener list are static, so
 * they are shared by every caller. Each public call goes through getBackend, so an unknown
 * identifier only logs a warning and does nothing. The fire methods are how backends report back.
 * They call each listener synchronously on whatever thread the backend uses.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.SocialGamingBackendGooglePlay;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game's way in to its social gaming backends, addressed by module identifier, and the way
 * back: the backends' events are handed to every registered listener.
 */
public final class SocialGamingManager {

    /**
     * Receives the events of every registered backend.
     */
    public interface SocialGamingListener {
        /**
         * The same list object goes to every listener, so a change one listener makes to it is
         * seen by the listeners after it.
         */
        void onAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements);

        void onAchievementSubmitted(String moduleIdentifier, String achievementId);

        void onAchievementUnlocked(String moduleIdentifier, String achievementId);

        void onFailedToSubmitAchievement(String moduleIdentifier, String achievementId);
    }

    private static HashMap<String, SocialGamingBackendGooglePlay> mBackends = new HashMap<String, SocialGamingBackendGooglePlay>();

    /**
     * Keeps insertion order and allows duplicates: a listener added twice gets every event twice.
     * Nothing removes listeners.
     */
    private static ArrayList<SocialGamingListener> mListeners = new ArrayList<SocialGamingListener>();

    private SocialGamingManager() {
    }

    /**
     * Registers the backend under its module identifier, replacing an earlier one.
     */
    public static void registerBackend(SocialGamingBackendGooglePlay backend) {
        mBackends.put(backend.getModuleIdentifier(), backend);
    }

    public static void addListener(SocialGamingListener listener) {
        mListeners.add(listener);
    }

    /**
     * After logging, this returns null for an unregistered identifier, and each caller below then
     * skips the call.
     */
    private static SocialGamingBackendGooglePlay getBackend(String moduleIdentifier) {
        SocialGamingBackendGooglePlay backend = mBackends.get(moduleIdentifier);
        if (backend == null) {
            FrameworkWrapper.logWarning("SocialGamingManager: no backend with module identifier: " + moduleIdentifier);
        }
        return backend;
    }

    public static void requestAchievements(String moduleIdentifier) {
        SocialGamingBackendGooglePlay backend = getBackend(moduleIdentifier);
        if (backend != null) {
            backend.requestAchievements();
        }
    }

    public static void setAchievementProgress(String moduleIdentifier, String achievementId, int numSteps) {
        SocialGamingBackendGooglePlay backend = getBackend(moduleIdentifier);
        if (backend != null) {
            backend.setAchievementProgress(achievementId, numSteps);
        }
    }

    public static void unlockAchievement(String moduleIdentifier, String achievementId) {
        SocialGamingBackendGooglePlay backend = getBackend(moduleIdentifier);
        if (backend != null) {
            backend.unlockAchievement(achievementId);
        }
    }

    public static void showAchievements(String moduleIdentifier) {
        SocialGamingBackendGooglePlay backend = getBackend(moduleIdentifier);
        if (backend != null) {
            backend.showAchievements();
        }
    }

    public static void clearAchievementCache(String moduleIdentifier) {
        SocialGamingBackendGooglePlay backend = getBackend(moduleIdentifier);
        if (backend != null) {
            backend.clearAchievementCache();
        }
    }

    public static void fireOnAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements) {
        // Listeners are called in the order they were added. A callback must not call addListener,
        // because the ArrayList iterator would then throw ConcurrentModificationException.
        for (SocialGamingListener listener : mListeners) {
            listener.onAchievementsReceived(moduleIdentifier, achievements);
        }
    }

    public static void fireOnAchievementSubmitted(String moduleIdentifier, String achievementId) {
        for (SocialGamingListener listener : mListeners) {
            listener.onAchievementSubmitted(moduleIdentifier, achievementId);
        }
    }

    public static void fireOnAchievementUnlocked(String moduleIdentifier, String achievementId) {
        for (SocialGamingListener listener : mListeners) {
            listener.onAchievementUnlocked(moduleIdentifier, achievementId);
        }
    }

    public static void fireOnFailedToSubmitAchievement(String moduleIdentifier, String achievementId) {
        for (SocialGamingListener listener : mListeners) {
            listener.onFailedToSubmitAchievement(moduleIdentifier, achievementId);
        }
    }
}
