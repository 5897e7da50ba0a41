/*
 * Runs a multi-question survey for the restaurant id passed in the arguments, showing one question
 * at a time and submitting all answers at the end. onCreate fetches the question list in the
 * background, and the first question is rendered into questionLayout once it arrives. Each tap,
 * button press or keyboard Next appends a QuestionResponse built from currentQuestion and calls
 * advance. advance either renders the next question or, after the last one, sends every response
 * with the last known location and opens a barcode screen for the returned credit. Server failures
 * in either background call go to the host's ErrorHandler, and rendering relies on onCreateView
 * having stored the inflater and views.
 */
package com.welderen.cheddahclient.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welderen.cheddahclient.ErrorHandler;
import com.welderen.cheddahclient.MainActivity;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.Response;
import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.model.Credit;
import com.welderen.cheddahclient.model.QuestionResponse;
import com.welderen.cheddahclient.model.SurveyChoice;
import com.welderen.cheddahclient.model.SurveyQuestion;
import com.welderen.cheddahclient.session.Session;
import com.welderen.cheddahclient.util.Constant;
import com.welderen.cheddahclient.util.ImageUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SurveyFragment extends Fragment {

    public static final String NAME = "Block";
    private LinearLayout questionLayout;
    private LayoutInflater inflater;
    private TextView textCount;
    private TextView surveyHeader;
    /**
     * One-based position of the question on screen. advance increments it and passes the same
     * value to showQuestion, so it and the shown index stay in step.
     */
    private int questionNumber = 1;
    private List<SurveyQuestion> questions;
    /**
     * Answers in the order they were given, one per advance; the whole list is sent on submission.
     */
    private List<QuestionResponse> responses = new ArrayList<>();
    private Long restaurantId;
    private String creditAmt;
    private ErrorHandler errorHandler;
    /**
     * Set by showQuestion and read by the click and editor listeners when they fire, so an answer
     * is tagged with the block and question number of whatever question is showing at that moment.
     */
    SurveyQuestion currentQuestion;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Bundle.getLong yields 0 and getString yields null when the key is absent, and both
        // values are later sent unchanged to the server calls.
        restaurantId = bundle.getLong(Constant.RESTAURANT_ID);
        creditAmt = bundle.getString(Constant.DISCOUNT_CREDIT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The handler captured here receives the exception from both the question fetch and the
        // final submission.
        if(activity instanceof ErrorHandler) {
            errorHandler = (ErrorHandler) activity;
        } else {
            throw new RuntimeException("Fragment must be added to activity that implements ErrorHandler");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetches the survey for restaurantId and the session account; the execute argument is not
        // read, as the field is used directly.
        AsyncTask<Long, Void, Response<List<SurveyQuestion>>> questionTask = new AsyncTask<Long, Void, Response<List<SurveyQuestion>>>() {
            @Override
            protected Response<List<SurveyQuestion>> doInBackground(Long... params) {
                APIManager manager = new APIManager();
                List<SurveyQuestion> questions;
                try {
                    questions = manager.getQuestions(restaurantId, Session.getAccount(getActivity().getApplicationContext()));
                } catch(ServerException e) {
                    // A ServerException is wrapped instead of thrown so onPostExecute, on the UI
                    // thread, can route it to errorHandler.
                    return new Response<>(e);
                }

                return new Response<>(questions);
            }

            @Override
            protected void onPostExecute(Response<List<SurveyQuestion>> response) {

                if(response.isError()) {
                    errorHandler.handle(response.getException());
                } else if (getActivity() != null) {
                    // Questions that arrive after the user has left the survey are dropped.
                    questions = response.getData();
                    showQuestion(1);
                }
            }
        };

        questionTask.execute(restaurantId);
    }

    /**
     * Takes a one-based number, rebuilds questionLayout for that question's type, then fills in
     * the shared question text and optional image.
     */
    private void showQuestion(int questionNumber) {
        int idx = questionNumber - 1;
        // Out-of-range numbers, or a call before the questions have loaded, leave the screen
        // unchanged.
        if(idx < 0 || questions == null || idx >= questions.size()) {
            return;
        }
        setTextProgress(idx, questions.size());
        currentQuestion = questions.get(idx);
        View view = null;
        // Clearing first matters because the inflate calls below attach into this same container,
        // and findViewById must find only the new question's views.
        questionLayout.removeAllViews();
        switch (currentQuestion.getType()) {
            case CHOICE:

                if (currentQuestion.getChoices() != null) {
                    // Hides any keyboard left open by a preceding short-answer question.
                    InputMethodManager im = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String image = currentQuestion.getChoices().get(0).getImage();
                    int choicesSize = currentQuestion.getChoices().size();
                    // The first choice decides the layout for the whole question: with no image
                    // the text-only layout is used and only the first five choices get a slot;
                    // otherwise the image layout offers six.
                    if(image == null || image.isEmpty()) {
                        // With a non-null root, inflate attaches the layout to questionLayout and
                        // returns questionLayout itself, so later lookups search the container.
                        view = inflater.inflate(R.layout.view_multiple_choice
                                , questionLayout);
                        if (choicesSize >= 1) {
                            setChoice(null
                                    , view.findViewById(R.id.answer_one)
                                    , view.findViewById(R.id.layout_answer_one)
                                    , currentQuestion.getChoices().get(0));
                        }
                        if (choicesSize >= 2) {
                            setChoice(null
                                    , view.findViewById(R.id.answer_two)
                                    , view.findViewById(R.id.layout_answer_two)
                                    , currentQuestion.getChoices().get(1));
                        }
                        if (choicesSize >= 3) {
                            setChoice(null
                                    , view.findViewById(R.id.answer_three)
                                    , view.findViewById(R.id.layout_answer_three)
                                    , currentQuestion.getChoices().get(2));
                        }
                        if (choicesSize >= 4) {
                            setChoice(null
                                    , view.findViewById(R.id.answer_four)
                                    , view.findViewById(R.id.layout_answer_four)
                                    , currentQuestion.getChoices().get(3));
                        }
                        if (choicesSize >= 5) {
                            setChoice(null
                                    , view.findViewById(R.id.answer_five)
                                    , view.findViewById(R.id.layout_answer_five)
                                    , currentQuestion.getChoices().get(4));
                        }
                    } else {
                        // Choices beyond the sixth have no slot in this layout and are not shown.
                        view = inflater.inflate(R.layout.view_image
                                , questionLayout);

                        if (choicesSize >= 1) {
                            setChoice(view.findViewById(R.id.image_one)
                                    , view.findViewById(R.id.answer_one)
                                    , view.findViewById(R.id.layout_answer_one)
                                    , currentQuestion.getChoices().get(0));
                        }
                        if (choicesSize >= 2) {
                            setChoice(view.findViewById(R.id.image_two)
                                    , view.findViewById(R.id.answer_two)
                                    , view.findViewById(R.id.layout_answer_two)
                                    , currentQuestion.getChoices().get(1));
                        }
                        if (choicesSize >= 3) {
                            setChoice(view.findViewById(R.id.image_three)
                                    , view.findViewById(R.id.answer_three)
                                    , view.findViewById(R.id.layout_answer_three)
                                    , currentQuestion.getChoices().get(2));
                        }
                        if (choicesSize >= 4) {
                            setChoice(view.findViewById(R.id.image_four)
                                    , view.findViewById(R.id.answer_four)
                                    , view.findViewById(R.id.layout_answer_four)
                                    , currentQuestion.getChoices().get(3));
                        }
                        if (choicesSize >= 5) {
                            // The fifth and sixth image slots sit in a third row that is made
                            // visible only when at least five choices exist.
                            view.findViewById(R.id.layout_row_three).setVisibility(View.VISIBLE);
                            setChoice(view.findViewById(R.id.image_five)
                                    , view.findViewById(R.id.answer_five)
                                    , view.findViewById(R.id.layout_answer_five)
                                    , currentQuestion.getChoices().get(4));
                        }
                        if (choicesSize >= 6) {
                            setChoice(view.findViewById(R.id.image_six)
                                    , view.findViewById(R.id.answer_six)
                                    , view.findViewById(R.id.layout_answer_six)
                                    , currentQuestion.getChoices().get(5));
                        }
                    }
                }
                break;
            case SHORT:

                view = inflater.inflate(R.layout.view_short_answer
                        , questionLayout);

                final EditText input = view.findViewById(R.id.answer_one);
                View layout = view.findViewById(R.id.next);
                input.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
                // The keyboard's Next action records the typed text exactly as the next button
                // does, so either path answers the question.
                input.setOnEditorActionListener(new EditText.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if(actionId == EditorInfo.IME_ACTION_NEXT) {
                            QuestionResponse response = new QuestionResponse();
                            response.setBlockId(currentQuestion.getBlockId());
                            response.setAnswerText(input.getText().toString());
                            response.setQuestionNumber(currentQuestion.getQuestionNumber());
                            responses.add(response);
                            advance();
                            handled = true;
                        }

                        return handled;
                    }
                });

                setShortAnswerClickListener(layout, input);
                break;

        }
        // get the question and setting the text
        if(view != null) {
            TextView question = view.findViewById(R.id.question);
            if(currentQuestion.getText() != null) {
                question.setText(currentQuestion.getText());
            }

            final ImageView iv = view.findViewById(R.id.question_image);
            if(currentQuestion.getImage() != null) {
                iv.setVisibility(View.VISIBLE);
                // The image name is URL-encoded and appended to a fixed base address; the
                // single-argument URLEncoder.encode uses the platform default charset.
                ImageUtil.getThumbnail(getActivity().getApplicationContext(), "https://survey-images.example/" + URLEncoder.encode(currentQuestion.getImage()), new ImageUtil.ImageCallback() {
                    @Override
                    public void retrieved(final Bitmap bitmap) {
                        // The thumbnail callback may arrive after the fragment has been detached,
                        // and the bitmap is posted to the UI thread before it touches the view.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                });
            } else {
                iv.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The label comes from the questionNumber field, not from the first parameter: with
     * questionNumber 3 and total 5 it reads "3 / 5", and at 5 of 5 the header switches to the
     * finishing text.
     */
    private void setTextProgress(int question, int total) {

        textCount.setText(questionNumber + " / " + total);
        if(questionNumber == total) {
            surveyHeader.setText("Almost Finished...");
        }
    }

    /**
     * Passing a null ImageView skips the thumbnail load, which is how the text-only layout reuses
     * this method.
     */
    private void setChoice(@Nullable final ImageView iv, TextView tv, View layout, SurveyChoice choice) {
        if(iv != null) {
            ImageUtil.getThumbnail(getActivity().getApplicationContext(), "https://survey-images.example/" + URLEncoder.encode(choice.getImage()), new ImageUtil.ImageCallback() {
                @Override
                public void retrieved(final Bitmap bitmap) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        }

        tv.setText(choice.getText() != null ? choice.getText() : "");

        setChoiceClickListener(layout, choice);
    }

    /**
     * Each tap on the choice's row records its choice number against the current question and
     * moves on.
     */
    private void setChoiceClickListener(View layout, final SurveyChoice choice) {

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                QuestionResponse response = new QuestionResponse();
                response.setBlockId(currentQuestion.getBlockId());
                response.setAnswerChoice(choice.getChoiceNumber());
                response.setQuestionNumber(currentQuestion.getQuestionNumber());
                responses.add(response);
                advance();
            }
        });
    }

    /**
     * Records the EditText's current text, which may be empty, when the next view is clicked.
     */
    private void setShortAnswerClickListener(View view, final EditText input) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                QuestionResponse response = new QuestionResponse();
                response.setBlockId(currentQuestion.getBlockId());
                response.setAnswerText(input.getText().toString());
                response.setQuestionNumber(currentQuestion.getQuestionNumber());
                responses.add(response);
                advance();
            }
        });
    }

    /**
     * Either shows the next question or, once the last one is answered, submits all responses.
     */
    private void advance() {
        // With 3 questions and questionNumber 3 the test fails and the survey is submitted; at
        // questionNumber 2 it moves to question 3.
        if (questions.size() > questionNumber) {
            questionNumber++;
            showQuestion(questionNumber);
        } else {
            AsyncTask<List<QuestionResponse>, Void, Response<Credit>> submitTask = new AsyncTask<List<QuestionResponse>, Void, Response<Credit>>() {
                @Override
                protected Response<Credit> doInBackground(List<QuestionResponse>... params) {

                    Account account = Session.getAccount(getActivity().getApplicationContext());

                    APIManager apiManager = new APIManager();
                    Response<Credit> response;
                    try {
                        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // The passive provider only returns a location another app already
                        // obtained, so it can be null, and latitude and longitude are then sent as
                        // null.
                        Location currentLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        String latitude = null;
                        String longitude = null;
                        if(currentLocation != null) {
                            latitude = Double.toString(currentLocation.getLatitude());
                            longitude = Double.toString(currentLocation.getLongitude());
                        }
                        // The responses field is sent directly; the list given to execute is the
                        // same object and is not read.
                        Credit credit = apiManager.completeQuestions(latitude, longitude, restaurantId, creditAmt, responses, account);
                        response = new Response<>(credit);
                    } catch (ServerException e) {
                        response = new Response<>(e);
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(Response<Credit> creditResponse) {
                    if (creditResponse.isError()) {
                        errorHandler.handle(creditResponse.getException());
                    } else {
                        // On success the host is treated as MainActivity and the screen is
                        // replaced by the barcode for the returned credit, unless the user has
                        // left the survey meanwhile.
                        MainActivity activity = (MainActivity)getActivity();
                        if (activity != null) {
                            activity.replaceFragment(BarcodeFragment.getInstance(creditResponse.getData()), true, true, FragmentTransaction.TRANSIT_UNSET, "Barcode");
                        }
                    }
                }
            };

            submitTask.execute(responses);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root is not attached here because the fragment framework adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_survey,container,false);
        questionLayout = rootView.findViewById(R.id.layout_question);
        textCount = rootView.findViewById(R.id.text_count);
        surveyHeader = rootView.findViewById(R.id.survey_header);

        // Kept for showQuestion, which inflates each question's layout into questionLayout later.
        this.inflater = inflater;
        addClickListeners();


        return rootView;
    }

    private void addClickListeners() {

    }

    /**
     * Returns a fragment with no arguments; restaurantId and creditAmt are set only when
     * setArguments is called on it.
     */
    public static SurveyFragment getInstance() {

        return new SurveyFragment();
    }
}
