/*
 * Runs a four-page swipeable welcome tour. onCreateView inflates the screen, gives the pager a
 * CustomPagerAdapter, and adds a page-change listener that highlights one of four indicator
 * circles. The adapter builds every page from the same welcome layout. Pages 0 to 2 get their own
 * main and footer text. Page 3 switches the flipper to its second child and wires a go button that
 * replaces this screen with OffersFragment, plus two links that open a dialog holding a web view.
 * The page count of 4 in getCount matches the four switch cases and the four circles.
 */
package com.welderen.cheddahclient.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welderen.cheddahclient.MainActivity;
import com.welderen.cheddahclient.R;

public class HelloFragment extends Fragment {

    /**
     * Assigned in onCreateView, where the adapter and page listener are attached to it.
     */
    private ViewPager viewPager;

    /**
     * Inner (non-static) class, so the click listeners built in instantiateItem can call the
     * enclosing fragment's getActivity().
     */
    class CustomPagerAdapter extends PagerAdapter {

        /**
         * Used only to get a LayoutInflater for each page.
         */
        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated with attachToRoot false, so the page is added exactly once by the explicit
            // addView at the end of this method.
            ViewGroup layout = (ViewGroup)  inflater.inflate(R.layout.view_welcome, collection, false);

            TextView mainText = layout.findViewById(R.id.text_main);
            TextView footerText = layout.findViewById(R.id.text_footer);
            // Pages 0 to 2 leave the flipper on the child the layout starts with; only page 3
            // changes it.
            ViewFlipper flipper = layout.findViewById(R.id.flipper_welcome);
            View go = layout.findViewById(R.id.go);
            View pp = layout.findViewById(R.id.text_privacy);
            View eula = layout.findViewById(R.id.text_eula);



            // There is no default case: getCount returns 4, so the pager only asks for positions 0
            // to 3.
            switch (position){
                case 0:
                    // Each "\n" starts a new line in the text view, so the phrase is stacked one
                    // short line at a time.
                    mainText.setText("Scroll\nUp And Down\nTo View\nNearby\nCash Offers\n for Your\nThoughts");
                    footerText.setText("(Really!)");
                    break;
                case 1:
                    mainText.setText("Answer\n5 Questions\nUp To\n2 Times a Day\n To Earn A\nCash Credit\nQR Code");
                    footerText.setText("(45-60 seconds ... X2)");
                    break;
                case 2:
                    mainText.setText("Scan\nThe Code\nAt The\nVenue\nYou Chose\n To\nRedeem");
                    footerText.setText("(And That's It!)");
                    break;
                case 3:
                    // Child index 1 is the flipper's second child.
                    flipper.setDisplayedChild(1);
                    go.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity activity = (MainActivity) getActivity();
                            // Passes OffersFragment.NAME as the tag, the same arguments
                            // LoginFragment uses when it moves to offers.
                            activity.replaceFragment(OffersFragment.getInstance(), true, true, FragmentTransaction.TRANSIT_UNSET, OffersFragment.NAME);
                        }
                    });
                    pp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog view is inflated with a null parent because the dialog
                            // supplies its own container once setView is called.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // This local pp hides the outer pp link view; from here on it refers
                            // to the inflated dialog content.
                            View pp = getActivity().getLayoutInflater().inflate(R.layout.privacy_policy, null);
                            final WebView contents = pp.findViewById(R.id.web_view_policy);
                            builder.setView(pp);
                            // The page starts loading before the dialog is shown, so the web view
                            // may already have content when it appears.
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
                    });
                    // Same dialog flow as the link above: inflate the policy layout, load the page
                    // into its web view and show it with an Okay button.
                    eula.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                    });
                    break;
            }

            // The layout is both added to the pager and returned as the page key; destroyItem and
            // isViewFromObject rely on that same object.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The object to remove is the layout returned from instantiateItem, which is why the
            // cast to View holds.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Fixed at four pages; the switch in instantiateItem and the circles in onCreateView
            // assume this count.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page has an empty title.
            return "";
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hello, container, false);
        viewPager = rootView.findViewById(R.id.pager_welcome);
        final ImageView circle1 = rootView.findViewById(R.id.circle_1);
        final ImageView circle2 = rootView.findViewById(R.id.circle_2);
        final ImageView circle3 = rootView.findViewById(R.id.circle_3);
        // The four circles form the page indicator, one circle per adapter page.
        final ImageView circle4 = rootView.findViewById(R.id.circle_4);

        // The activity serves as the adapter's context for inflating pages.
        viewPager.setAdapter(new CustomPagerAdapter(getActivity()));
        // setOnPageChangeListener holds a single listener, so a later call would replace this one.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Highlight the indicator circle of the selected page
                switch (position){
                    // Each case resets all four circles, so the old highlight is cleared as the
                    // new one is set. For example, swiping from page 0 to 1 turns circle1 to
                    // grey_circle and circle2 to grey_circle_20. This only fires on a change, so
                    // the circles shown for the first page come from the layout.
                    case 0: circle1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle_20));
                        circle2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle4.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        break;
                    case 1: circle1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle_20));
                        circle3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle4.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        break;
                    case 2: circle1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle_20));
                        circle4.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        break;
                    case 3: circle1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle));
                        circle4.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.grey_circle_20));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }
}
