/*
 * Robolectric starts each test with a fresh application, so Session.getAccount shows its defaults:
 * null id and email, password default, verified, not an administrator, and school id 0. A null
 * Context gives no Account at all.
 */
package com.welderen.cheddahclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welderen.cheddahclient.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void anEmptyStoreGivesTheDefaultsAndNoContextGivesNoAccount() {
        Account account = Session.getAccount(RuntimeEnvironment.getApplication());
        assertNull(account.getId());
        assertNull(account.getEmail());
        assertEquals("default", account.getPassword());
        assertTrue(account.isVerified());
        assertFalse(account.isAdministrator());
        assertEquals(0, account.getSchoolId());
        assertNull(Session.getAccount(null));
    }
}
