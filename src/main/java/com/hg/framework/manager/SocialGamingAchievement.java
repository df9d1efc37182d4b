package com.hg.framework.manager;

/**
 * A configured achievement with its local and remote identifier and the state that a backend
 * loads for it. Progress is counted in local steps; remoteProgress and remoteTotalProgress hold the
 * store's steps.
 */
public class SocialGamingAchievement {

    public enum AchievementType {
        DEFAULT,
        INCREMENTAL
    }

    public final String localIdentifier;
    public final String remoteIdentifier;
    public final AchievementType achievementType;
    public final int totalProgress;

    public int currentProgress;
    public int remoteProgress;
    public int remoteTotalProgress;
    public boolean isUnlocked;

    /**
     * @param steps the configured total progress
     */
    public SocialGamingAchievement(String localIdentifier, String remoteIdentifier, AchievementType achievementType, int steps) {
        this.localIdentifier = localIdentifier;
        this.remoteIdentifier = remoteIdentifier;
        this.achievementType = achievementType;
        this.totalProgress = steps;
        clear();
    }

    /**
     * Resets the state that a load fills and keeps the configuration. Until the next load the
     * remote total equals the local one, so progress is sent unscaled.
     */
    public void clear() {
        currentProgress = 0;
        remoteProgress = 0;
        remoteTotalProgress = totalProgress;
        isUnlocked = false;
    }
}
