/*
 * Robolectric tests of the offers list and the screens it leads to, each run with an account
 * already signed up under PHONE. Rows are expected to be sorted by distance from the device's
 * location and to leave out restaurants over fifty miles away unless the account is an
 * administrator. Credits placed in the server's credits list mark a restaurant as ready to redeem
 * and are what the count and the barcodes show. Rows are made straight from the adapter. Barcodes
 * are read back by decoding the drawn QR image with ZXing, so the code a scanner would see is
 * compared with the credit's code.
 */
package com.welderen.cheddahclient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welderen.cheddahclient.AppTest;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.session.Session;
import com.welderen.cheddahclient.util.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OffersFragmentTest extends AppTest {

    /**
     * Used both as the account id and as the account field of every credit added here.
     */
    private static final String PHONE = "5551234567";

    @Before
    public void signUp() throws Exception {
        signedUp(PHONE);
    }

    /**
     * Adds a credit directly to the server's list; GET /credits returns it for this account
     * because its account field is PHONE, and code is what its barcode must encode.
     */
    private void earned(int restaurantId, String restaurantName, String amount, String code) throws Exception {
        stub.credits.add(new JSONObject().put("code", code).put("credit", amount).put("restaurantId", restaurantId)
                .put("restaurantName", restaurantName).put("account", PHONE));
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a new view with no view to reuse, so a row can be checked without
        // the list laying it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String decode(View barcode) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) barcode.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the pixels row by row, using the bitmap width as stride, into the int array
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white for QRCodeReader, and decode throws
        // if no QR code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void aReturningStartRefreshesTheAccountAndListsNearbyOffersNearestFirst() throws Exception {
        // Changed on the server before start, so the new email in the session shows the account
        // was fetched again with GET /account.
        stub.accounts.get(PHONE).put("email", "new@mail.test");
        // Distances below are measured from this point, and the first row's 0.00 mi. shows Corner
        // Coffee lies here.
        locatedAt(42.3736, -71.1097);
        start();
        ListView list = offers(2);
        assertEquals("new@mail.test", Session.getAccount(activity).getEmail());
        View first = row(list, 0);
        assertEquals("Corner Coffee", text(first, R.id.text_restaurant_name));
        assertEquals("Cambridge", text(first, R.id.text_location));
        assertEquals("3 Elm Street Cambridge", text(first, R.id.text_restaurant_address));
        assertEquals("0.00 mi.", text(first, R.id.text_distance));
        assertEquals("$5.00 Credit", text(first, R.id.text_value));
        final View second = row(list, 1);
        assertEquals("Harbor Noodle Bar", text(second, R.id.text_restaurant_name));
        assertEquals("2.76 mi.", text(second, R.id.text_distance));
        assertEquals("$7.50 Credit", text(second, R.id.text_value));
        // No credit has been earned yet, so the redeemed badge stays hidden.
        assertEquals(View.GONE, second.findViewById(R.id.qr_redeemed).getVisibility());
        // The logo and background images arrive after the row is made, so the test waits for both
        // drawables.
        waitFor(() -> ((ImageView) second.findViewById(R.id.logo)).getDrawable() != null
                && ((ImageView) second.findViewById(R.id.image_background)).getDrawable() != null);
    }

    @Test
    public void restaurantsBeyondFiftyMilesAreLeftOutUnlessTheAccountIsAnAdministrator() throws Exception {
        start();
        offers(3);

        // A point far from every listed restaurant, so all of them lie beyond the limit.
        locatedAt(51.5074, -0.1278);
        start();
        final OffersFragment offers = await(OffersFragment.class);
        // mAllOffers being set shows loading has finished, so the empty count that follows is the
        // filtered result and not a list not yet filled.
        waitFor(() -> offers.mAllOffers != null);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_offer)).getAdapter().getCount());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.content_flipper)).getDisplayedChild());

        // GET /account returns this flag on the next start, and then all three restaurants are
        // listed again despite the distance.
        stub.accounts.get(PHONE).put("administrator", true);
        start();
        offers(3);
    }

    @Test
    public void aNewLocationResortsTheList() throws Exception {
        // Here Harbor Noodle Bar comes first, and the move below makes Corner Coffee the nearer
        // one.
        locatedAt(42.3601, -71.0589);
        start();
        final ListView list = offers(2);
        assertEquals("Harbor Noodle Bar", text(row(list, 0), R.id.text_restaurant_name));
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(42.3736);
        moved.setLongitude(-71.1097);
        // Robolectric's LocationManager shadow hands this fix to the registered listeners, so the
        // list re-sorts without a restart.
        locations().simulateLocation(moved);
        waitFor(() -> "Corner Coffee".equals(text(row(list, 0), R.id.text_restaurant_name)));
    }

    @Test
    public void swipingReloadsTheCreditsAndReportsAServerError() throws Exception {
        locatedAt(42.3601, -71.0589);
        start();
        await(OffersFragment.class);
        // The refresh listener is read by reflection from the layout's mListener field, so a swipe
        // can be triggered without touch events.
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(activity.findViewById(R.id.swipeContainer), "mListener");
        // before the first offer has arrived
        swipe.onRefresh();
        // Two rows must still appear, showing that a refresh before the offer arrived did not stop
        // the first load.
        final ListView list = offers(2);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.qr_redeemed).getVisibility());
        // Added between refreshes, so only a new GET /credits on the next swipe can mark the first
        // row redeemed.
        earned(1, "Harbor Noodle Bar", "7.50", "C-1");
        swipe.onRefresh();
        waitFor(() -> row(list, 0).findViewById(R.id.qr_redeemed).getVisibility() == View.VISIBLE);

        // Without the account, the server's sign-in check answers 401 Unknown account, which the
        // app shows as a toast.
        stub.accounts.remove(PHONE);
        swipe.onRefresh();
        waitFor(() -> "Unknown account".equals(ShadowToast.getTextOfLatestToast()));
        // The failed refresh keeps the rows already listed.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void leavingBeforeTheOfferArrivesStopsTheLocationUpdates() throws Exception {
        start();
        await(OffersFragment.class);
        controller.pause().stop().destroy();
        // No GPS requests may remain registered once the activity is destroyed, even though the
        // offer had not arrived.
        assertTrue(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        settle();
    }

    @Test
    public void tappingARestaurantOpensItsReadyCreditsBarcodeOrElseItsSurvey() throws Exception {
        earned(1, "Harbor Noodle Bar", "3.25", "C-1");
        locatedAt(42.3601, -71.0589);
        start();
        ListView list = offers(2);
        View harbor = row(list, 0);
        assertEquals("$3.25 Credit", text(harbor, R.id.text_value));
        assertEquals(View.VISIBLE, harbor.findViewById(R.id.qr_redeemed).getVisibility());

        // Corner Coffee has no credit, so tapping it opens its survey, with restaurant id 2 and
        // its offered 5.00 as arguments.
        list.performItemClick(row(list, 1), 1, 1);
        SurveyFragment survey = await(SurveyFragment.class);
        assertEquals(2, survey.getArguments().getLong(Constant.RESTAURANT_ID));
        assertEquals("5.00", survey.getArguments().getString(Constant.DISCOUNT_CREDIT));

        // Harbor's row has a ready credit, so the tap opens a barcode that encodes that credit's
        // code, C-1.
        list.performItemClick(harbor, 0, 0);
        View barcode = await(BarcodeFragment.class).getView();
        assertEquals("C-1", decode(barcode));
        assertEquals("$3.25 Credit", text(barcode, R.id.text_value));
    }

    @Test
    public void theCountOpensTheEarnedCreditsAndOneOpensItsBarcode() throws Exception {
        earned(1, "Harbor Noodle Bar", "3.25", "C-1");
        earned(2, "Corner Coffee", "5.00", "C-2");
        start();
        final TextView count = (TextView) await(OffersFragment.class).getView().findViewById(R.id.count);
        waitFor(() -> "2".equals(count.getText().toString()));
        count.performClick();
        final EarnedOffersFragment earned = await(EarnedOffersFragment.class);
        waitFor(() -> earned.getListAdapter() != null);
        ListView list = earned.getListView();
        View second = row(list, 1);
        // Rows use the platform's two-line ids, with the value in text1 and the restaurant in
        // text2; the second row is the second credit added.
        assertEquals("$5.00 Credit", text(second, android.R.id.text1));
        assertEquals("Corner Coffee", text(second, android.R.id.text2));
        list.performItemClick(second, 1, 1);
        assertEquals("C-2", decode(await(BarcodeFragment.class).getView()));
    }
}
