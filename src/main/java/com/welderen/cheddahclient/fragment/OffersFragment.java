/*
 * Shows nearby restaurants that carry a credit offer, filtered and sorted by distance from the
 * device, and sends a tapped row to a barcode or a survey screen. When the view is created an
 * AsyncTask fetches the current offer. Its completion starts loader id 0, a RestaurantListLoader
 * that refills the shared creditsReady list and fills the adapter itself through addAllSorted, so
 * onLoadFinished stays empty. A GPS listener, registered in onCreate and removed in onDestroy,
 * updates mCurrentLocation and re-sorts the loader's last result. Swipe-to-refresh restarts the
 * loader and fetches the offer again.
 */
package com.welderen.cheddahclient.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welderen.cheddahclient.ErrorHandler;
import com.welderen.cheddahclient.MainActivity;
import com.welderen.cheddahclient.R;
import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.model.Credit;
import com.welderen.cheddahclient.model.Offer;
import com.welderen.cheddahclient.model.Restaurant;
import com.welderen.cheddahclient.session.Session;
import com.welderen.cheddahclient.util.Constant;
import com.welderen.cheddahclient.util.ImageUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OffersFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Restaurant>>, AdapterView.OnItemClickListener{
    public static final String NAME = "Offers";
    /**
     * Distance in meters used by addAllSorted as the cutoff: 50 miles at about 1609 m each gives
     * 50 × 1609 = 80450.
     */
    private static final float FIFTY_MILES = 80450;
    private RestaurantArrayAdapter restaurantAdapter;
    private ListView listOffers;
    private TextView count;
    private ViewFlipper flipper;
    private SwipeRefreshLayout swipeContainer;
    private ErrorHandler errorHandler;
    /**
     * Shared with the loader, which clears and refills it from loadInBackground. getView scans it
     * to find a credit that is ready for a row's restaurant.
     */
    private List<Credit> creditsReady;
    /**
     * Set in the offer task's onPostExecute, and null when the fetch threw a ServerException.
     * getView and onItemClick read its base credit.
     */
    private Offer offer;
    /**
     * Created lazily by onCreateLoader, so it stays null until the first offer task finishes.
     * Refresh and location updates check it for null.
     */
    private RestaurantListLoader loader;
    /**
     * Orders restaurants nearest first. It returns 0, meaning equal, whenever the device location
     * or either restaurant location is missing.
     */
    private Comparator<Restaurant> restaurantComparator;
    List<Restaurant> data;
    /**
     * Set by addAllSorted to the whole unfiltered collection, before the distance filter runs.
     */
    List<Restaurant> mAllOffers;

    LocationManager mLocationManager;
    LocationListener mLocationListener;
    /**
     * Null until a passive last-known fix or a GPS update arrives. While it is null, filtering,
     * distance sorting and the miles text are all skipped.
     */
    Location mCurrentLocation;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment calls errorHandler in onCreateView and passes it to the loader, so
        // attaching to any other activity fails at once.
        if (!(activity instanceof ErrorHandler)) {
            throw new RuntimeException("Fragment must be added to activity that implements ErrorHandler");
        }

        this.errorHandler = (ErrorHandler) activity;
    }

    /**
     * Add LocationManager and a Listener for Locations and then get the first Location to fix the current position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.creditsReady = new ArrayList<>();
        restaurantComparator = new Comparator<Restaurant>() {
            @Override
            public int compare(Restaurant lhs, Restaurant rhs) {
                if(mCurrentLocation != null && lhs.getLocation() != null && rhs.getLocation() != null) {
                    // Casting the float difference in meters to int truncates it. For example,
                    // 1200.7 − 300.2 = 900.5 becomes 900, so the farther restaurant sorts after.
                    // Gaps under one meter truncate to 0 and count as equal.
                    return (int) (mCurrentLocation.distanceTo(lhs.getLocation()) - mCurrentLocation.distanceTo(rhs.getLocation()));
                }else{
                    return 0;
                }
            }
        };
        restaurantAdapter = new RestaurantArrayAdapter(getActivity(), R.layout.item_offer);

        mLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location){
                mCurrentLocation = location;

                // Runs only after the loader has delivered at least once. It sorts the loader's
                // stored list in place and re-adds it with plain addAll, so no distance filter is
                // applied on this path.
                if (loader != null && loader.getRestaurants() != null) {
                    Collections.sort(loader.getRestaurants(), restaurantComparator);
                    restaurantAdapter.clear();
                    restaurantAdapter.addAll(loader.getRestaurants());
                    // The adapter's override also flips between the empty and list views and stops
                    // the refresh spinner.
                    restaurantAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Gives a starting position before any GPS update arrives. The result may be null when no
        // provider has a fix.
        mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // GPS updates come no more often than every ten minutes, and only after the device moves
        // 50 meters.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 50, mLocationListener); // 1000 * 60 * 10

    }

    /**
     * Stops the location updates that onCreate requested.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with requestLocationUpdates in onCreate, so the listener does not outlive the
        // fragment.
        mLocationManager.removeUpdates(mLocationListener);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_offers, container, false);

        listOffers = rootView.findViewById(R.id.list_offer);
        listOffers.setAdapter(restaurantAdapter);
        listOffers.setOnItemClickListener(this);


        // This is the same view as the count field below. Tapping the count opens the earned
        // offers screen.
        View navigation = rootView.findViewById(R.id.count);
        navigation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                activity.replaceFragment(EarnedOffersFragment.getInstance(), true, false, FragmentTransaction.TRANSIT_UNSET, "Earned Offers");
            }
        });

        this.count = rootView.findViewById(R.id.count);

        flipper = rootView.findViewById(R.id.content_flipper);
        // Child 0 is shown while the adapter is empty. The adapter's notifyDataSetChanged switches
        // to child 1 once rows exist.
        flipper.setDisplayedChild(0);

        errorHandler.setCount(count);

        // The first offer fetch. Its onPostExecute is what starts the restaurant loader.
        AsyncTask<Void, Void, Offer> offerTask = getOfferTask();
        offerTask.execute();

        // Swipe to refresh
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the restaurants and credits and also fetches a fresh offer.
                // Before the first offer has arrived there is no loader yet; the offer task
                // starts it.
                if (loader != null) {
                    loader.startLoading();
                }

                // A new task is built on every refresh, because an AsyncTask instance can be
                // executed only once.
                AsyncTask<Void,Void,Offer> offerTask = getOfferTask();

                offerTask.execute();

            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.mint);


        return rootView;
    }

    /**
     * Get Restaurant Offers if there are any.
     */
    private AsyncTask<Void, Void, Offer> getOfferTask() {
        // The task may run after the fragment has left its activity, so it keeps the application
        // context.
        final Context context = getActivity().getApplicationContext();

        AsyncTask<Void, Void, Offer> offerTask = new AsyncTask<Void, Void, Offer>() {
            @Override
            protected Offer doInBackground(Void... params) {
                APIManager apiManager = new APIManager();
                Offer newOffer;
                try {
                    // The account comes from the session through the application context. A
                    // ServerException is logged, and the task returns null in its place.
                    newOffer = apiManager.getOffer(Session.getAccount(context));
                } catch (ServerException e) {
                    Log.d("WTF", e.getMessage(), e);
                    newOffer = null;
                }
                return newOffer;
            }

            @Override
            protected void onPostExecute(Offer newOffer) {

                // May become null. Rows without a ready credit then show no offer value, and taps
                // on them return early.
                offer = newOffer;

                // The offer is assigned before the loader starts, so rows built from the first
                // delivery can already show the offer credit. initLoader reuses an existing loader
                // with id 0 rather than creating another. A fragment that the user has left starts
                // none.
                if (getActivity() != null) {
                    getLoaderManager().initLoader(0, null, OffersFragment.this);
                }
            }
        };
        return offerTask;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Restaurant restaurant = restaurantAdapter.getItem(position);

        MainActivity activity = (MainActivity) getActivity();

        // A restaurant carries a credit only after getView has matched it to a ready credit and
        // called setCredit. Such rows open the barcode for that credit.
        if (restaurant.getCredit() != null) {

            activity.replaceFragment(BarcodeFragment.getInstance(restaurant.getCredit()), true, false, FragmentTransaction.TRANSIT_UNSET, "Barcode");

        } else {
            // The offer could not be loaded, so there is no credit to survey for.
            if (offer == null) {
                return;
            }
            SurveyFragment surveyFragment = SurveyFragment.getInstance();

            Bundle bundle = new Bundle();
            bundle.putLong(Constant.RESTAURANT_ID, restaurant.getId());
            // The survey receives the base offer credit scaled by the restaurant's modifier.
            // Unlike getView, this product is not rounded before it is turned into a string.
            BigDecimal credit = offer.getCredit();
            if (restaurant.getCreditModifier() != null){
                credit = offer.getCredit().multiply(new BigDecimal(restaurant.getCreditModifier().doubleValue()));
            }
            bundle.putString(Constant.DISCOUNT_CREDIT, credit.toString());
            surveyFragment.setArguments(bundle);

            activity.replaceFragment(surveyFragment, true, false, FragmentTransaction.TRANSIT_UNSET, "Offers");
        }
    }

    public static OffersFragment getInstance() {
        return new OffersFragment();
    }

    @Override
    public Loader<List<Restaurant>> onCreateLoader(int id, Bundle args) {
        // Reuses the one loader so the fragment keeps a handle to it for refreshes and location
        // re-sorting.
        if (loader == null) {
            loader = new RestaurantListLoader(getActivity(), restaurantAdapter, creditsReady, errorHandler);
        }
        return loader;
    }

    /**
     * Left empty because RestaurantListLoader.deliverResult clears and refills the adapter itself.
     */
    @Override
    public void onLoadFinished(Loader<List<Restaurant>> loader, List<Restaurant> data) {

    }

    @Override
    public void onLoaderReset(Loader<List<Restaurant>> loader) {

    }

    /**
     * Maps a restaurant type id to an icon. Ids 1 and 3 share the breakfast icon, and id 7 and any
     * id outside 0 to 17 get the generic icon.
     */
    private int getRestaurantTypeDrawableResource(int typeId) {
        int drawable;
        switch (typeId) {
            case 0:
                drawable = R.drawable.cheddah_asian_icon;
                break;
            case 1:
            case 3:
                drawable = R.drawable.cheddah_breakfast_icon;
                break;
            case 2:
                drawable = R.drawable.cheddah_burger_icon;
                break;
            case 4:
                drawable = R.drawable.cheddah_chicken_icon;
                break;
            case 5:
                drawable = R.drawable.cheddah_chinese_icon;
                break;
            case 6:
                drawable = R.drawable.cheddah_coffee_icon;
                break;
            case 7:
                drawable = R.drawable.cheddah_generic_icon;
                break;
            case 8:
                drawable = R.drawable.cheddah_greek_icon;
                break;
            case 9:
                drawable = R.drawable.cheddah_ice_cream_icon;
                break;
            case 10:
                drawable = R.drawable.cheddah_indian_icon;
                break;
            case 11:
                drawable = R.drawable.cheddah_italian_food_icon;
                break;
            case 12:
                drawable = R.drawable.cheddah_japanese_food_icon;
                break;
            case 13:
                drawable = R.drawable.cheddah_mexican_food_icon;
                break;
            case 14:
                drawable = R.drawable.cheddah_pizza_icon;
                break;
            case 15:
                drawable = R.drawable.cheddah_pub_food_icon;
                break;
            case 16:
                drawable = R.drawable.cheddah_sandwiches_food_icon;
                break;
            case 17:
                drawable = R.drawable.cheddah_vegetarian_food_icon;
                break;
            default:
                drawable = R.drawable.cheddah_generic_icon;

        }
        return drawable;
    }

    /**
     * Non-static inner class, so it can read the fragment's flipper, swipeContainer, creditsReady,
     * offer, mCurrentLocation and comparator.
     */
    class RestaurantArrayAdapter extends ArrayAdapter<Restaurant> {

        RestaurantArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Sort the list of Restaurant offers after filtering the list to remove out of range offers.
         */
        public void addAllSorted(List<Restaurant> collection) {
            // Keeps the unfiltered list, even though only the filtered list is added to the
            // adapter.
            mAllOffers = collection;
            List<Restaurant> tempRestaurant = new ArrayList<>(collection.size());

            Account account = Session.getAccount(getContext());

            // Administrators see every restaurant, whatever its distance.
            if(account.isAdministrator()){
                tempRestaurant.addAll(collection);
            }else {

                // Determine if Restaurants are within the correct distance to be offered.
                for (Restaurant rest : collection) {
                    // A restaurant is dropped only when both locations are known and it lies at
                    // least FIFTY_MILES away. For example, 90000 m is dropped and 80000 m is kept.
                    if (mCurrentLocation != null) {
                        if (rest.getLocation() != null) {
                            if (mCurrentLocation.distanceTo(rest.getLocation()) < FIFTY_MILES) {
                                tempRestaurant.add(rest);
                            }
                        } else {
                            // No Restaurant location present so we will just add it.
                            tempRestaurant.add(rest);
                        }
                    } else {
                        // No current location so we will still have to add it.
                        tempRestaurant.add(rest);
                    }
                }
            }
            // Sorting happens after filtering. Without a device location the comparator returns 0
            // for every pair, so the server's order is kept.
            Collections.sort(tempRestaurant, restaurantComparator);

            // Add our sorted and better filtered offer list.
            super.addAll(tempRestaurant);
        }

        @Override
        public void notifyDataSetChanged() {
            // The loader also calls this after a failed load, so the flipper and spinner are
            // updated even when no rows change.
            if (getCount() == 0) {
                flipper.setDisplayedChild(0);
            } else {
                flipper.setDisplayedChild(1);
            }
            // Stops the swipe spinner after every delivery, whether the load succeeded or failed.
            swipeContainer.setRefreshing(false);
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, so every field below is reset or set again for
            // the new restaurant.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_offer, null);
            }

            final View  localView = convertView;

            final Restaurant restaurant = getItem(position);

            final ImageView logo = convertView.findViewById(R.id.logo);
            final ImageView background = convertView.findViewById(R.id.image_background);
            background.setVisibility(View.INVISIBLE);
            final ImageView redeemed = convertView.findViewById(R.id.qr_redeemed);
            TextView textMiles = convertView.findViewById(R.id.text_distance);

            // The tag lets each image callback check that the recycled row still shows this
            // restaurant before it sets a bitmap.
            convertView.setTag(restaurant.getId());

            // Clears images left from an earlier restaurant, so they do not show until the new
            // thumbnails arrive.
            logo.setImageBitmap(null);
            background.setImageBitmap(null);
            redeemed.setVisibility(View.GONE);

            if (restaurant.getLogo() != null) {
                ImageUtil.getThumbnail(getContext(), restaurant.getLogoUrl(), new ImageUtil.ImageCallback() {
                    @Override
                    public void retrieved(final Bitmap image) {
                        // The callback may come off the main thread, or after the fragment has
                        // left its activity. It therefore posts to the UI thread, and only while
                        // an activity exists.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The row may have been rebound to another restaurant while
                                    // the image loaded. A tag mismatch discards the bitmap.
                                    if (localView.getTag().equals(new Integer(restaurant.getId()))) {
                                        logo.setImageBitmap(image);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            if (restaurant.getImage() != null) {
                ImageUtil.getThumbnail(getContext(), restaurant.getImageUrl(), new ImageUtil.ImageCallback() {
                    @Override
                    public void retrieved(final Bitmap image) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is the same rebinding check as for the logo. Only a
                                    // matching row gets the background and its fade-in.
                                    if (localView.getTag().equals(new Integer(restaurant.getId()))) {
                                        background.setImageBitmap(image);
                                        if (getActivity() != null) {
                                            // Apply the background fade in when we download it.
                                            Animation fadeInAnimation = AnimationUtils.loadAnimation(
                                                    getActivity(), R.anim.fade_in);
                                            fadeInAnimation.setFillAfter(true);
                                            background.startAnimation(fadeInAnimation);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // Display the distance to the restaurant in miles.
            if( restaurant.getLocation() != null && mCurrentLocation != null) {
                // For example, 1609.34 m × 0.000621371 ≈ 1.0, which is shown as "1.00 mi.".
                double miles = mCurrentLocation.distanceTo(restaurant.getLocation()) * 0.000621371; // meters to miles
                BigDecimal bd = new BigDecimal(miles);
                // For example, 3.14159 becomes 3.14, and 2.345 rounds up to 2.35.
                bd = bd.setScale(2, RoundingMode.HALF_UP);// Round to two decimal places
                textMiles.setText(bd +" mi.");
            } else {
                textMiles.setText("");
            }

            TextView textValue = convertView.findViewById(R.id.text_value);
            TextView textRestaurant = convertView.findViewById(R.id.text_restaurant_name);
            TextView textLocation = convertView.findViewById(R.id.text_location);
            TextView textRestaurantAddress = convertView.findViewById(R.id.text_restaurant_address);



            // Scans every ready credit. If several match the restaurant id, the last one wins.
            Credit creditReady = null;
            for (Credit credit : creditsReady) {
                if (credit.getRestaurantId() == restaurant.getId()) {
                    creditReady = credit;
                }
            }

            if (creditReady != null) {
                redeemed.setVisibility(View.VISIBLE);
                textValue.setText(NumberFormat.getCurrencyInstance().format(creditReady.getCredit()) + " Credit");
                // Storing the credit on the restaurant is what makes onItemClick open the barcode
                // instead of the survey.
                restaurant.setCredit(creditReady);
            } else if (offer != null) {
                BigDecimal credit = offer.getCredit();
                if (restaurant.getCreditModifier() != null){
                    // For example, an offer of 5.00 with a modifier of 1.5 gives 7.500, scaled to
                    // 7.50. That is then formatted in the device locale's currency.
                    credit = credit.multiply(new BigDecimal(restaurant.getCreditModifier().doubleValue())).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                textValue.setText(NumberFormat.getCurrencyInstance().format(credit) + " Credit");
            }

            textRestaurant.setText(restaurant.getName());
            textLocation.setText(restaurant.getLocationName());
            // Joins both address lines with a single space.
            textRestaurantAddress.setText(restaurant.getAddress1() +" "+ restaurant.getAddress2());

            return convertView;
        }
    }
}
