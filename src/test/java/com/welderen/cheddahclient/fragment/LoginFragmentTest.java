/*
 * Robolectric tests of the login screen's flow, checked against the server held in stub. The first
 * start creates an anonymous account and leads on to HelloFragment; the sign-up form checks its
 * fields in order and asks for an SMS code; a correct code opens OffersFragment. Most tests call
 * start, await the next fragment, then drive LoginFragment through its public views, with signUp
 * as the shared path to a submitted form. The server's accounts and codes maps are read directly
 * to check what the app sent.
 */
package com.welderen.cheddahclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.welderen.cheddahclient.AppTest;
import com.welderen.cheddahclient.MainActivity;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.session.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginFragmentTest extends AppTest {

    /** The first fragment, which stays in the activity, on the back stack, after it has led on. */
    private LoginFragment login() {
        // Looked up by its NAME tag, so it is found even while another fragment is on top;
        // findFragmentByTag gives null if no fragment has that tag.
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.NAME);
    }

    /** Fills in the sign-up form once the first start has led on to the welcome, and submits it. */
    private LoginFragment signUp() throws InterruptedException {
        start();
        await(HelloFragment.class);
        LoginFragment login = login();
        login.policyAccept.setChecked(true);
        // Typed with punctuation; the sign-up test expects the account id 5551234567, so only the
        // digits are kept.
        login.phone.setText("(555) 123-4567");
        login.email.setText("ann@mail.test");
        login.create.performClick();
        return login;
    }

    @Test
    public void firstStartCreatesAnAnonymousAccountThenShowsTheWelcome() throws Exception {
        start();
        assertTrue(login() != null);
        await(HelloFragment.class);
        Account account = Session.getAccount(activity);
        // POST /accounts/anonymous on the server stores the id as the password too, so equal
        // values show the account came from that call.
        assertEquals(account.getId(), account.getPassword());
        assertTrue(stub.accounts.containsKey(account.getId()));
    }

    @Test
    public void turningTheScreenWhileTheAccountIsCreatedStillLeadsOn() throws Exception {
        // recreated before the start's account request has come back
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().recreate();
        // After recreate, the controller holds a new activity instance, so activity is read again
        // before the wait checks which fragment it shows.
        activity = controller.get();
        waitFor(() -> !(current() instanceof LoginFragment));
    }

    @Test
    public void leavingTheAppWhileTheAccountIsCreatedLeadsOnOnReturn() throws Exception {
        // Stopped right after the first resume, so the account request begun at start is answered
        // while the app is in the background.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop();
        activity = controller.get();
        // The server has stored the anonymous account once this map is no longer empty.
        waitFor(() -> !stub.accounts.isEmpty());
        settle();
        // The same controller brings the stopped activity back, and HelloFragment must show even
        // though the answer came while it was stopped.
        controller.start().resume();
        await(HelloFragment.class);
    }

    @Test
    public void signUpChecksThePolicyThenThePhoneThenTheEmail() {
        start();
        LoginFragment login = login();
        // Each press below has one more field filled, so the toast names the first check still
        // failing: policy, then phone, then email.
        login.create.performClick();
        assertEquals("You need to accept the privacy policy.", ShadowToast.getTextOfLatestToast());
        login.policyAccept.setChecked(true);
        login.create.performClick();
        assertEquals("Phone number is required.", ShadowToast.getTextOfLatestToast());
        login.phone.setText("555 123 4567");
        login.create.performClick();
        assertEquals("Email is required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpSendsACodeAndVerifyingItOpensTheOffers() throws Exception {
        final LoginFragment login = signUp();
        // Read before verification: the password the session holds here is the anonymous one,
        // which must survive the sign-up.
        String anonymous = Session.getAccount(activity).getPassword();
        // The overlay appears once POST /sms has been answered, and by then the session id is the
        // phone's digits.
        waitFor(() -> login.validationOverlay.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.accountOverlay.getVisibility());
        assertEquals("5551234567", Session.getAccount(activity).getId());

        // The server keeps the last code it made for each phone in codes, so the test types the
        // code from there.
        login.code.setText(stub.codes.get("5551234567"));
        login.verify.performClick();
        await(OffersFragment.class);
        Account account = Session.getAccount(activity);
        assertTrue(account.isVerified());
        // POST /accounts stores the password the request was signed with, so an equal password
        // shows the app still signed with the anonymous one.
        assertEquals(anonymous, account.getPassword());
        assertEquals("ann@mail.test", stub.accounts.get("5551234567").getString("email"));
        assertEquals("Please check your email to complete the activation of your Cheddah account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCodeRequestSaysThatTheAccountCouldNotBeCreated() throws Exception {
        // Requests from here on go to localhost port 1, where they are expected to fail to
        // connect, so the code request made on submit gets no answer.
        APIManager.serverUrl = "http://localhost:1";
        signUp();
        waitFor(() -> "Could not create your account.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, login().validationOverlay.getVisibility());
    }

    @Test
    public void aWrongCodeGoesToTheActivitysErrorHandling() throws Exception {
        start();
        await(HelloFragment.class);
        // No SMS was asked for, so codes has no entry for this id and POST /accounts answers 400
        // with the message Wrong code, which the toast shows.
        login().code.setText("1");
        login().verify.performClick();
        waitFor(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof HelloFragment);
    }

    @Test
    public void thePolicyLinkShowsThePolicyPage() {
        start();
        login().viewPolicyLink.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) dialog.findViewById(R.id.web_view_policy);
        // Robolectric's WebView shadow records the last URL given to the view, which is how the
        // loaded policy page is checked.
        assertEquals("https://policy.example/privacypolicy.htm", shadowOf(page).getLastLoadedUrl());
    }
}
