/*
 * On creation asks MainActivity.getCreditsReady for the ready credits and shows them in a two-line
 * list, with the value as currency on top and the restaurant name below. A tap opens
 * BarcodeFragment for that credit on the back stack, so back returns to this list.
 */
package com.welderen.cheddahclient.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.cheddahclient.MainActivity;
import com.welderen.cheddahclient.model.Credit;

import java.text.NumberFormat;
import java.util.List;

/**
 * Lists the account's ready credits with their value and restaurant; tapping one shows its barcode.
 */
public class EarnedOffersFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getCreditsReady(new MainActivity.CreditsCallback() {
            @Override
            public void retrieved(List<Credit> credits) {
                // The reply may come after the fragment has left its activity; without an activity
                // there is no context for the adapter.
                if (getActivity() == null) {
                    return;
                }
                // simple_list_item_2 with text1 as the field is needed by ArrayAdapter's
                // constructor, but getView overwrites both text views.
                setListAdapter(new ArrayAdapter<Credit>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, credits) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // super inflates or reuses the row and fills text1 with toString, which
                        // the next lines replace.
                        View view = super.getView(position, convertView, parent);
                        Credit credit = getItem(position);
                        ((TextView) view.findViewById(android.R.id.text1)).setText(NumberFormat.getCurrencyInstance().format(credit.getCredit()) + " Credit");
                        ((TextView) view.findViewById(android.R.id.text2)).setText(credit.getRestaurantName());
                        return view;
                    }
                });
            }
        });
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        // "Barcode" becomes the back stack name and the activity title.
        activity.replaceFragment(BarcodeFragment.getInstance((Credit) list.getItemAtPosition(position)), true, false, FragmentTransaction.TRANSIT_UNSET, "Barcode");
    }

    public static EarnedOffersFragment getInstance() {
        return new EarnedOffersFragment();
    }
}
