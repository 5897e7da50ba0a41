/*
 * Walks the welcome pager of HelloFragment, the first screen that the app shows in this test. It
 * checks the page count, which circle shows which drawable as pages change, the texts of pages 1
 * and 3, the dialogs that the privacy and EULA links open, and that go leads to OffersFragment.
 */
package com.welderen.cheddahclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.welderen.cheddahclient.AppTest;
import com.welderen.cheddahclient.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HelloFragmentTest extends AppTest {

    /**
     * Returns the resource id that the ImageView's drawable was created from.
     */
    private static int drawable(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theWelcomeShowsFourPagesAndItsLastPageLeadsOn() throws Exception {
        start();
        View root = await(HelloFragment.class).getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager_welcome);
        assertEquals(4, pager.getAdapter().getCount());
        // On the first page circle_1 shows grey_circle_20; moving to page 1 gives it grey_circle
        // and gives grey_circle_20 to circle_2.
        assertEquals(R.drawable.grey_circle_20, drawable(root, R.id.circle_1));

        pager.setCurrentItem(1);
        assertEquals(R.drawable.grey_circle, drawable(root, R.id.circle_1));
        assertEquals(R.drawable.grey_circle_20, drawable(root, R.id.circle_2));
        // instantiateItem builds a page's view straight from the adapter, so its texts can be read
        // without scrolling to it.
        View second = (View) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("(45-60 seconds ... X2)", text(second, R.id.text_footer));

        pager.setCurrentItem(3);
        assertEquals(R.drawable.grey_circle_20, drawable(root, R.id.circle_4));
        View last = (View) pager.getAdapter().instantiateItem(pager, 3);
        assertEquals("Tap Go\nTo Find\nYour First\nCash Offer", text(last, R.id.text_main));
        // The flipper on the last page shows its second child.
        assertEquals(1, ((ViewFlipper) last.findViewById(R.id.flipper_welcome)).getDisplayedChild());
        last.findViewById(R.id.text_privacy).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        last.findViewById(R.id.text_eula).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // go must lead on to OffersFragment, which await polls for.
        last.findViewById(R.id.go).performClick();
        await(OffersFragment.class);
    }
}
