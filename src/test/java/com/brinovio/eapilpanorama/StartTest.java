/*
 * Launches the app through the manifest's launcher with AppDriver, then checks three things: the
 * running application is EPApplication, getInstance returns that same object, and the first screen
 * is EPMainActivity showing "Log in".
 */
package com.brinovio.eapilpanorama;

import android.app.Activity;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.ui.EPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherFromManifestShowsMainScreenAfterApplicationStart() {
        AppDriver driver = new AppDriver();
        Activity main = driver.launch();
        assertTrue(AppDriver.app() instanceof EPApplication);
        // assertSame checks identity, so getInstance must return the application object that
        // Robolectric created.
        assertSame(AppDriver.app(), EPApplication.getInstance());
        assertEquals(EPMainActivity.class, main.getClass());
        assertTrue(driver.texts().contains("Log in"));
    }
}
