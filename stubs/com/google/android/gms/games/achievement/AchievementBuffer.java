/*
 * Stand-in for Google Play Games services (play-services-games): the achievements that a load
 * answered, as they were at that moment.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;

public final class AchievementBuffer implements Releasable {

    private ArrayList<Achievement> mAchievements;

    AchievementBuffer(ArrayList<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int position) {
        return mAchievements.get(position);
    }

    @Override
    public void release() {
        mAchievements = new ArrayList<Achievement>();
    }
}
