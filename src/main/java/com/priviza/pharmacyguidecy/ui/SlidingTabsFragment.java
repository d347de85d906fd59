/*
 * Builds a three-tab pager of pharmacy lists: pharmacies on call now, on call for the next duty
 * day, and all pharmacies. The inner PharmacyPagerAdapter builds each page in instantiateItem,
 * querying DatabaseHelper and setting a header from getScrollingText. updateUI stores a location
 * in lastLocation and notifies the adapter. Because getItemPosition returns POSITION_NONE, every
 * page is then rebuilt, ordered by distance when lastLocation is set and by name or database order
 * when it is null. onViewCreated must run before updateUI, since the adapter is only created
 * there.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.data.Place;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.priviza.pharmacyguidecy.util.FormattingTools;
import com.priviza.pharmacyguidecy.util.LocationTools;
import com.priviza.pharmacyguidecy.util.TimeTools;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Hosts the ViewPager and its SlidingTabLayout, and keeps the last known location that decides how
 * each page is ordered.
 */
public class SlidingTabsFragment extends Fragment {
    public static final String TAG = "pharmacyguidecy";

    private PharmacyPagerAdapter pharmacyPagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    /**
     * Read by the adapter on every page build; null means no position yet, so on-call pages sort
     * alphabetically and the all-pharmacies page keeps database order.
     */
    private Location lastLocation = null;

    /**
     * Array order fixes the tab positions: index 0 is on call now, 1 is next day, 2 is all
     * pharmacies. getCount returns its length, and both getScrollingText and instantiateItem treat
     * any position other than 0 and 1 as the all-pharmacies tab.
     */
    public static final int[] tabTextIds = {R.string.On_call_now, R.string.Next_day, R.string.All_pharmacies};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it lastLocation, across configuration changes. The views
        // are still recreated, so onViewCreated runs again and builds a fresh adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sliding_tab, container, false);
    }

    /**
     * This is called after the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has finished.
     * Here we can picking out the {@link View}s we need to configure from the content view.
     *
     * We set the {@link ViewPager}'s adapter to be an instance of
     * {@link PharmacyPagerAdapter}. The {@link SlidingTabLayout} is then given the
     * {@link ViewPager} so that it can populate itself.
     *
     * @param view View created in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = view.findViewById(R.id.viewpager);
        // A new adapter is created on each view creation, so updateUI talks to the adapter of the
        // current view hierarchy.
        pharmacyPagerAdapter = new PharmacyPagerAdapter();
        viewPager.setAdapter(pharmacyPagerAdapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        slidingTabLayout = view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(viewPager);
    }

    /**
     * Precondition: onViewCreated has already run, because pharmacyPagerAdapter is only assigned
     * there. Passing null switches the pages back to name ordering on the next rebuild.
     */
    void updateUI(Location location) {
        lastLocation = location;
        // Together with getItemPosition returning POSITION_NONE, this makes the ViewPager destroy
        // and re-instantiate its pages, so the database queries and sorts run again with the new
        // location.
        pharmacyPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the header line for a tab. Tabs 0 and 1 describe a duty period chosen by TimeTools,
     * and the same time checks pick the date that instantiateItem queries. Tab 0 and tab 1 text
     * start with a newline; the all-pharmacies text does not.
     */
    private String getScrollingText(int tabPosition) {
        StringBuilder scrollingText = new StringBuilder();
        if (tabPosition == 0) {
            // isEvening is tested before isAfterMidnight, so if both held, the evening wording
            // with today's date would be used.
            if (TimeTools.isEvening()) {
                String today = FormattingTools.formatDay(TimeTools.getToday());
                scrollingText.append("\n")
                        .append(getString(R.string.On_call_tonight))
                        .append(", ")
                        .append(today)
                        .append(" (")
                        .append(getString(R.string.until_8am_next_morning))
                        .append(")");
            } else if (TimeTools.isAfterMidnight()) {
                // After midnight the running duty began the previous day, so that day is named.
                // For example, if isAfterMidnight holds on a Tuesday, the header reads "on call
                // tonight, Monday".
                String yesterday = FormattingTools.formatDay(TimeTools.getYesterday());
                scrollingText.append("\n")
                        .append(getString(R.string.On_call_tonight))
                        .append(", ")
                        .append(yesterday)
                        .append(" (")
                        .append(getString(R.string.until_8am_next_morning))
                        .append(")");
            } else {
                // Daytime case: today's duty is named without the until_8am_next_morning suffix.
                String today = FormattingTools.formatDay(TimeTools.getToday());
                scrollingText.append("\n")
                        .append(getString(R.string.On_call_today))
                        .append(", ")
                        .append(today);
            }
        } else if (tabPosition == 1) {
            // Tab 1 names the duty after the one tab 0 shows, checking the time windows in the
            // same order as tab 0.
            if (TimeTools.isEvening()) {
                String tomorrow = FormattingTools.formatDay(TimeTools.getTomorrow());
                scrollingText.append("\n")
                        .append(getString(R.string.On_call_tomorrow))
                        .append(", ")
                        .append(tomorrow);
            } else if (TimeTools.isAfterMidnight()) {
                // After midnight the next duty starts on the current calendar day, so today's date
                // is shown under the On_call_tomorrow label. This matches the date tab 1 queries
                // in instantiateItem.
                String today = FormattingTools.formatDay(TimeTools.getToday());
                scrollingText.append("\n")
                        .append(getString(R.string.On_call_tomorrow))
                        .append(", ")
                        .append(today);
            } else {
                // In daytime, as in the evening, the next duty is tomorrow's.
                String tomorrow = FormattingTools.formatDay(TimeTools.getTomorrow());
                scrollingText.append("\n")
                        .append(getString(R.string.On_call_tomorrow))
                        .append(", ")
                        .append(tomorrow);
            }
        } else {
            // Tab 2 carries no date and reuses the tab title string.
            scrollingText.append(getString(R.string.All_pharmacies));
        }
        return scrollingText.toString();
    }

    /**
     * The {@link android.support.v4.view.PagerAdapter} which provides the number of pages and
     * the pager title of each page. This uses the our custom layout, {@link R.layout#pager_item}
     * as each page.
     */
    class PharmacyPagerAdapter extends PagerAdapter {

        /**
         * Holds no state of its own and reads lastLocation and the string resources from the
         * enclosing fragment.
         */
        public PharmacyPagerAdapter() {
        }

        @Override
        public int getCount() {
            // One page per entry in tabTextIds, so adding a title adds a page that instantiateItem
            // builds as the all-pharmacies list.
            return tabTextIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is within 0..getCount()-1, so it indexes tabTextIds directly.
            return getString(tabTextIds[position]);
        }

        /**
         * Instantiate the {@link View} which should be displayed at {@code position}. Here we
         * inflate a layout from the apps resources and then fill the scrolling text and the list
         * for the tab at that position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate the layout for the pager page
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.pager_item, container, false);
            // The page must be attached to the container before it is returned, and destroyItem
            // later removes this same view.
            container.addView(view);

            // The header comes from getScrollingText for the same position, so the header wording
            // and the date queried below stay in step.
            ScrollingTextView scrollingTextView = view.findViewById(R.id.scrolling_message);
            scrollingTextView.setText(getScrollingText(position));
            ListView listView = view.findViewById(R.id.pager_item_list_view);

            // The helper is obtained again each time a page is built.
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getActivity());

            // Tabs 0 and 1 share one recipe: fetch the on-call record for a date, resolve its
            // pharmacies, then list each city followed by its on-call pharmacies, ordered by name
            // or by distance.
            if (position == 0) { // On call
                OnCall onCall = null;
                String dateString;
                // Between midnight and morning the previous night's duty is still running, so the
                // on-call tab queries yesterday's date. This must agree with the header built in
                // getScrollingText for tab 0.
                if (TimeTools.isAfterMidnight()) {
                    dateString = FormattingTools.formatDate(TimeTools.getYesterday());
                } else {
                    dateString = FormattingTools.formatDate(TimeTools.getToday());
                }
                // A null result means no duty record exists for that date. The empty vector then
                // yields a list of bare city headers.
                onCall = databaseHelper.getOnCallByDate(dateString);
                Vector<Pharmacy> onCallPharmacies;
                if (onCall == null) {
                    onCallPharmacies = new Vector<>();
                } else {
                    onCallPharmacies = databaseHelper.getSelectedPharmacies(onCall);
                }
                // Every city is fetched, including cities with no on-call pharmacy, so such cities
                // still appear as headers with nothing under them.
                Vector<City> cities = databaseHelper.getAllCities();

                Map<String, Locality> allLocalitiesMap = databaseHelper.getAllLocalitiesMap();

                // Without a location, cities are ordered by getLocalizationName and pharmacies by
                // getName, both with case-sensitive String.compareTo.
                if (lastLocation == null) {
                    Collections.sort(cities, new Comparator<City>() {
                        @Override
                        public int compare(City lhs, City rhs) {
                            return lhs.getLocalizationName().compareTo(rhs.getLocalizationName());
                        }
                    });
                    Collections.sort(onCallPharmacies, new Comparator<Pharmacy>() {
                        @Override
                        public int compare(Pharmacy lhs, Pharmacy rhs) {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                    // Flattens into one list of headers and rows. For example, cities sorted as
                    // [A, B] with pharmacies [p1 in B, p2 in A] give [A, p2, B, p1]. A pharmacy
                    // whose locality's city matches none of the cities is left out.
                    Vector<Place> placesInList = new Vector<>();
                    for (City city : cities) {
                        placesInList.add(city);
                        for (Pharmacy pharmacy : onCallPharmacies) {
                            Locality locality = allLocalitiesMap.get(pharmacy.getLocalityUUID());
                            // The pharmacy reaches its city through its locality: pharmacy
                            // locality UUID → Locality → city UUID.
                            if (locality.getCityUUID().equals(city.getUUID())) {
                                placesInList.add(pharmacy);
                            }
                        }
                    }
                    // PlacesListAdapter receives no distances, matching the name-ordered case.
                    ListAdapter placesListAdapter = new PlacesListAdapter(getActivity(), placesInList);
                    listView.setAdapter(placesListAdapter);
                } else {
                    // Distances are measured from lastLocation. The returned map may lack some
                    // pharmacies, and the comparators below handle a missing value.
                    final Map<Pharmacy, Float> pharmaciesWithDistances = LocationTools.getNearbyPharmaciesAndDistance(databaseHelper, onCallPharmacies, LocationTools.getGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), 100000f);

                    // Order on call list of pharmacies by distance
                    Collections.sort(onCallPharmacies, new Comparator<Pharmacy>() {
                        @Override
                        public int compare(Pharmacy lhs, Pharmacy rhs) {
                            Float lhsFloat = pharmaciesWithDistances.get(lhs);
                            Float rhsFloat = pharmaciesWithDistances.get(rhs);
                            if (lhsFloat != null && rhsFloat != null) {
                                // Nearest first. A place with no distance entry goes after those
                                // with one, here and in the comparators below.
                                return Float.compare(lhsFloat, rhsFloat);
                            } else {
                                Log.e(TAG,
                                        "Invalid null argument(s): lhs:" + lhs + "->" + lhsFloat +
                                                ", rhs:" + rhs + "->" + rhsFloat);
                                // Boolean.compare puts the non-null side first. For example, with
                                // lhs at 1.2 and rhs missing, compare(false, true) is -1, so lhs
                                // sorts earlier; two missing values compare equal.
                                return Boolean.compare(lhsFloat == null, rhsFloat == null);
                            }
                        }
                    });

                    // Index from city UUID to City, used to resolve each pharmacy's city in the
                    // loop below.
                    final Map<String, City> citiesMap = new HashMap<>();
                    for (City city : cities) {
                        citiesMap.put(city.getUUID(), city);
                    }
                    // Each city gets the smallest distance among its on-call pharmacies. For
                    // example, pharmacies at 3.0 and 1.5 in city X give X the value 1.5. Cities
                    // with no on-call pharmacy get no entry.
                    final Map<City, Float> citiesWithDistances = new HashMap<>();
                    for (Pharmacy pharmacy : onCallPharmacies) {
                        // Assign to every city the distance of the closest pharmacy.
                        String cityUUID = allLocalitiesMap.get(pharmacy.getLocalityUUID()).getCityUUID();
                        City city = citiesMap.get(cityUUID);
                        if (!citiesWithDistances.containsKey(city)) {
                            citiesWithDistances.put(city, pharmaciesWithDistances.get(pharmacy));
                        } else {
                            float currentClosestPharmacyDistanceInCity = citiesWithDistances.get(city);
                            float newPharmacyDistance = pharmaciesWithDistances.get(pharmacy);
                            if (newPharmacyDistance < currentClosestPharmacyDistanceInCity) {
                                citiesWithDistances.put(city, newPharmacyDistance);
                            }
                        }
                    }

                    // Order on call list of localities added by the pharmacies by city distance
                    Collections.sort(cities, new Comparator<City>() {
                        @Override
                        public int compare(City lhs, City rhs) {
                            Float lhsFloat = citiesWithDistances.get(lhs);
                            Float rhsFloat = citiesWithDistances.get(rhs);
                            if (lhsFloat != null && rhsFloat != null) {
                                return Float.compare(lhsFloat, rhsFloat);
                            } else {
                                Log.e(TAG,
                                        "Invalid null argument(s): lhs:" + lhs + "->" + lhsFloat +
                                                ", rhs:" + rhs + "->" + rhsFloat);
                                return Boolean.compare(lhsFloat == null, rhsFloat == null);
                            }
                        }
                    });
                    // Same flattening as the name-ordered branch. Within each city, pharmacies now
                    // follow the distance order set above.
                    Vector<Place> placesInList = new Vector<>();
                    for (City city : cities) {
                        placesInList.add(city);
                        for (Pharmacy pharmacy : onCallPharmacies) {
                            Locality locality = allLocalitiesMap.get(pharmacy.getLocalityUUID());
                            if (locality.getCityUUID().equals(city.getUUID())) {
                                placesInList.add(pharmacy);
                            }
                        }
                    }
                    // NearbyPlacesListAdapter also gets the distance map, so rows can be shown
                    // together with their distance.
                    ListAdapter placesListAdapter = new NearbyPlacesListAdapter(getActivity(), placesInList, pharmaciesWithDistances);
                    listView.setAdapter(placesListAdapter);
                }
            } else if (position == 1) { // Next day
                OnCall onCall = null;
                String dateString;

                // After midnight the next duty is today's, otherwise tomorrow's. This matches the
                // tab 1 header from getScrollingText.
                if (TimeTools.isAfterMidnight()) {
                    dateString = FormattingTools.formatDate(TimeTools.getToday());
                } else {
                    dateString = FormattingTools.formatDate(TimeTools.getTomorrow());
                }
                // As in tab 0, a missing record leaves only empty city headers.
                onCall = databaseHelper.getOnCallByDate(dateString);
                Vector<Pharmacy> onCallPharmacies;
                if (onCall == null) {
                    onCallPharmacies = new Vector<>();
                } else {
                    onCallPharmacies = databaseHelper.getSelectedPharmacies(onCall);
                }
                Vector<City> cities = databaseHelper.getAllCities();

                Map<String, Locality> allLocalitiesMap = databaseHelper.getAllLocalitiesMap();

                // Name ordering when there is no location, identical to tab 0.
                if (lastLocation == null) {
                    Collections.sort(cities, new Comparator<City>() {
                        @Override
                        public int compare(City lhs, City rhs) {
                            return lhs.getLocalizationName().compareTo(rhs.getLocalizationName());
                        }
                    });
                    Collections.sort(onCallPharmacies, new Comparator<Pharmacy>() {
                        @Override
                        public int compare(Pharmacy lhs, Pharmacy rhs) {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                    Vector<Place> placesInList = new Vector<>();
                    for (City city : cities) {
                        placesInList.add(city);
                        for (Pharmacy pharmacy : onCallPharmacies) {
                            Locality locality = allLocalitiesMap.get(pharmacy.getLocalityUUID());
                            if (locality.getCityUUID().equals(city.getUUID())) {
                                placesInList.add(pharmacy);
                            }
                        }
                    }
                    ListAdapter placesListAdapter = new PlacesListAdapter(getActivity(), placesInList);
                    listView.setAdapter(placesListAdapter);
                } else {
                    // Distances for the next-day pharmacies, measured from lastLocation as in tab
                    // 0.
                    final Map<Pharmacy, Float> pharmaciesWithDistances = LocationTools.getNearbyPharmaciesAndDistance(databaseHelper, onCallPharmacies, LocationTools.getGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), 100000f);

                    // Order on call list of pharmacies by distance
                    Collections.sort(onCallPharmacies, new Comparator<Pharmacy>() {
                        @Override
                        public int compare(Pharmacy lhs, Pharmacy rhs) {
                            Float lhsFloat = pharmaciesWithDistances.get(lhs);
                            Float rhsFloat = pharmaciesWithDistances.get(rhs);
                            if (lhsFloat != null && rhsFloat != null) {
                                return Float.compare(lhsFloat, rhsFloat);
                            } else {
                                // Same missing-distance rule as tab 0, but this comparator writes
                                // no log line.
                                return Boolean.compare(lhsFloat == null, rhsFloat == null);
                            }
                        }
                    });

                    final Map<String, City> citiesMap = new HashMap<>();
                    for (City city : cities) {
                        citiesMap.put(city.getUUID(), city);
                    }
                    // Nearest-pharmacy distance per city, built the same way as in tab 0.
                    final Map<City, Float> citiesWithDistances = new HashMap<>();
                    for (Pharmacy pharmacy : onCallPharmacies) {
                        // Assign to every city the distance of the closest pharmacy.
                        String cityUUID = allLocalitiesMap.get(pharmacy.getLocalityUUID()).getCityUUID();
                        City city = citiesMap.get(cityUUID);
                        if (!citiesWithDistances.containsKey(city)) {
                            citiesWithDistances.put(city, pharmaciesWithDistances.get(pharmacy));
                        } else {
                            float currentClosestPharmacyDistanceInCity = citiesWithDistances.get(city);
                            float newPharmacyDistance = pharmaciesWithDistances.get(pharmacy);
                            if (newPharmacyDistance < currentClosestPharmacyDistanceInCity) {
                                citiesWithDistances.put(city, newPharmacyDistance);
                            }
                        }
                    }

                    // Order on call list of localities added by the pharmacies by city distance
                    Collections.sort(cities, new Comparator<City>() {
                        @Override
                        public int compare(City lhs, City rhs) {
                            Float lhsFloat = citiesWithDistances.get(lhs);
                            Float rhsFloat = citiesWithDistances.get(rhs);
                            if (lhsFloat != null && rhsFloat != null) {
                                return Float.compare(lhsFloat, rhsFloat);
                            } else {
                                Log.e(TAG,
                                        "Invalid null argument(s): lhs:" + lhs + "->" + lhsFloat +
                                                ", rhs:" + rhs + "->" + rhsFloat);
                                return Boolean.compare(lhsFloat == null, rhsFloat == null);
                            }
                        }
                    });
                    // City headers each followed by that city's pharmacies, in distance order.
                    Vector<Place> placesInList = new Vector<>();
                    for (City city : cities) {
                        placesInList.add(city);
                        for (Pharmacy pharmacy : onCallPharmacies) {
                            Locality locality = allLocalitiesMap.get(pharmacy.getLocalityUUID());
                            if (locality.getCityUUID().equals(city.getUUID())) {
                                placesInList.add(pharmacy);
                            }
                        }
                    }
                    ListAdapter placesListAdapter = new NearbyPlacesListAdapter(getActivity(), placesInList, pharmaciesWithDistances);
                    listView.setAdapter(placesListAdapter);
                }
            } else { // All pharmacies
                // The all-pharmacies tab lists every pharmacy, with no on-call filter and no
                // dependence on the time of day.
                Vector<Pharmacy> allPharmacies = databaseHelper.getAllPharmacies();
                if (lastLocation == null) {
                    // Without a location there is no sort, so rows appear in the order
                    // getAllPharmacies returns them.
                    PharmaciesListAdapter pharmaciesListAdapter = new PharmaciesListAdapter(getActivity(), allPharmacies);
                    listView.setAdapter(pharmaciesListAdapter);
                } else {
                    // Distances for every pharmacy from lastLocation, using the same radius
                    // argument as the on-call tabs.
                    final Map<Pharmacy, Float> pharmaciesWithDistances = LocationTools.getNearbyPharmaciesAndDistance(databaseHelper, allPharmacies, LocationTools.getGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), 100000f);
                    // A pharmacy with no distance entry goes after those with one.
                    Collections.sort(allPharmacies, (lhs,rhs) -> {
                        Float lhsFloat = pharmaciesWithDistances.get(lhs);
                        Float rhsFloat = pharmaciesWithDistances.get(rhs);
                        if (lhsFloat != null && rhsFloat != null) {
                            return Float.compare(lhsFloat, rhsFloat);
                        } else {
                            return Boolean.compare(lhsFloat == null, rhsFloat == null);
                        }
                    });

                    // Cities come from the values of the city map rather than from getAllCities,
                    // and are ordered only by the sort below.
                    Vector<City> cities = new Vector<>();
                    cities.addAll(databaseHelper.getAllCitiesMap().values());
                    // Unlike tabs 0 and 1, city distances here come directly from
                    // getNearbyCitiesAndDistance with a larger radius argument, not from the
                    // nearest pharmacy. A city without an entry sorts last.
                    final Map<City, Float> citiesWithDistances = LocationTools.getNearbyCitiesAndDistance(databaseHelper, cities, LocationTools.getGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), 300000f);
                    Collections.sort(cities, (lhs, rhs) -> {
                        Float lhsFloat = citiesWithDistances.get(lhs);
                        Float rhsFloat = citiesWithDistances.get(rhs);
                        if (lhsFloat != null && rhsFloat != null) {
                            return Float.compare(lhsFloat, rhsFloat);
                        } else {
                            return Boolean.compare(lhsFloat == null, rhsFloat == null);
                        }
                    });

                    // Grouping pharmacies under cities is left to PharmaciesInCitiesListAdapter,
                    // which receives both sorted vectors and the pharmacy distances.
                    PharmaciesInCitiesListAdapter pharmaciesInCitiesListAdapter = new PharmaciesInCitiesListAdapter(getActivity(), allPharmacies, pharmaciesWithDistances, cities);
                    listView.setAdapter(pharmaciesInCitiesListAdapter);
                }
            }
            // The returned view is the key that isViewFromObject compares and destroyItem later
            // removes.
            return view;
        }

        /**
         * Destroy the item from the {@link ViewPager}. In our case this is simply removing the
         * {@link View}.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem, so the cast holds.
            container.removeView((View) object);
        }

        /**
         * Return {@link PagerAdapter#POSITION_NONE} to force the ViewPager to call
         * {@link #destroyItem(ViewGroup, int, Object)} for every position. This ensures that
         * the pages are rebuilt when the data set changes.
         */
        @Override
        public int getItemPosition(Object object) {
            // Every notifyDataSetChanged therefore re-runs instantiateItem, with its database
            // queries and sorts, for each page the ViewPager keeps.
            return POSITION_NONE;
        }
    }

}
