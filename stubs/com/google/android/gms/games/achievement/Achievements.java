/*
 * Stand-in for Google Play Games services (play-services-games): the achievements client. It
 * plays the server: the definitions come once from play-games-achievements.csv beside the
 * stand-in's sources, and the player's progress is held in memory.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class Achievements {

    /** The answer to {@link #load(GoogleApiClient, boolean)}. */
    public static final class LoadAchievementsResult implements Result {
        private final Status mStatus;
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements) {
            mStatus = status;
            mAchievements = achievements;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }
    }

    private final ArrayList<Achievement> mDefinitions = new ArrayList<Achievement>();
    private final LinkedHashMap<String, Achievement> mPlayerAchievements = new LinkedHashMap<String, Achievement>();
    private int mLoadStatusCode;

    public Achievements() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Achievements.class.getResourceAsStream("/play-games-achievements.csv"), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] fields = line.split(";");
                    int type = "incremental".equals(fields[2]) ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
                    mDefinitions.add(new Achievement(fields[0], fields[1], type, Integer.parseInt(fields[3].trim()), 0, Achievement.STATE_REVEALED));
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in's achievements", e);
        }
        reset(GamesStatusCodes.STATUS_OK);
    }

    /**
     * Test hook, called by tests alone: brings the player's achievements back to their
     * definitions and sets the status code that load answers with.
     */
    public synchronized void reset(int loadStatusCode) {
        mLoadStatusCode = loadStatusCode;
        mPlayerAchievements.clear();
        for (Achievement definition : mDefinitions) {
            mPlayerAchievements.put(definition.getAchievementId(), definition.copy());
        }
    }

    /**
     * Answers the player's achievements as they are now; the result reaches its callback on the
     * main looper. A failed load answers no achievements.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
        ArrayList<Achievement> achievements = new ArrayList<Achievement>();
        if (mLoadStatusCode == GamesStatusCodes.STATUS_OK) {
            for (Achievement achievement : mPlayerAchievements.values()) {
                achievements.add(achievement.copy());
            }
        }
        return PendingResults.immediatePendingResult(new LoadAchievementsResult(new Status(mLoadStatusCode), new AchievementBuffer(achievements)));
    }

    /**
     * Raises an incremental achievement's steps, never lowering them, and unlocks it at its total.
     */
    public synchronized void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
        Achievement achievement = mPlayerAchievements.get(id);
        if (achievement == null || achievement.getType() != Achievement.TYPE_INCREMENTAL || numSteps <= achievement.mCurrentSteps) {
            return;
        }
        achievement.mCurrentSteps = Math.min(numSteps, achievement.getTotalSteps());
        if (achievement.mCurrentSteps == achievement.getTotalSteps()) {
            achievement.mState = Achievement.STATE_UNLOCKED;
        }
    }

    public synchronized void unlock(GoogleApiClient apiClient, String id) {
        Achievement achievement = mPlayerAchievements.get(id);
        if (achievement != null) {
            achievement.mState = Achievement.STATE_UNLOCKED;
        }
    }

    /**
     * @return an Intent for the Play Games app's achievements screen, which is not part of the
     *         stand-in
     */
    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
