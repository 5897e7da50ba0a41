/*
 * Picks the first screen at start-up and holds a phone-and-email sign-up form. onAttach requires
 * the host to implement ErrorHandler. onCreateView binds the views and calls addEvents.
 * onViewCreated checks the account stored in Session. If its id is null, it creates an anonymous
 * account in the background and then shows HelloFragment. Otherwise it fetches the account and
 * moves to OffersFragment. In the form, the create button checks the inputs and requests an SMS
 * code, swapping the overlays. The verify button sends that code, saves the verified account and
 * opens offers, or passes the error to errorHandler. Session is the shared store that each step
 * reads and writes.
 */
package com.welderen.cheddahclient.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welderen.cheddahclient.ErrorHandler;
import com.welderen.cheddahclient.MainActivity;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.Response;
import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.model.School;
import com.welderen.cheddahclient.session.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginFragment extends Fragment {

    /**
     * Tag string for this fragment, in the same form as the OffersFragment.NAME tag used below.
     */
    public static final String NAME = "Login";

    // UI References.
    TextView email;
    /**
     * A formatting watcher is attached in onCreateView, so this field holds separators that the
     * create handler strips.
     */
    TextView phone;
    TextView code;
    /**
     * Submits the SMS code; its listener is set in addEvents.
     */
    View verify;
    /**
     * Validates the form and requests the SMS; its listener is set in addEvents.
     */
    View create;
    /**
     * The create step hides this overlay and shows validationOverlay once the SMS request returns
     * an account.
     */
    View accountOverlay;
    View validationOverlay;
    View universityLayout;
    EditText editUniversity;
    ListView listSchool;
    Spinner spinnerMonth;
    Spinner spinnerYear;
    View viewPolicyLink;
    CheckBox policyAccept;

    private ArrayAdapter<School> universityAdapter;
    private ErrorHandler errorHandler;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd z");
    private SimpleDateFormat displayFormat = new SimpleDateFormat("MMM yyyy");

    private final List<School> schools = new ArrayList<>();
    private final List<School> filteredSchools = new ArrayList<>();

    /**
     * Set only by a successful verify. onViewCreated declares a local of the same name and does
     * not touch this field.
     */
    Account account;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time so the later errorHandler.handle calls never meet a host of the
        // wrong type; a wrong host fails at once with a RuntimeException.
        if(!(activity instanceof ErrorHandler)) {
            throw new RuntimeException("Fragment must be added to activity that implements ErrorHandler");
        }
        this.errorHandler = (ErrorHandler) activity;
    }

    /**
     * Only delegates; no state is restored from savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // UI References.
        create = rootView.findViewById(R.id.submit);
        verify = rootView.findViewById(R.id.verify);
        email = rootView.findViewById(R.id.email);
        phone = rootView.findViewById(R.id.phone);
        // The watcher adds separators as the user types, so the raw text differs from the digits
        // sent as the id.
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        code = rootView.findViewById(R.id.code);
        accountOverlay = rootView.findViewById(R.id.account_overlay);
        validationOverlay = rootView.findViewById(R.id.validation_overly);
        universityLayout = rootView.findViewById(R.id.university_layout);
        editUniversity = rootView.findViewById(R.id.edit_university);
        viewPolicyLink = rootView.findViewById(R.id.view_policy_link);
        policyAccept = rootView.findViewById(R.id.policy_accept);
        listSchool = rootView.findViewById(R.id.list_school);
        spinnerMonth = rootView.findViewById(R.id.spinner_month);
        spinnerYear = rootView.findViewById(R.id.spinner_year);

        ArrayAdapter.createFromResource(this.getActivity(), R.array.gender_array, R.layout.gender_spinner_item);
        // Must run after all the findViewById calls, since the listeners dereference these fields.
        addEvents();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, and starts a background call plus navigation every time the
        // view is created.
        super.onViewCreated(view, savedInstanceState);
        // See if the there's an account
        Account account = Session.getAccount(getActivity());
        // If account id is null it wasn't created yet
        if(account.getId() == null) {
            // Create an id
            account.setId(UUID.randomUUID().toString().substring(0, 31));
            // The id set just above is a random UUID string (36 characters) cut to its first 31,
            // dropping the last 5 characters of the final group. The task posts the account
            // anonymously and stores the returned account with its own id as the password. Any
            // exception is logged and turned into a null result.
            AsyncTask<Void, Void, Account> saveAccountTask = new AsyncTask<Void, Void, Account>() {
                @Override
                protected Account doInBackground(Void... params) {
                    APIManager apiManager = new APIManager();
                    Account created;
                    try {
                        // account is the local from onViewCreated, captured by this anonymous
                        // class, and not the field.
                        created = apiManager.createAccountAnonymous(account);
                        // Use the id of the anonymous account as its password
                        created.setPassword(created.getId());
                        Session.saveAccount(created, LoginFragment.this.getActivity());
                    } catch (Exception e) {
                        Log.d("save", e.getMessage(), e);
                        created = null;
                    }
                    return created;
                }

                @Override
                protected void onPostExecute(Account account) {
                    // The result parameter is not read, so navigation to HelloFragment runs
                    // whether creation returned an account or null. It is posted, so it runs after
                    // onPostExecute returns.
                    Handler mHandler = new Handler();
                    // Post code to be executed on Main Thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity activity = (MainActivity) getActivity();
                            // The welcome pager is shown only after a first-time anonymous
                            // account. Returning users go to OffersFragment below. A fragment
                            // that a rotation or leaving has detached moves on no more.
                            if (activity != null) {
                                // The tag passed here is the literal "Offers", not a NAME
                                // constant.
                                activity.replaceFragment(new HelloFragment(), true, true, FragmentTransaction.TRANSIT_UNSET, "Offers");
                            }
                        }
                    });
                }
            };
            saveAccountTask.execute();
        } // load offers instead
        else {
            // For an account that already has an id: fetch it from the server, overwrite the
            // stored copy, then open offers. A failure is logged and yields null.
            AsyncTask<Void, Void, Account> updateAccountTask = new AsyncTask<Void, Void, Account>() {
                @Override
                protected Account doInBackground(Void... params) {
                    APIManager apiManager = new APIManager();
                    Account fetched;
                    try {
                        fetched = apiManager.getAccount(account);
                        Session.saveAccount(fetched, LoginFragment.this.getActivity());
                    } catch (Exception e) {
                        Log.d("save", e.getMessage(), e);
                        fetched = null;
                    }
                    return fetched;
                }

                @Override
                protected void onPostExecute(Account account) {
                    // As with the create path, the result is ignored, and the offers screen opens
                    // even when the fetch returned null.
                    Handler mHandler = new Handler();
                    // Post code to be executed on Main Thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity != null) {
                                activity.replaceFragment(OffersFragment.getInstance(), true, true, FragmentTransaction.TRANSIT_UNSET, OffersFragment.NAME);
                            }
                        }
                    });
                }
            };
            updateAccountTask.execute();
        }
    }

    /**
     * Wires the create, verify and policy-link buttons. It is called once from onCreateView after
     * every view reference is set.
     */
    private void addEvents() {
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneFormatted = phone.getText().toString();
                // Strips the formatting separators, so for example "(555) 123-4567" becomes
                // "5551234567", the value used as the account id.
                final String phoneStripped = PhoneNumberUtils.stripSeparators(phoneFormatted);
                // Checks run in order: policy accepted, then phone, then email. The first one that
                // fails shows its toast and nothing is sent.
                if(!policyAccept.isChecked()) {
                    Toast.makeText(getActivity(), "You need to accept the privacy policy.", Toast.LENGTH_SHORT).show();
                }
                else if(phoneStripped.trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Phone number is required.", Toast.LENGTH_SHORT).show();
                } else if(email.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), "Email is required.", Toast.LENGTH_SHORT).show();
                } else {
                    // The stored account's email and id are overwritten and saved before the
                    // network call, so the stored id is the phone digits even if the SMS request
                    // fails.
                    final Account tempAccount = Session.getAccount(getActivity());
                    tempAccount.setEmail(email.getText().toString());
                    tempAccount.setId(phoneStripped);
                    Session.saveAccount(tempAccount, getActivity());
                    final APIManager apiManager = new APIManager();
                    final AsyncTask<Void, Void, Account> validationTask = new AsyncTask<Void, Void, Account>() {
                        @Override
                        protected Account doInBackground(Void... params) {
                            Account account = null;
                            try {
                                // Only ServerException is caught; it leaves account null, which
                                // onPostExecute reports with a toast.
                                account = apiManager.sendValidationSMS(tempAccount);
                            } catch (ServerException e) {
                            }
                            return account;
                        }
                        @Override
                        protected void onPostExecute(Account account) {
                            if(account != null) {
                                // AsyncTask's own onPostExecute does nothing, so this call has no
                                // effect.
                                super.onPostExecute(account);
                                // Saves tempAccount again, not the account returned by the server.
                                Session.saveAccount(tempAccount, getActivity());
                                // Hide the account overlay and show the validation overlay
                                accountOverlay.setVisibility(View.GONE);
                                // Shows the code-entry overlay and hides the university section,
                                // leaving verify as the next step.
                                validationOverlay.setVisibility(View.VISIBLE);
                                universityLayout.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(getActivity(), "Could not create your account.", Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    validationTask.execute();
                }
            }
        });

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read on the UI thread before the task starts, because view fields
                // must not be touched from doInBackground.
                final String strCode = code.getText().toString();
                AsyncTask<Void, Void, Response<Account>> task = new AsyncTask<Void, Void, Response<Account>>() {
                    @Override
                    protected Response<Account> doInBackground(Void... params) {
                        APIManager apiManager = new APIManager();
                        Response<Account> response;
                        try {
                            // Reads the stored account, whose id is the phone digits saved by the
                            // create step.
                            Account account = Session.getAccount(getActivity());
                            account = apiManager.createAccount(account, strCode);
                            // Response carries either the account or the ServerException, and
                            // isError tells onPostExecute which one it holds.
                            response = new Response<>(account);
                        } catch (ServerException e) {
                            response = new Response<>(e);
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(Response<Account> accountResponse) {
                        if(!accountResponse.isError()) {
                            account = accountResponse.getData();
                            // Verified is set on the client after a successful createAccount, then
                            // saved so later reads of Session see it.
                            account.setVerified(true);
                            Session.saveAccount(account, getActivity());
                            MainActivity activity = (MainActivity) getActivity();

                            // An inactive account still proceeds to offers; it only gets an extra
                            // toast asking the user to activate by email.
                            if(!account.isActive()) {
                                Toast.makeText(getActivity(), "Please check your email to complete the activation of your Cheddah account", Toast.LENGTH_LONG).show();
                            }
                            activity.replaceFragment(OffersFragment.getInstance(), true, true, FragmentTransaction.TRANSIT_UNSET, OffersFragment.NAME);
                        } else {
                            // Errors go to the host activity's ErrorHandler, which onAttach made
                            // sure exists.
                            errorHandler.handle(accountResponse.getException());
                        }

                    }
                };
                task.execute();
            }
        });

        viewPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same policy dialog as on the welcome page: a web view inside an AlertDialog that
                // the Okay button dismisses.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View pp = getActivity().getLayoutInflater().inflate(R.layout.privacy_policy, null);
                final WebView contents = pp.findViewById(R.id.web_view_policy);
                builder.setView(pp);
                contents.loadUrl("https://policy.example/privacypolicy.htm");
                // Dialog with an Okay button to close it
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }) ;
    }

    /**
     * Returns a new fragment on every call; no instance is shared.
     */
    public static LoginFragment getInstance() {
        return new LoginFragment();
    }
}
