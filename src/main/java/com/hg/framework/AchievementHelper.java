/*
 * Keeps a local mirror of the achievements listed in the backend properties, loads their state
 * from Google Play Games and submits progress and unlocks to it. The constructor builds one
 * SocialGamingAchievement per configured index, held both in an ordered list and in a map keyed by
 * local id. requestAchievements and setAchievementProgress start at most one asynchronous load
 * while the cache is unloaded and park their work in the pending flag and queue. The load callback
 * copies remote state into the cached objects, marks the cache loaded, replays the queued progress
 * calls and then answers a parked request. Outcomes are reported through SocialGamingManager
 * events tagged with the backend's module identifier.
 */
package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingAchievement.AchievementType;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AchievementHelper {

    /**
     * Supplies the API client, the module identifier used in events and logs, and the UI thread
     * check.
     */
    private SocialGamingBackendGooglePlay mBackend;
    
    private boolean mEnableDebugLogs = false;
    
    /**
     * Set to true only by a load that returns STATUS_OK, and reset by clearAchievementCache.
     */
    private boolean mAchievementCacheLoaded = false;
    /**
     * Stops overlapping loads: a second caller sees this flag and only queues its work.
     */
    private boolean mAchievementCacheRequested = false;
    /**
     * One entry per configured achievement, in property index order; these are the same objects
     * stored in mAchievementMappings.
     */
    private ArrayList<SocialGamingAchievement> mAchievementCache = null;
    
    /**
     * Replayed in insertion order once the cache loads, so later progress for the same achievement
     * is applied after earlier progress.
     */
    private ArrayList<CachedAchievmentCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievmentCall>();
    /**
     * A flag, not a counter, so any number of requests made before the load yields a single
     * achievements-received event.
     */
    private boolean mHasPendingRequestAchievementCall = false;
    
    /**
     * Keyed by local id; a repeated local id replaces the earlier map entry, while both objects
     * stay in the cache list.
     */
    private HashMap<String, SocialGamingAchievement> mAchievementMappings = new HashMap<String, SocialGamingAchievement>();

    public AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendProperties, boolean logEnabled) {
        mBackend = backend;
        mEnableDebugLogs = logEnabled;
        
        StringBuffer s = null;
        
        if (mEnableDebugLogs) {
            s = new StringBuffer();
            s.append("SocialGamingBackendGooglePlay(")
                    .append(mBackend.getModuleIdentifier())
                    .append("): Achievement Data:");
        }
        
        
        mAchievementCache = new ArrayList<SocialGamingAchievement>();
        
        // Reads consecutive indices from 0 and stops at the first index without a gameId. With
        // entries 0, 1 and 3, only 0 and 1 are loaded.
        int i = 0;
        while (true) {
            String localAchievementId = FrameworkWrapper.getStringProperty("googleplay.achievement." + i + ".gameId", backendProperties, null);
            if (localAchievementId == null) {
                break;
            }
            
            // When no storeId is given, the local id is also used as the Google Play id.
            String googleAchievementId = FrameworkWrapper.getStringProperty("googleplay.achievement." + i + ".storeId", backendProperties, localAchievementId);
            String localAchievementType = FrameworkWrapper.getStringProperty("googleplay.achievement." + i + ".type", backendProperties, null);
            // Any type other than "default" or "incremental", including a missing one, leaves the
            // type null, and setAchievementProgress later reports such an achievement as failed.
            AchievementType achievementType = null;
            if ("default".equals(localAchievementType)) {
                achievementType = AchievementType.DEFAULT;
            } else if ("incremental".equals(localAchievementType)) {
                achievementType = AchievementType.INCREMENTAL;
            }
            // Defaults to 1 when the property is absent.
            int steps = FrameworkWrapper.getIntegerProperty("googleplay.achievement." + i + ".steps", backendProperties, 1);
            
            SocialGamingAchievement achievement = new SocialGamingAchievement(localAchievementId, googleAchievementId, achievementType, steps);
            mAchievementCache.add(achievement);
            mAchievementMappings.put(localAchievementId, achievement);
            
            if (mEnableDebugLogs) {
                s.append("\n    Local Identifier:").append(localAchievementId);
                s.append("\n    Remote Identifier:").append(googleAchievementId);
                s.append("\n    Type:").append(achievementType);
                s.append("\n    Steps:").append(steps);
            }
            
            i++;
        }
        
        if (mEnableDebugLogs) {
            FrameworkWrapper.logDebug(s.toString());
        }
    }

    /**
     * Returns the achievement object that corresponds to the 
     * provided (local) identifier. 
     * 
     * @param localIdentifier the local identifier to look up
     * @return
     *         the achievement object with this (local) identifier, 
     *         null otherwise.
     */
    private SocialGamingAchievement getAchievementFromLocalId(String localIdentifier) {
        return mAchievementMappings.get(localIdentifier);
    }
    
    /**
     * Returns the achievement object that corresponds to the 
     * provided (remote) identifer. 
     * 
     * @param remoteIdentifier the remote identifier to look up
     * @return
     *         the achievement object with this (remote) identifer, 
     *         null otherwise.
     */
    private SocialGamingAchievement getAchievementFromRemoteId(String remoteIdentifier) {
        // Linear search in configuration order, so the first achievement whose remote id matches
        // wins.
        int amount = mAchievementCache.size();

        for (int i = 0; i < amount; i++) {
            SocialGamingAchievement achievement = mAchievementCache.get(i);
            if (achievement.remoteIdentifier.equals(remoteIdentifier)) {
                return achievement;
            }
        }
        
        return null;
    }
    
    /**
     * The flag is set before the asynchronous call so that calls made while the load is in flight
     * queue their work instead of starting another load. The true argument asks for a forced
     * reload.
     */
    private void requestAchievementCache() {
        mAchievementCacheRequested = true;
        
        Games.Achievements.load(mBackend.getApiClient(), true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                StringBuffer s = null;

                int statusCode;
                AchievementBuffer buffer;

                if (mEnableDebugLogs) {
                    s = new StringBuffer();
                    s.append("SocialGamingBackendGooglePlay(")
                            .append(mBackend.getModuleIdentifier())
                            .append("): onAchievementsLoaded()\n");

                    s.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
                    s.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                }

                statusCode = result.getStatus().getStatusCode();
                buffer = result.getAchievements();
                
                //the cache was disposed during the request, so we break here 
                if (mAchievementCache == null) {
                    FrameworkWrapper.logInfo("Disposed");
                    buffer.release();
                    return;
                }
                
                // On any other status the requested flag is reset, so the next request or progress
                // call starts a new load. Queued calls are kept for it.
                if (statusCode == GamesStatusCodes.STATUS_OK) {
                    
                    int amount = buffer.getCount();

                    if (mEnableDebugLogs) {
                        s.append("\n    AchievementCount: ").append(amount);
                    }
                    
                    for (int i = 0; i < amount; i++) {
                        Achievement achievement = buffer.get(i);
                        // Remote achievements with no configured match are logged and skipped.
                        // Configured achievements missing from the result keep the values they
                        // already held.
                        SocialGamingAchievement cachedAchievement = getAchievementFromRemoteId(achievement.getAchievementId());
                        
                        if (cachedAchievement == null) {
                            FrameworkWrapper.logWarning("No achievement matches the remote id: " + achievement.getAchievementId());
                            continue;
                        }
                        
                        cachedAchievement.isUnlocked = (achievement.getState() == Achievement.STATE_UNLOCKED);
                        
                        switch (achievement.getType()) {
                        case Achievement.TYPE_INCREMENTAL:
                            // When the local and remote step totals differ, local progress is
                            // scaled down with integer division. For example, a local total of 10,
                            // a remote total of 50 and 23 remote steps give 10 * 23 / 50 = 4.
                            if (achievement.getTotalSteps() != cachedAchievement.totalProgress) {
                                cachedAchievement.remoteTotalProgress = achievement.getTotalSteps();
                                cachedAchievement.remoteProgress = achievement.getCurrentSteps();
                                cachedAchievement.currentProgress = cachedAchievement.totalProgress * achievement.getCurrentSteps() / achievement.getTotalSteps();
                            } else {
                                // With equal totals, local and remote progress are the same
                                // number.
                                cachedAchievement.remoteTotalProgress = cachedAchievement.totalProgress;
                                cachedAchievement.remoteProgress = achievement.getCurrentSteps();
                                cachedAchievement.currentProgress = achievement.getCurrentSteps();
                            }
                            
                            if (cachedAchievement.achievementType != AchievementType.INCREMENTAL) {
                                FrameworkWrapper.logWarning("Achievement " + cachedAchievement.localIdentifier + " has wrong type: " + cachedAchievement.achievementType + " Expected: " + AchievementType.INCREMENTAL);
                            }
                            
                            if (mEnableDebugLogs) {
                                s.append("\n    Incremental Achievement: ").append(achievement.getName());
                                s.append("\n      Achievement Identifier: ").append(achievement.getAchievementId());
                                s.append("\n      Progress: ").append(achievement.getCurrentSteps()).append("/").append(achievement.getTotalSteps());
                                s.append("\n      Status: ").append(achievement.getState());
                            }
                            break;
                            
                        case Achievement.TYPE_STANDARD:
                        default:
                            if (cachedAchievement.achievementType != AchievementType.DEFAULT) {
                                FrameworkWrapper.logWarning("Achievement " + cachedAchievement.localIdentifier + " has wrong type: " + cachedAchievement.achievementType + " Expected: " + AchievementType.DEFAULT);
                            }
                            
                            // Standard achievements have only two states, so progress becomes 1
                            // when unlocked and 0 otherwise.
                            cachedAchievement.currentProgress = (cachedAchievement.isUnlocked) ? 1 : 0;
                            
                            if (mEnableDebugLogs) {
                                s.append("\n    Standard Achievement: ").append(achievement.getName());
                                s.append("\n      Achievement Identifier: ").append(achievement.getAchievementId());
                                s.append("\n      Status: ").append(achievement.getState());
                            }
                            break;
                        }
                    }
                    
                    // Must be set before the replay below. The replayed setAchievementProgress
                    // calls then take the loaded branch instead of queuing themselves again in the
                    // list being iterated.
                    mAchievementCacheLoaded = true;
                    
                    //run all pending setAchievementProgress calls
                    for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); i++) {
                        mPendingSetAchievementProgressCalls.get(i).execute();
                    }
                    
                    // Cleared only after the loop. The replayed calls add nothing, because the
                    // cache now counts as loaded.
                    mPendingSetAchievementProgressCalls.clear();
                    
                    // With the cache loaded, this call fires the achievements-received event
                    // directly.
                    if (mHasPendingRequestAchievementCall) {
                        requestAchievements();
                    }
                    
                    mHasPendingRequestAchievementCall = false;
                } else {
                    mAchievementCacheRequested = false;
                }
                
                if (mEnableDebugLogs) {
                    FrameworkWrapper.logDebug(s.toString());
                }
                
                // The buffer is released after every path except the early return above, which
                // releases it itself.
                buffer.release();
            }
        });
    }

    /**
     * Clears the cached achievement data and marks it as dirty, 
     * thus triggering a reload on the next {@link #requestAchievements()} call.
     */
    public void clearAchievementCache() {
        // Only this method checks the calling thread.
        mBackend.assertUIThread();
        
        mAchievementCacheLoaded = false;
        mAchievementCacheRequested = false;
        
        // Entries are cleared in place, not removed, so the map still points at the same objects
        // and the configured list stays intact.
        int amount = mAchievementCache.size();
        
        for (int i = 0; i < amount; i++) {
            mAchievementCache.get(i).clear();
        }
        
        // Queued work is discarded, so none of it is replayed by the next load.
        mHasPendingRequestAchievementCall = false;
        mPendingSetAchievementProgressCalls.clear();
    }

    /**
     * Requests the current progress for all achievements.
     * <p>
     * If the achievement cache is not loaded yet, it is loaded from
     * Google Play first and the result is reported afterwards.
     */
    public void requestAchievements() {
        // Before the load completes, the request is remembered and answered from the load
        // callback.
        if (!mAchievementCacheLoaded) {
            mHasPendingRequestAchievementCall = true;
            if (!mAchievementCacheRequested) {
                requestAchievementCache();
            }
        } else {
            // Passes the live cache list, not a copy.
            SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
        }
    }

    /**
     * Updates the user's progress in the given achievement.
     * <p>
     * If the achievement cache is not loaded yet, the call is queued
     * and executed once the cache has been loaded. The achievement is
     * unlocked once the progress reaches its total progress.
     * 
     * @param achievementId the local identifier of the achievement
     * @param numSteps the current progress of the achievement
     */
    public void setAchievementProgress(String achievementId, int numSteps) {
        // Arguments are captured as given. The load is started only if none is already in flight.
        if (!mAchievementCacheLoaded) {
            mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, numSteps));
            if (!mAchievementCacheRequested) {
                requestAchievementCache();
            }
        } else {
            SocialGamingAchievement achievement = getAchievementFromLocalId(achievementId);
            
            // An id with no configuration gets a failure event and nothing is sent to Google Play.
            if (achievement == null) {
                FrameworkWrapper.logWarning("Cannot find achievement with id: " + achievementId);
                SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), achievementId);
                return;
            }
            
            // Already unlocked achievements only get a submitted event, with no call to Google
            // Play.
            if (!achievement.isUnlocked) {
                // An achievement configured without a known type cannot be submitted.
                if (achievement.achievementType == null) {
                    SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), achievementId);
                    return;
                }
                switch (achievement.achievementType) {
                    case INCREMENTAL: {
                        // Converts local steps to the remote scale using float math, truncated by
                        // the cast. With 5 local steps, a local total of 10 and a remote total of
                        // 50, the result is 5 / 10 * 50 = 25.
                        int numInterpolatedSteps = numSteps;
                        if (achievement.remoteTotalProgress != achievement.totalProgress) {
                            numInterpolatedSteps = (int) ((float) numSteps / achievement.totalProgress  * achievement.remoteTotalProgress); 
                        }
                        
                        // Fired before the comparison below, so it is reported even when no call
                        // to Google Play follows.
                        SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
                        
                        FrameworkWrapper.logDebug("" + numInterpolatedSteps);
                        //only submit when the interpolated steps exceed the remote progress
                        if (numInterpolatedSteps > achievement.remoteProgress) {
                            if (mEnableDebugLogs) {
                                StringBuffer s = new StringBuffer();
                                s.append("SocialGamingBackendGooglePlay(")
                                        .append(mBackend.getModuleIdentifier())
                                        .append("): Games.Achievements.increment()\n");
                                
                                s.append("    AchievementID: ").append(achievementId).append("\n");
                                s.append("    Google AchievementID: ").append(achievement.remoteIdentifier).append("\n");
                                s.append("    NumSteps: ").append(numSteps).append("\n");
                                s.append("    NumInterpolatedSteps: ").append(numInterpolatedSteps).append("\n");
                                s.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                
                                FrameworkWrapper.logDebug(s.toString());
                            }
                            
                            // setSteps sends an absolute step count rather than an increment. The
                            // local field keeps the unscaled value and the remote field keeps the
                            // scaled one, matching how the load callback fills them.
                            Games.Achievements.setSteps(mBackend.getApiClient(), achievement.remoteIdentifier, numInterpolatedSteps);
                            achievement.currentProgress = numSteps;
                            achievement.remoteProgress = numInterpolatedSteps;
                            
                            //the completed achievement is now submitted and you can fire the success listener
                            if (numSteps >= achievement.totalProgress) {
                                achievement.isUnlocked = true;
                                SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
                            }
                        }
                        break;
                    }
                    case DEFAULT:
                        // The submitted event fires for every value, but only a value at or above
                        // the total unlocks. Lower values send nothing to Google Play.
                        SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
                        
                        if (numSteps >= achievement.totalProgress) {
                            if (mEnableDebugLogs) {
                                StringBuffer s = new StringBuffer();
                                s.append("SocialGamingBackendGooglePlay(")
                                        .append(mBackend.getModuleIdentifier())
                                        .append("): Games.Achievements.unlock()\n");
                                
                                s.append("    AchievementID: ").append(achievementId).append("\n");
                                s.append("    Google AchievementID: ").append(achievement.remoteIdentifier).append("\n");
                                s.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                
                                FrameworkWrapper.logDebug(s.toString());
                            }
                            
                            // Marked unlocked before the request is sent, without waiting for its
                            // result, so later calls go straight to the already-unlocked branch.
                            achievement.isUnlocked = true;
                            
                            Games.Achievements.unlock(mBackend.getApiClient(), achievement.remoteIdentifier);
                            SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
            }
        }
    }

    /**
     * Shows an overview of all the current achievements
     * by starting the Google Play achievements activity.
     */
    public void showAchievements() {
        Intent intent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());
        // The request code comes from the wrapper, and this class does not handle the activity
        // result.
        int resultCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
        FrameworkWrapper.getActivity().startActivityForResult(intent, resultCode);
    }

    /**
     * 
     * Unlocks the given achievement.
     * <p>
     * This is equivalent to calling setAchievementProgress with numSteps = 1.
     * 
     * @param achievementId the identifier of the achievement
     * 
     * @see #setAchievementProgress(String, int)
     */
    public void unlockAchievement(String achievementId) {
        // Unlocks only when the achievement's total progress is at most 1. For an incremental
        // achievement with a larger total, this just sets progress to 1.
        this.setAchievementProgress(achievementId, 1);
    }

    /**
     * Class that stores calls to setAchievementProgress.
     * This is used to delay setAchievementProgress calls 
     * until the local achievement data cache has been loaded,
     * so that it holds up to date information before making 
     * a call to set achievement progress.
     */
    private class CachedAchievmentCall {
        /**
         * Id and step count are captured when the call is queued, so a replay uses the values of
         * the original call.
         */
        private final String mAchievementId;
        private final int mSteps;
        
        public CachedAchievmentCall(String achievementId, int steps) {
            this.mAchievementId = achievementId;
            this.mSteps = steps;
        }
        
        /**
         * Runs on the enclosing helper. It is invoked only from the load callback, after the cache
         * is marked loaded.
         */
        public void execute() {
            setAchievementProgress(mAchievementId, mSteps);
        }
    }
}
