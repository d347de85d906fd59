/*
 * Exercises ActivityHome: its three tabs, the first-launch sync and location prompt, on-call lists
 * chosen by the local hour, the all-pharmacies list, distances, menu items and the prompt about
 * another app. Rows are read as text through AndroidHost helpers, and locate() supplies a position
 * so the lists regroup by city and show distances in km. Time-dependent tests first set the
 * default zone to fix the local hour, then store on-call data for yesterday, today and tomorrow in
 * that zone. The @After method undoes the zone on the JVM and on the two shared FormattingTools
 * formatters. Syncs and service starts are run by hand, and the main looper is idled after each
 * step.
 */
package com.priviza.pharmacyguidecy.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.priviza.pharmacyguidecy.BackendStandIn;
import com.priviza.pharmacyguidecy.Model;
import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.OnCall;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;
import com.priviza.pharmacyguidecy.sync.SyncService;
import com.priviza.pharmacyguidecy.util.FormattingTools;
import com.priviza.pharmacyguidecy.util.TimeTools;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.priviza.pharmacyguidecy.AndroidHost.handles;
import static com.priviza.pharmacyguidecy.AndroidHost.locate;
import static com.priviza.pharmacyguidecy.AndroidHost.menuItem;
import static com.priviza.pharmacyguidecy.AndroidHost.snackbars;
import static com.priviza.pharmacyguidecy.AndroidHost.tab;
import static com.priviza.pharmacyguidecy.AndroidHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @ClassRule
    public static final BackendStandIn backend = new BackendStandIn();
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        // Null makes TimeZone fall back to the system zone. The static formatters keep whatever
        // zone was set on them, so they are reset as well; otherwise later tests would format
        // dates in this test's zone.
        TimeZone.setDefault(null);
        FormattingTools.DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        FormattingTools.DAY_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Makes the local time of day the given hour, through the default time zone.
     */
    private static void atHour(int hour) {
        // The wanted hour minus the current UTC hour gives the whole-hour offset. For example,
        // wanting 3 at 20:00 UTC gives -17.
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Folds the offset into -12..+14. For example, -17 becomes +7, so 20:00 UTC reads as
        // 03:00. Wanting 21 at 02:00 UTC gives 19, which folds to -5.
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        // %+03d always prints a sign and at least two digits, giving names such as GMT+07:00 or
        // GMT-05:00.
        TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
        TimeZone.setDefault(zone);
        // The shared formatters get the same zone, so the stored dates and the day headers match
        // the chosen local day.
        FormattingTools.DATE_FORMAT.setTimeZone(zone);
        FormattingTools.DAY_FORMAT.setTimeZone(zone);
    }

    /**
     * Syncs, then stores on-call lists for yesterday, today and tomorrow.
     */
    private static void storeData(String yesterday, String today, String tomorrow) {
        // Syncing first provides the pharmacies the ids refer to. Each list is a comma-separated
        // string of pharmacy ids, where 1 is Alpha, 2 Beta, 3 Gamma, 4 Delta, 5 Epsilon and 6
        // Zeta. TimeTools dates follow the default zone, so atHour must run before this.
        BackendStandIn.sync();
        DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).insertOrUpdateOnCalls(new ArrayList<>(Arrays.asList(
                new OnCall(FormattingTools.formatDate(TimeTools.getYesterday()), yesterday),
                new OnCall(FormattingTools.formatDate(TimeTools.getToday()), today),
                new OnCall(FormattingTools.formatDate(TimeTools.getTomorrow()), tomorrow))));
    }

    private static ActivityHome openHome() {
        // setup() takes the activity through create, start and resume; the idle then runs whatever
        // it posted to the main looper.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }


    @Test
    public void theFirstLaunchShowsThreeTabsSyncsOnceAndOffersLocationSettings() {
        ActivityHome home = openHome();
        assertEquals(Arrays.asList("On call now", "Next day", "All pharmacies"), texts(home.findViewById(R.id.sliding_tabs)));
        // With no location on first launch, a snackbar offers an action. Child 1 of the
        // coordinator layout is taken as that snackbar, and its action must open the system
        // location settings.
        assertEquals(Arrays.asList("Cannot get location", "Enable location"), snackbars(home));
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.coordinator_layout)).getChildAt(1)).findViewById(
                android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // The first launch started a sync with ACTION_SYNC_ALL. It is run here by hand so the
        // result snackbar can be checked.
        Intent sync = shadowOf(application).getNextStartedService();
        assertEquals(SyncService.ACTION_SYNC_ALL, sync.getAction());
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Synchronization completed successfully"), snackbars(home));
        // Index 6 is the sixth pharmacy after the "All pharmacies" header, which shows the synced
        // list appears without reopening the screen.
        assertEquals("Zeta Pharmacy | Athalassis 7, Στρόβολος, Λευκωσία", tab(home, 2).get(6));

        // A second launch after a successful sync must not start another sync service.
        openHome();
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void menuSynchronizeStartsASync() {
        ActivityHome home = openHome();
        // Drops the first-launch sync so the next started service can only come from the menu.
        shadowOf(application).clearStartedServices();
        assertTrue(home.onOptionsItemSelected(menuItem(R.string.Synchronize)));
        assertEquals(SyncService.ACTION_SYNC_ALL, shadowOf(application).getNextStartedService().getAction());
    }

    @Test
    public void onCallTabsListTheirDaysByCityAlphabeticallyThenNearestFirst() {
        // Noon keeps the now tab on today's list.
        atHour(12);
        // Today holds ids 6,3,1,5 and tomorrow holds 2,4,5.
        storeData("2", "6,3,1,5", "2,4,5");
        ActivityHome home = openHome();
        // With no location, city groups come in alphabetical order and so do the pharmacies within
        // each city, so Alpha (id 1) comes before Zeta (id 6) despite the stored order.
        assertEquals(Arrays.asList("On call today, " + FormattingTools.formatDay(new Date()), "Larnaca",
                "Epsilon Pharmacy | Ermou 12, Λάρνακα", "Limassol", "Gamma Pharmacy | Anexartisias 5, Λεμεσός",
                "Nicosia", "Alpha Pharmacy | Makariou 10, Λευκωσία", "Zeta Pharmacy | Athalassis 7, Στρόβολος, Λευκωσία"),
                tab(home, 0));

        // With a position, rows regroup by city and each row shows its distance in km to one
        // decimal, nearest first within a city. Here Nicosia (1.1) comes before Larnaca (36.3) and
        // Limassol (61.0).
        locate(35.16, 33.36);
        assertEquals(Arrays.asList("Nicosia", "1.1 | Alpha Pharmacy | Makariou 10, Λευκωσία",
                "3.3 | Zeta Pharmacy | Athalassis 7, Στρόβολος, Λευκωσία", "Larnaca", "36.3 | Epsilon Pharmacy | Ermou 12, Λάρνακα",
                "Limassol", "61.0 | Gamma Pharmacy | Anexartisias 5, Λεμεσός"), tab(home, 0).subList(1, 8));
        // The next-day tab applies the same regrouping to tomorrow's ids 2,4,5.
        assertEquals(Arrays.asList("Nicosia", "3.0 | Beta Pharmacy | Strovolou 25, Στρόβολος, Λευκωσία", "Larnaca",
                "36.3 | Epsilon Pharmacy | Ermou 12, Λάρνακα", "Limassol", "55.3 | Delta Pharmacy | Georgiou A 40, Γερμασόγεια, Λεμεσός"),
                tab(home, 1).subList(1, 7));

        // New data: an empty yesterday, and ids 1 and 5 on both today and tomorrow.
        storeData("", "1,5", "1,5");
        // Ten seconds of main-looper time pass so work the screen has delayed runs before the new
        // position arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        locate(34.92, 33.63);
        // Both on-call tabs must show the same regrouping, with Epsilon at 0.0 km from this
        // position.
        for (int position : new int[]{0, 1}) {
            assertEquals(Arrays.asList("Larnaca", "0.0 | Epsilon Pharmacy | Ermou 12, Λάρνακα", "Nicosia",
                    "37.1 | Alpha Pharmacy | Makariou 10, Λευκωσία", "Limassol"), tab(home, position).subList(1, 6));
        }
    }

    @Test
    public void theOnCallTabsReadLastNightsListBefore8AndTomorrowsFromThen() {
        String yesterday = "Beta Pharmacy | Strovolou 25, Στρόβολος, Λευκωσία";
        String today = "Alpha Pharmacy | Makariou 10, Λευκωσία";
        String tomorrow = "Zeta Pharmacy | Athalassis 7, Στρόβολος, Λευκωσία";
        String until8 = " (until 8am next morning)";
        // The three hours cover three cases: 3 is before 8am, 12 is daytime and 21 is evening.
        // Each pass sets a new zone and re-stores the data, because yesterday, today and tomorrow
        // move with the zone.
        for (int hour : new int[]{3, 12, 21}) {
            atHour(hour);
            storeData("2", "1", "6");
            ActivityHome home = openHome();
            List<String> now = tab(home, 0);
            List<String> next = tab(home, 1);
            String yesterdayDay = FormattingTools.formatDay(TimeTools.getYesterday());
            String todayDay = FormattingTools.formatDay(TimeTools.getToday());
            String tomorrowDay = FormattingTools.formatDay(TimeTools.getTomorrow());
            // Before 8am, the now tab still shows last night's list under yesterday's date with
            // the until-8am note, and the next tab shows today's list.
            if (hour == 3) {
                assertEquals(Arrays.asList("On call tonight, " + yesterdayDay + until8, yesterday), Arrays.asList(now.get(0), now.get(4)));
                assertEquals(Arrays.asList("On call tomorrow, " + todayDay, today), Arrays.asList(next.get(0), next.get(4)));
            } else {
                // From 8am, the now tab shows today's list, headed "today" at noon and "tonight"
                // in the evening, and the next tab shows tomorrow's list.
                String header = hour == 12 ? "On call today, " + todayDay : "On call tonight, " + todayDay + until8;
                assertEquals(Arrays.asList(header, today), Arrays.asList(now.get(0), now.get(4)));
                assertEquals(Arrays.asList("On call tomorrow, " + tomorrowDay, tomorrow), Arrays.asList(next.get(0), next.get(4)));
            }
        }
    }

    @Test
    public void allPharmaciesAreAlphabeticalThenGroupedUnderTheNearestCitiesWithDistances() {
        // No zone or on-call data is needed here, because this tab uses only the synced
        // pharmacies.
        BackendStandIn.sync();
        ActivityHome home = openHome();
        assertEquals(Arrays.asList("All pharmacies", "Alpha Pharmacy | Makariou 10, Λευκωσία",
                "Beta Pharmacy | Strovolou 25, Στρόβολος, Λευκωσία", "Delta Pharmacy | Georgiou A 40, Γερμασόγεια, Λεμεσός",
                "Epsilon Pharmacy | Ermou 12, Λάρνακα", "Gamma Pharmacy | Anexartisias 5, Λεμεσός",
                "Zeta Pharmacy | Athalassis 7, Στρόβολος, Λευκωσία"), tab(home, 2));

        // A position near Limassol puts Limassol first, nearest pharmacy first (2.7 before 3.6).
        // Larnaca comes before Nicosia even though Beta at 55.5 km is nearer than Epsilon at 58.4
        // km, so city order does not follow pharmacy distances.
        locate(34.70, 33.05);
        assertEquals(Arrays.asList("All pharmacies", "Limassol", "2.7 | Gamma Pharmacy | Anexartisias 5, Λεμεσός",
                "3.6 | Delta Pharmacy | Georgiou A 40, Γερμασόγεια, Λεμεσός", "Larnaca", "58.4 | Epsilon Pharmacy | Ermou 12, Λάρνακα",
                "Nicosia", "55.5 | Beta Pharmacy | Strovolou 25, Στρόβολος, Λευκωσία"), tab(home, 2).subList(0, 8));

        // recreate() replaces the activity with a new instance, which must still regroup when a
        // position arrives.
        home = Robolectric.buildActivity(ActivityHome.class).setup().recreate().get();
        locate(35.16, 33.36);
        assertEquals(Arrays.asList("Nicosia", "1.1 | Alpha Pharmacy | Makariou 10, Λευκωσία"), tab(home, 2).subList(1, 3));
    }

    @Test
    public void distancesFrom100KmShowAsMoreThan99() {
        atHour(12);
        storeData("", "1,3", "");
        ActivityHome home = openHome();
        // A position this far away puts the on-call pharmacies 100 km or more off, and such
        // distances show as ">99" instead of a number.
        locate(36.40, 32.20);
        assertTrue(tab(home, 0).contains(">99 | Alpha Pharmacy | Makariou 10, Λευκωσία"));
    }

    @Test
    public void menuAboutOpensTheAboutScreen() {
        ActivityHome home = openHome();
        assertTrue(home.onOptionsItemSelected(menuItem(R.string.About)));
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
        ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        assertTrue(texts(screen.findViewById(android.R.id.content)).contains(screen.getString(R.string.about_text)));
    }

    @Test
    public void theNewAppPromptComesAWeekAfterFirstUseAndKeepsEachAnswer() throws Exception {
        // Eight days back puts first use more than a week ago, so the prompt is due on this
        // launch.
        long eightDaysAgo = System.currentTimeMillis() - 8 * TimeTools.MILLISECONDS_IN_A_DAY;
        // commit() writes synchronously, so the value is in place before the activity reads it.
        application.getSharedPreferences("installation", 0).edit().putLong("first_use_timestamp", eightDaysAgo).commit();

        ActivityHome home = openHome();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We've got a new app", shadowOf(prompt).getTitle().toString());
        // The neutral answer postpones the question; the next time is checked to be more than six
        // days ahead.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!prompt.isShowing());
        long nextWeek = Model.getTimeForNextQuestionToInstallCFG(application);
        assertTrue(nextWeek > System.currentTimeMillis() + 6 * TimeTools.MILLISECONDS_IN_A_DAY);

        // Zero makes the prompt due again.
        Model.setTimeForNextQuestionToInstallCFG(application, 0);
        openHome();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative answer stores Long.MAX_VALUE, a time that is never reached, so the prompt
        // is not asked again.
        assertEquals(Long.MAX_VALUE, Model.getTimeForNextQuestionToInstallCFG(application));
        // Clearing the recorded dialogs means a null latest dialog proves the next launch showed
        // none.
        ShadowAlertDialog.reset();
        openHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Model.setTimeForNextQuestionToInstallCFG(application, 0);
        home = openHome();
        // With checkActivities on, Robolectric starts only intents some activity resolves, so an
        // https viewer is registered before the click.
        shadowOf(application).checkActivities(true);
        handles(Intent.ACTION_VIEW, "https", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer opens the other app's store page through ACTION_VIEW.
        assertEquals("https://play.google.com/store/apps/details?id=com.priviza.fuelguidecy",
                shadowOf(home).getNextStartedActivity().getDataString());
    }
}
