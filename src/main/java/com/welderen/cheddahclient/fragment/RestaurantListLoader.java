package com.welderen.cheddahclient.fragment;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.welderen.cheddahclient.ErrorHandler;
import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.exception.ServerException;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.model.Credit;
import com.welderen.cheddahclient.model.Restaurant;
import com.welderen.cheddahclient.session.Session;

import java.util.List;

/**
 * Loads the restaurants and ready credits and delivers them to the RestaurantArrayAdapter.
 */
public class RestaurantListLoader extends AsyncTaskLoader<List<Restaurant>> {
    List<Restaurant> restaurants;
    private OffersFragment.RestaurantArrayAdapter restaurantArrayAdapter;
    private List<Credit> credits;
    private ErrorHandler errorHandler;
    private ServerException exception;

    public RestaurantListLoader(Context context, OffersFragment.RestaurantArrayAdapter restaurantArrayAdapter, List<Credit> credits, ErrorHandler errorHandler) {
        super(context);
        this.restaurantArrayAdapter = restaurantArrayAdapter;
        this.credits = credits;
        this.errorHandler = errorHandler;
    }

    @Override
    public List<Restaurant> loadInBackground() {
        APIManager apiManager = new APIManager();
        List<Credit> redeemableCredits;
        Account account = Session.getAccount(getContext());

        try {
            // Ready credits are fetched before restaurants; a null result keeps the previous list
            // of credits.
            redeemableCredits = apiManager.creditsReady(account);
            if (redeemableCredits != null) {
                credits.clear();
                credits.addAll(redeemableCredits);
            }

            return apiManager.getRestaurants(account);

        } catch (ServerException e) {
            // A server error is kept for deliverResult to report on the main thread.
            exception = e;
            return null;
        }
    }

    /**
     * The adapter is cleared and refilled directly here; the fragment's onLoadFinished stays
     * empty. The last result is kept for re-sorting on location changes. A failed load is
     * reported and leaves the rows as they were.
     */
    @Override
    public void deliverResult(List<Restaurant> data) {
        if (data == null) {
            errorHandler.handle(exception);
            restaurantArrayAdapter.notifyDataSetChanged();
            return;
        }
        restaurants = data;
        restaurantArrayAdapter.clear();
        restaurantArrayAdapter.addAllSorted(data);
        restaurantArrayAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start triggers a fresh network load.
        forceLoad();
    }

    public List<Restaurant> getRestaurants() {
        return restaurants;
    }
}
