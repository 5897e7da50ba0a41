/*
 * Robolectric tests of the survey that a restaurant without a ready credit opens. Questions come
 * one at a time with a running count, and each answer moves on. The last answer posts the
 * responses, so the server adds a credit and the app shows its barcode. survey opens the survey
 * from a chosen row and waits for its first question before returning. The credits the server kept
 * are then read back to check exactly what was sent.
 */
package com.welderen.cheddahclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welderen.cheddahclient.AppTest;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.util.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SurveyFragmentTest extends AppTest {

    /** Opens the survey of the offer in the given row, from where the first restaurant is. */
    private View survey(int position) throws Exception {
        signedUp("5551234567");
        // From this point row 0 is restaurant 1, Harbor Noodle Bar, and row 1 is restaurant 2, as
        // the credits checked below show.
        locatedAt(42.3601, -71.0589);
        start();
        ListView list = offers(2);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        View survey = await(SurveyFragment.class).getView();
        // The questions load after the fragment shows, so a count starting with 1 / marks the
        // first question as ready.
        waitFor(() -> text(survey, R.id.text_count).startsWith("1 / "));
        return survey;
    }

    @Test
    public void theQuestionsComeOneAtATimeAndTheAnswersEarnTheCredit() throws Exception {
        View survey = survey(0);
        assertEquals("1 / 3", text(survey, R.id.text_count));
        assertEquals("How did you hear about us?", text(survey, R.id.question));
        // The first question has no image tiles, so image_one is not in the view tree at all.
        assertNull(survey.findViewById(R.id.image_one));
        // The tap both records the answer and moves on; the first response below holds
        // answerChoice 2.
        survey.findViewById(R.id.layout_answer_two).performClick();

        assertEquals("2 / 3", text(survey, R.id.text_count));
        // The second question has six answers, so the third row of tiles is shown.
        assertEquals(View.VISIBLE, survey.findViewById(R.id.layout_row_three).getVisibility());
        assertEquals("Dumplings", text(survey, R.id.answer_six));
        survey.findViewById(R.id.layout_answer_six).performClick();

        assertEquals("3 / 3", text(survey, R.id.text_count));
        assertEquals("Almost Finished...", text(survey, R.id.survey_header));
        EditText answer = (EditText) survey.findViewById(R.id.answer_one);
        answer.setText("More noodles");
        // Firing the editor action with the field's own IME action id submits the text answer, as
        // the keyboard's action key would.
        answer.onEditorAction(answer.getImeActionId());

        assertEquals("$7.50 Credit", text(await(BarcodeFragment.class).getView(), R.id.text_value));
        JSONObject credit = stub.credits.get(0);
        assertEquals(1, credit.getInt("restaurantId"));
        // The server stores the credit string exactly as sent, so this checks the app's own
        // formatting, here with three decimals.
        assertEquals("7.500", credit.getString("credit"));
        JSONArray responses = credit.getJSONArray("responses");
        assertEquals(3, responses.length());
        assertEquals(2, responses.getJSONObject(0).getInt("answerChoice"));
        assertEquals(6, responses.getJSONObject(1).getInt("answerChoice"));
        assertEquals("More noodles", responses.getJSONObject(2).getString("answerText"));
    }

    @Test
    public void fourImageTilesKeepTheThirdRowHiddenAndTheNextButtonAnswers() throws Exception {
        // Row 1 is Corner Coffee, whose survey has two questions, the first with four image tiles.
        View survey = survey(1);
        assertEquals("1 / 2", text(survey, R.id.text_count));
        assertEquals(View.GONE, survey.findViewById(R.id.layout_row_three).getVisibility());
        survey.findViewById(R.id.layout_answer_four).performClick();

        assertEquals("Almost Finished...", text(survey, R.id.survey_header));
        ((EditText) survey.findViewById(R.id.answer_one)).setText("Open earlier");
        // Here the text answer is sent with the next button instead of the editor action.
        survey.findViewById(R.id.next).performClick();

        await(BarcodeFragment.class);
        JSONObject credit = stub.credits.get(0);
        assertEquals("5.00", credit.getString("credit"));
        assertEquals("Open earlier", credit.getJSONArray("responses").getJSONObject(1).getString("answerText"));
    }

    @Test
    public void leavingTheSurveyWhileItsAnswersAreSentOrItsQuestionsLoadIsNoCrash() throws Exception {
        View survey = survey(1);
        survey.findViewById(R.id.layout_answer_one).performClick();
        survey.findViewById(R.id.next).performClick();
        // Back is pressed right after the answers are sent, so the reply comes after the survey
        // has gone; the wait shows the server still stored the credit.
        activity.onBackPressed();
        waitFor(() -> stub.credits.size() == 1);
        settle();
        ListView list = offers(2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(SurveyFragment.class);
        // A second survey is left at once, while its questions may still be loading.
        activity.onBackPressed();
        settle();
    }

    @Test
    public void aServerErrorGoesToTheActivitysErrorHandling() throws Exception {
        signedUp("5551234567");
        start();
        await(OffersFragment.class);
        SurveyFragment survey = SurveyFragment.getInstance();
        Bundle bundle = new Bundle();
        // The questions request for this id is expected to find no restaurant, so restaurant() on
        // the server answers 404 Unknown restaurant.
        bundle.putLong(Constant.RESTAURANT_ID, 99);
        bundle.putString(Constant.DISCOUNT_CREDIT, "5.00");
        survey.setArguments(bundle);
        // Put in place directly, since the offers list has no row for this restaurant.
        activity.replaceFragment(survey, true, false, FragmentTransaction.TRANSIT_UNSET, "Offers");
        waitFor(() -> "Unknown restaurant".equals(ShadowToast.getTextOfLatestToast()));
    }
}
