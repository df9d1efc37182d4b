/*
 * Stand-in for Google Play Games services (play-services-games): one achievement of the player,
 * as the server defines it, with the player's state.
 */
package com.google.android.gms.games.achievement;

/**
 * Play Games services declares Achievement as an interface. Here it is a class whose
 * package-private fields Achievements changes in place.
 */
public class Achievement {

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String mAchievementId;
    private final String mName;
    private final int mType;
    private final int mTotalSteps;
    int mCurrentSteps;
    int mState;

    Achievement(String achievementId, String name, int type, int totalSteps, int currentSteps, int state) {
        mAchievementId = achievementId;
        mName = name;
        mType = type;
        mTotalSteps = totalSteps;
        mCurrentSteps = currentSteps;
        mState = state;
    }

    Achievement copy() {
        return new Achievement(mAchievementId, mName, mType, mTotalSteps, mCurrentSteps, mState);
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }
}
