/*
 * Stand-in for Google Play Games' achievements (game server, not rebuilt here): the achievements a
 * test defines, and the unlocks and steps reported, kept in memory.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public interface LoadAchievementsResult {
        List<Achievement> getAchievements();
    }

    /** The game's achievements, as the server would list them. */
    public final List<Achievement> defined = new ArrayList<Achievement>();
    public final Set<String> unlocked = new HashSet<String>();
    public final Map<String, Integer> steps = new HashMap<String, Integer>();

    /** Answers the achievements on the main looper. */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        // The client and forceReload are ignored, and the result is a copy of defined taken at
        // this call, not data loaded from a server.
        final List<Achievement> achievements = new ArrayList<Achievement>(defined);
        return new PendingResult<LoadAchievementsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<LoadAchievementsResult> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // This result has no status, unlike Play Games, whose load results report
                        // one.
                        callback.onResult(new LoadAchievementsResult() {
                            @Override
                            public List<Achievement> getAchievements() {
                                return achievements;
                            }
                        });
                    }
                });
            }
        };
    }

    public void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }

    /** Progress is never lowered. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        Integer current = steps.get(id);
        if (current == null || numSteps > current) {
            steps.put(id, numSteps);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }
}
