/*
 * Checks that request turns both a refused password and an unreachable address into
 * ServerException. The first call uses the stored account with a wrong password; the second points
 * serverUrl at a closed port and uses the stored account again.
 */
package com.welderen.cheddahclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderen.cheddahclient.AppTest;
import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.session.Session;

import org.junit.Test;

public class APIManagerTest extends AppTest {

    @Test
    public void anErrorAnswerAndAnUnreachableServerBecomeServerExceptions() throws Exception {
        signedUp("5551234567");
        Account account = Session.getAccount(context());
        // The stub answers this with an error status and the message "Wrong password".
        account.setPassword("guess");
        try {
            new APIManager().getOffer(account);
            fail();
        } catch (ServerException e) {
            assertEquals("Wrong password", e.getMessage());
        }
        // Nothing listens on port 1, so connecting fails with an IOException.
        APIManager.serverUrl = "http://localhost:1";
        try {
            // The account is read again from Session, with its right password, so only the address
            // causes the failure.
            new APIManager().getOffer(Session.getAccount(context()));
            fail();
        } catch (ServerException e) {
            assertTrue(e.getMessage().startsWith("Could not reach the server"));
        }
    }
}
