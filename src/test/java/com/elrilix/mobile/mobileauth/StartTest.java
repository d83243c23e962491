/*
 * Checks that a first launch through launch() creates the MobileAuthContext and that the list
 * screen shows the "Scan a code" tile text.
 */
package com.elrilix.mobile.mobileauth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest extends AppHost {

    /** J1: a fresh install starts, creates its context and shows the built-in tiles. */
    @Test
    public void launcherCreatesTheContextAndShowsTheTiles() {
        ApplicationsListActivity activity = launch();
        assertNotNull(MobileAuthContext.GetMobileAuthContext());
        assertTrue(screen(activity), screen(activity).contains("Scan a code"));
    }
}
