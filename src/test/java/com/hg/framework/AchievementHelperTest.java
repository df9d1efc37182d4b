/*
 * Tests the Google Play backend's achievement behaviour through SocialGamingManager against the
 * in-memory Games.Achievements, whose live state remote reads back. Before each test, launch
 * starts the app and resets that state. Each test then makes calls, idles the main looper to
 * deliver loads, and checks the Game's event lines with assertEvents, which also clears them. The
 * configured pair is first_mission, a standard achievement of 1 step, and desert_walker, an
 * incremental achievement of 10 local steps over 50 store steps, so one local step is five store
 * steps.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.hg.deadlydesert.StartExampleTest;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingAchievement.AchievementType;
import com.hg.framework.manager.SocialGamingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AchievementHelperTest {

    private static final String GP = "GooglePlay";
    private static final String STANDARD = "first_mission";
    private static final String INCREMENTAL = "desert_walker";
    private static final String INCREMENTAL_STORE_ID = "CgkI_placeholder_desert_walker";

    private final StartExampleTest.Game mGame = new StartExampleTest.Game();
    private Activity mActivity;

    @Before
    public void launch() throws Exception {
        mActivity = StartExampleTest.launch(mGame);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), mGame.events);
        mGame.events.clear();
    }

    /** The stand-in's state of its index-th achievement (0: standard, 1: incremental). */
    @SuppressWarnings("unchecked")
    private static Achievement remote(int index) {
        // Loads again to read the live state. The answer holds copies and is already complete, so
        // get does not wait for the main looper. Reading works only while loads succeed, since a
        // failed load answers an empty buffer.
        return ((OptionalPendingResult<LoadAchievementsResult>) Games.Achievements.load(null, true)).get().getAchievements().get(index);
    }

    private void load() {
        SocialGamingManager.requestAchievements(GP);
        idle();
        mGame.events.clear();
    }

    @Test
    public void configuresAchievementsFromShippedProperties() {
        load();
        SocialGamingAchievement standard = mGame.received.get(0);
        SocialGamingAchievement incremental = mGame.received.get(1);
        assertEquals(Arrays.asList(STANDARD, "CgkI_placeholder_first_mission", AchievementType.DEFAULT, 1),
                Arrays.asList(standard.localIdentifier, standard.remoteIdentifier, standard.achievementType, standard.totalProgress));
        assertEquals(Arrays.asList(INCREMENTAL, INCREMENTAL_STORE_ID, AchievementType.INCREMENTAL, 10),
                Arrays.asList(incremental.localIdentifier, incremental.remoteIdentifier, incremental.achievementType, incremental.totalProgress));
    }

    @Test
    public void configurationStopsAtFirstMissingIndexAndDefaultsStoreIdAndSteps() {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("googleplay.achievement.0.gameId", "a");
        properties.put("googleplay.achievement.2.gameId", "c");
        SocialGamingManager.registerBackend(new SocialGamingBackendGooglePlay("Test", properties, true));
        SocialGamingManager.requestAchievements("Test");
        idle();
        // Index 1 is missing, so configuration stops after a, and c is never read. With no store
        // id or step count given, a uses its gameId as store id and a total of 1.
        assertEvents("Test received: a 0/1");
        assertEquals("a", mGame.received.get(0).remoteIdentifier);
        assertNull(mGame.received.get(0).achievementType);
        SocialGamingManager.setAchievementProgress("Test", "a", 1);
        // a has no type and matches no achievement in Games.Achievements, and the test expects a
        // failure event for it.
        assertEvents("Test failed to submit: a");
    }

    @Test
    public void requestRescalesRemoteStepsToLocalOnes() {
        // 25 of 50 store steps scale to 25 × 10 / 50 = 5 local steps.
        Games.Achievements.setSteps(null, INCREMENTAL_STORE_ID, 25);
        Games.Achievements.unlock(null, "CgkI_placeholder_first_mission");
        SocialGamingManager.requestAchievements(GP);
        idle();
        assertEvents("GooglePlay received: first_mission 1/1 unlocked desert_walker 5/10");
        // The store total replaces the local total of 10 that clear left in remoteTotalProgress.
        assertEquals(50, mGame.received.get(1).remoteTotalProgress);
    }

    @Test
    public void progressBeforeLoadIsQueuedThenSentRescaledAndUnlocksAtTotal() {
        SocialGamingManager.setAchievementProgress(GP, INCREMENTAL, 2);
        SocialGamingManager.setAchievementProgress(GP, INCREMENTAL, 4);
        // The test makes two requests before idling yet expects one received line. The queued
        // progress calls produce no events until the load arrives.
        SocialGamingManager.requestAchievements(GP);
        SocialGamingManager.requestAchievements(GP);
        assertEvents();
        idle();
        assertEvents("GooglePlay submitted: desert_walker", "GooglePlay submitted: desert_walker",
                "GooglePlay received: first_mission 0/1 desert_walker 4/10");
        // The queued calls were sent after the load, scaled by 50 / 10: 2 becomes 10 and 4 becomes
        // 20. Steps are never lowered, so 20 remains.
        assertEquals(20, remote(1).getCurrentSteps());

        SocialGamingManager.setAchievementProgress(GP, INCREMENTAL, 9);
        assertEvents("GooglePlay submitted: desert_walker");
        // 9 local steps are 45 store steps, below 50, so the achievement stays revealed.
        assertEquals(Achievement.STATE_REVEALED, remote(1).getState());
        SocialGamingManager.setAchievementProgress(GP, INCREMENTAL, 10);
        // 10 of 10 sends 50 store steps, which unlocks the achievement in Games.Achievements, and
        // the test expects an unlock event after the submit.
        assertEvents("GooglePlay submitted: desert_walker", "GooglePlay unlocked: desert_walker");
        assertEquals(Achievement.STATE_UNLOCKED, remote(1).getState());
        SocialGamingManager.setAchievementProgress(GP, INCREMENTAL, 10);
        // Sending the total again still reports a submit, but not a second unlock.
        assertEvents("GooglePlay submitted: desert_walker");
    }

    @Test
    public void unlockUnlocksStandardAchievementOnceAtItsTotal() {
        load();
        SocialGamingManager.setAchievementProgress(GP, STANDARD, 0);
        assertEvents("GooglePlay submitted: first_mission");
        assertEquals(Achievement.STATE_REVEALED, remote(0).getState());
        SocialGamingManager.unlockAchievement(GP, STANDARD);
        assertEvents("GooglePlay submitted: first_mission", "GooglePlay unlocked: first_mission");
        assertEquals(Achievement.STATE_UNLOCKED, remote(0).getState());
        SocialGamingManager.unlockAchievement(GP, STANDARD);
        assertEvents("GooglePlay submitted: first_mission");
    }

    @Test
    public void showAchievementsStartsScreenWithUnusedRequestCodes() {
        SocialGamingManager.showAchievements(GP);
        SocialGamingManager.showAchievements(GP);
        ShadowActivity shadow = shadowOf(mActivity);
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", first.intent.getAction());
        assertNotEquals(first.requestCode, second.requestCode);
    }

    @Test
    public void clearedCacheLoadsAgainOnNextRequest() {
        load();
        Games.Achievements.setSteps(null, INCREMENTAL_STORE_ID, 50);
        SocialGamingManager.requestAchievements(GP);
        // Without idling, the loaded state answers at once and ignores the 50 steps set after the
        // load.
        assertEvents("GooglePlay received: first_mission 0/1 desert_walker 0/10");
        SocialGamingManager.clearAchievementCache(GP);
        SocialGamingManager.requestAchievements(GP);
        idle();
        // After clearing, the next request loads again: 50 of 50 store steps give 10 of 10,
        // unlocked.
        assertEvents("GooglePlay received: first_mission 0/1 desert_walker 10/10 unlocked");
    }

    @Test
    public void failedLoadIsRetriedByTheNextCallAndKeepsQueuedCalls() {
        Games.Achievements.reset(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA);
        SocialGamingManager.setAchievementProgress(GP, INCREMENTAL, 4);
        SocialGamingManager.requestAchievements(GP);
        idle();
        // A failed load gives no received line and neither sends nor fails the queued progress.
        assertEvents();
        // This reset also restores the player's achievements, so the later 20 steps can only come
        // from the queued call.
        Games.Achievements.reset(GamesStatusCodes.STATUS_OK);
        SocialGamingManager.requestAchievements(GP);
        idle();
        assertEvents("GooglePlay submitted: desert_walker", "GooglePlay received: first_mission 0/1 desert_walker 4/10");
        // The queued 4 local steps were sent once the retried load succeeded: 4 × 50 / 10 = 20.
        assertEquals(20, remote(1).getCurrentSteps());
    }

    @Test
    public void clearingOffTheUiThreadThrowsAndUnknownModuleDoesNothing() throws Exception {
        final Throwable[] thrown = new Throwable[1];
        // A plain thread is not the main looper's thread, and the test expects
        // clearAchievementCache called there to throw IllegalStateException.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SocialGamingManager.clearAchievementCache(GP);
                } catch (IllegalStateException e) {
                    thrown[0] = e;
                }
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown[0] instanceof IllegalStateException);
        // An unregistered identifier only logs a warning in SocialGamingManager, so no event
        // follows.
        SocialGamingManager.requestAchievements("Unknown");
        idle();
        assertEvents();
    }
}
