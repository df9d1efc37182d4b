/*
 * Runs the app end to end as the game would. launch starts the activity named by the package's
 * launcher intent, whose onCreate registers the Google Play backend, and then adds a Game
 * listener. The test drives every SocialGamingManager achievement call against the in-memory
 * Games.Achievements. It idles the main looper after each request, because load results are
 * delivered there, and then compares the recorded event lines in order. AchievementHelperTest
 * reuses Game and launch.
 */
package com.hg.deadlydesert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The example: does the game's part. It launches the app from its launcher intent, then calls
 * every achievement call through SocialGamingManager and prints each event that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {

    /** The game's listener: prints each event and keeps it, with the last achievements received. */
    public static class Game implements SocialGamingManager.SocialGamingListener {
        /**
         * Each printed line, in the order it arrived; tests compare this list and may clear it.
         */
        public final List<String> events = new ArrayList<String>();
        /**
         * Replaced on each onAchievementsReceived, so it holds the list from the latest load.
         */
        public ArrayList<SocialGamingAchievement> received;

        private void print(String line) {
            System.out.println(line);
            events.add(line);
        }

        @Override
        public void onAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements) {
            received = achievements;
            // Prints each entry as id current/total in local steps. For example, desert_walker at
            // 20 of 50 store steps prints desert_walker 4/10.
            StringBuilder s = new StringBuilder(moduleIdentifier).append(" received:");
            for (SocialGamingAchievement achievement : achievements) {
                s.append(' ').append(achievement.localIdentifier).append(' ').append(achievement.currentProgress)
                        .append('/').append(achievement.totalProgress).append(achievement.isUnlocked ? " unlocked" : "");
            }
            print(s.toString());
        }

        @Override
        public void onAchievementSubmitted(String moduleIdentifier, String achievementId) {
            print(moduleIdentifier + " submitted: " + achievementId);
        }

        @Override
        public void onAchievementUnlocked(String moduleIdentifier, String achievementId) {
            print(moduleIdentifier + " unlocked: " + achievementId);
        }

        @Override
        public void onFailedToSubmitAchievement(String moduleIdentifier, String achievementId) {
            print(moduleIdentifier + " failed to submit: " + achievementId);
        }
    }

    /** Launches the app from its launcher intent and registers the game's listener. */
    public static Activity launch(Game game) throws Exception {
        // Returns the player's achievements to their definitions and makes loads succeed, so each
        // launch starts with no progress.
        Games.Achievements.reset(GamesStatusCodes.STATUS_OK);
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the class from the manifest's launcher intent checks that MainActivity is the
        // declared entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the lifecycle through onCreate, which registers the backend before the
        // listener is added.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        SocialGamingManager.addListener(game);
        return activity;
    }

    @Test
    public void runsEveryAchievementCallFromTheLauncherIntent() throws Exception {
        Game game = new Game();
        Activity activity = launch(game);

        String module = MainActivity.GOOGLE_PLAY_MODULE;
        SocialGamingManager.requestAchievements(module);
        // Without idling, the load result would stay queued on the main looper and the first
        // received line would not appear.
        shadowOf(Looper.getMainLooper()).idle();
        SocialGamingManager.setAchievementProgress(module, "desert_walker", 4);
        SocialGamingManager.unlockAchievement(module, "first_mission");
        // This id is not configured, and the test expects a failed to submit event for it rather
        // than an exception.
        SocialGamingManager.setAchievementProgress(module, "no_such_achievement", 1);
        SocialGamingManager.showAchievements(module);
        // The achievements screen is started for result on the launched activity, which is the one
        // handed to FrameworkWrapper, so that activity's shadow records the intent.
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        game.print("started " + shown.intent.getAction() + " for result " + shown.requestCode);
        // Clearing makes the next request load again, which now shows first_mission unlocked and
        // desert_walker at 4 of 10.
        SocialGamingManager.clearAchievementCache(module);
        SocialGamingManager.requestAchievements(module);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                "GooglePlay received: first_mission 0/1 desert_walker 0/10",
                "GooglePlay submitted: desert_walker",
                "GooglePlay submitted: first_mission",
                "GooglePlay unlocked: first_mission",
                "GooglePlay failed to submit: no_such_achievement",
                "started com.google.android.gms.games.VIEW_ACHIEVEMENTS for result " + shown.requestCode,
                "GooglePlay received: first_mission 1/1 unlocked desert_walker 4/10"), game.events);
    }
}
