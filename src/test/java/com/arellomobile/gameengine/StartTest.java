/*
 * Launches the game from its launcher intent and checks what reaches the engine at startup: the
 * registered service codes in order, the activity's native create call right after them, and two
 * folders made under the app's files directory.
 */
package com.arellomobile.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.arellomobile.dragon.DragonApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTest {
    @Test
    public void launcherStartsTheEngineWithEveryServiceRegistered() {
        launch();

        assertTrue(activity.getApplication() instanceof DragonApplication);
        List<Object> codes = new ArrayList<Object>();
        for (List<Object> call : calls("AndroidService.nativeRegister")) {
            codes.add(call.get(0));
        }
        // Eighteen codes in this order: 0 to 8, then 100 to 108.
        assertEquals(Arrays.<Object>asList(0, 1, 2, 3, 4, 5, 6, 7, 8,
                100, 101, 102, 103, 104, 105, 106, 107, 108), codes);
        List<Object> names = callNames();
        // Index 18, the number of registrations, holds only if the registrations are the first
        // calls, so nativeOnCreate must come right after the last of them.
        assertEquals("GameActivity.nativeOnCreate", names.get(codes.size()));
        assertTrue(new File(activity.getFilesDir(), "fb").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "profiles").isDirectory());
    }
}
