/*
 * Checks that the manifest Robolectric loads names PreferencesBackupAgent as the application's
 * backup agent, by comparing backupAgentName with the class name.
 */
package com.welderen.cheddahclient.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesBackupAgentTest {

    @Test
    public void theAgentIsTheAppsBackupAgent() {
        assertEquals(PreferencesBackupAgent.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
    }
}
