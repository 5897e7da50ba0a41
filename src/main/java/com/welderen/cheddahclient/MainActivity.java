/*
 * Hosts every screen in one container, swapping fragments through replaceFragment, and acts as the
 * ErrorHandler that shows server failures as toasts. A swap asked for while the fragment manager's
 * state is saved is kept in pendingReplace and replayed by onResumeFragments, so navigation
 * started from a background callback is not lost. getCreditsReady runs the credits request on an
 * AsyncTask and passes either the list to a CreditsCallback or the exception to handle, both on
 * the main thread. setCount and EarnedOffersFragment both go through getCreditsReady.
 */
package com.welderen.cheddahclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.fragment.LoginFragment;
import com.welderen.cheddahclient.model.Credit;
import com.welderen.cheddahclient.session.Session;

import java.util.List;

/**
 * The launcher activity: one container in which the fragments replace each other, starting with
 * LoginFragment.
 */
public class MainActivity extends FragmentActivity implements ErrorHandler {

    /**
     * A swap asked for after the activity has saved its state, as when the user has left the app
     * while a request ran; it is made when the activity resumes.
     */
    private Runnable pendingReplace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // and back stack itself, and adding LoginFragment again would stack a second one over it.
        if (savedInstanceState == null) {
            replaceFragment(LoginFragment.getInstance(), false, false, FragmentTransaction.TRANSIT_UNSET, LoginFragment.NAME);
        }
    }

    /**
     * Shows the fragment in the container, after clearing the back stack where a flow ends.
     * The name is the step's back stack name and the title; transition is a
     * FragmentTransaction.TRANSIT_* value, TRANSIT_UNSET for none. Reordering lets the
     * clearing and the new step run as one, so that no fragment of the cleared steps comes back
     * in between.
     */
    public void replaceFragment(final Fragment fragment, final boolean addToBackStack, final boolean clearBackStack, final int transition, final String name) {
        FragmentManager manager = getSupportFragmentManager();
        // A commit after state is saved throws, so the call's arguments are captured to be
        // replayed unchanged. Only the latest postponed swap is kept: a second one overwrites the
        // first.
        if (manager.isStateSaved()) {
            pendingReplace = new Runnable() {
                @Override
                public void run() {
                    replaceFragment(fragment, addToBackStack, clearBackStack, transition, name);
                }
            };
            return;
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, not just the top one.
        if (clearBackStack) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = manager.beginTransaction().setReorderingAllowed(true);
        transaction.setTransition(transition);
        transaction.replace(R.id.container, fragment, name);
        if (addToBackStack) {
            transaction.addToBackStack(name);
        }
        transaction.commit();
        // The step's name doubles as the activity title and is set at once, although the commit
        // itself runs later.
        setTitle(name);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The field is cleared before running, so if replaceFragment postpones again, the Runnable
        // it stores is not wiped out afterward.
        if (pendingReplace != null) {
            Runnable replace = pendingReplace;
            pendingReplace = null;
            replace.run();
        }
    }

    @Override
    public void handle(ServerException exception) {
        Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void setCount(final TextView count) {
        getCreditsReady(new CreditsCallback() {
            @Override
            public void retrieved(List<Credit> credits) {
                // The view shows the number of ready credits, e.g. a list of three gives "3". On a
                // server error handle shows a toast and this view keeps its old text.
                count.setText(String.valueOf(credits.size()));
            }
        });
    }

    /**
     * Called only on success, on the main thread, with the list that creditsReady built.
     */
    public interface CreditsCallback {
        public void retrieved(List<Credit> credits);
    }

    /**
     * Fetches the account's ready credits off the main thread; a server error is shown instead.
     */
    public void getCreditsReady(final CreditsCallback callback) {
        new AsyncTask<Void, Void, Response<List<Credit>>>() {
            @Override
            protected Response<List<Credit>> doInBackground(Void... params) {
                try {
                    // Runs on a worker thread, since Android forbids network calls on the main
                    // thread. A ServerException is wrapped in a Response rather than thrown, so
                    // that the main thread can decide what to show.
                    return new Response<>(new APIManager().creditsReady(Session.getAccount(MainActivity.this)));
                } catch (ServerException e) {
                    return new Response<>(e);
                }
            }

            @Override
            protected void onPostExecute(Response<List<Credit>> response) {
                // onPostExecute runs on the main thread, so both the toast and the callback may
                // touch views.
                if (response.isError()) {
                    handle(response.getException());
                } else {
                    callback.retrieved(response.getData());
                }
            }
        }.execute();
    }
}
