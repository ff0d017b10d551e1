/*
 * Checks the home screen of a signed-in driver against the test server. It covers the location-off
 * prompt, choosing a route to save a journey and start LocationUploader, and the toasts for failed
 * route fetches. It also covers card swipes typed as key events, stopping a journey, the screen
 * wake lock and signing out. Each test answers the paths it needs and acts through the views, then
 * reads the posted forms, toasts, started intents and stored user state.
 */
package com.belsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.belsavia.models.BelsaviaUserManager;
import com.belsavia.tracking.CompactLocation;
import com.belsavia.tracking.LocationUploader;
import com.belsavia.views.HomeScreen;
import com.belsavia.views.R;
import com.belsavia.views.Splash;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends ServerTestBase {

    @Before
    public void signedIn() throws Exception {
        signIn();
    }

    private static String text(HomeScreen home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Taps the positive button of the newest dialog, then idles the main looper so whatever the
     * click posts has run before the caller checks.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheDriverAndOffersLocationSettingsWhenLocationIsOff() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and the network provider are switched off before the screen is built, since
        // the dialog is already expected once setup returns.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeScreen home = Robolectric.setupActivity(HomeScreen.class);

        assertEquals("Maria", text(home, R.id.textView5));
        assertEquals("maria@school.test", text(home, R.id.textView7));
        assertEquals("Start Tracking", text(home, R.id.textView));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Not enabled", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void pickingARouteStartsTheJourneyAndTracking() throws Exception {
        answer("drivermanage/get_routes", "{\"status\":1,\"routes\":[{\"ID\":3,\"name\":\"North\"},{\"ID\":4,\"name\":\"South\"}]}");
        // The saved journey's ID_journey, 55, is what the service intent and the stored journey id
        // must carry below.
        answer("drivermanage/save_journey", "{\"status\":1,\"msg\":\"ok\",\"ID_journey\":55}");
        HomeScreen home = Robolectric.setupActivity(HomeScreen.class);
        ((Switch) home.findViewById(R.id.switch3)).setChecked(true);
        // With no journey running, tapping lll fetches the routes; settle lets the fetch finish
        // and the route list dialog open.
        home.findViewById(R.id.lll).performClick();
        settle();

        AlertDialog routes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("South", routes.getListView().getAdapter().getItem(1));
        // Position 1 is South, whose ID 4 must come back as ID_route.
        routes.getListView().performItemClick(null, 1, 1);
        settle();

        assertEquals("4", sent("drivermanage/save_journey").get(0).get("ID_route"));
        assertEquals("2", sent("drivermanage/save_journey").get(0).get("direction"));
        // The started service gets journey 55 from the server, user 7 from signIn and direction 2
        // from the switch.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationUploader.class.getName(), service.getComponent().getClassName());
        assertEquals(55, service.getIntExtra("journey", -1));
        assertEquals(7, service.getIntExtra("user", -1));
        assertEquals(2, service.getIntExtra("direction", -1));
        assertEquals(55, new BelsaviaUserManager(app).getJourneyID());
        assertTrue(BelsaviaUserManager.isTracking());

        tracking();
        // The intent home started next is used to build a fresh HomeScreen. Because tracking()
        // makes LocationUploader look like a running service, the new screen offers Stop Tracking.
        HomeScreen restarted = Robolectric.buildActivity(HomeScreen.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Stop Tracking", text(restarted, R.id.textView));
    }

    @Test
    public void routeErrorsAreShown() throws Exception {
        HomeScreen home = Robolectric.setupActivity(HomeScreen.class);
        // Each case pairs a get_routes reply with its toast: status 0 shows the server's msg, a
        // reply without status shows "Data error", and no answer at all, a 404, shows "Network
        // error".
        String[][] cases = {
                {"{\"status\":0,\"msg\":\"No routes\"}", "No routes"},
                {"{\"routes\":[]}", "Data error"},
                {null, "Network error"}};
        for (String[] c : cases) {
            // answer with no JSON leaves the path an empty queue, which the test server answers
            // with 404.
            if (c[0] == null) answer("drivermanage/get_routes"); else answer("drivermanage/get_routes", c[0]);
            home.findViewById(R.id.lll).performClick();
            settle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Types the card number one key-up at a time and ends it with Enter, so 4, 1, 7 makes card
     * "417".
     */
    private static void swipe(HomeScreen home, int... keys) {
        for (int key : keys) home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void swipedCardIsQueuedAndNamesTheStudent() throws Exception {
        tracking();
        answer("drivermanage/get_all_students_tracking", "{\"status\":1,\"student_data\":["
                + "{\"student_name\":\"Ana\",\"stop\":\"Mill Lane\",\"rfid_no\":\"417\",\"status\":0},"
                + "{\"student_name\":\"Ben\",\"stop\":\"Church\",\"rfid_no\":\"418\",\"status\":0}]}");
        HomeScreen home = Robolectric.setupActivity(HomeScreen.class);
        // settle lets the student list fetch finish; it is posted with journey 55 from tracking().
        settle();
        assertEquals("55", sent("drivermanage/get_all_students_tracking").get(0).get("ID_journey"));

        swipe(home, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_7);
        CompactLocation queued = LocationUploader.my_queue.peek();
        assertEquals("417", queued.getRFID());
        assertEquals(55, queued.getJourney());
        assertEquals("Ana\n Swipe Successfull", text(home, R.id.swipe_ind));

        // A second swipe within the first one's 1.5 s keeps its own message past that time.
        Thread.sleep(800);
        swipe(home, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_8);
        // Worked times: the first swipe at 0 ms would clear at 1500, the second comes at about 800
        // and would clear at about 2300, and the check runs at about 1700, so Ben's message must
        // still show.
        Thread.sleep(900);
        shadowOf(Looper.getMainLooper()).idle();
        // Each swipe adds its own point, so two are queued.
        assertEquals(2, LocationUploader.my_queue.size());
        assertEquals("Ben\n Swipe Successfull", text(home, R.id.swipe_ind));
        assertEquals(View.VISIBLE, home.findViewById(R.id.swipe_ind).getVisibility());
    }

    @Test
    public void stoppingTheJourneyStopsTrackingOnConfirm() throws Exception {
        tracking();
        answer("drivermanage/stop_journey", "{\"status\":1,\"msg\":\"stopped\"}");
        HomeScreen home = Robolectric.setupActivity(HomeScreen.class);
        // With tracking() in place the screen shows a running journey, so tapping lll asks for
        // confirmation before stopping.
        home.findViewById(R.id.lll).performClick();
        confirm();
        settle();

        assertEquals("55", sent("drivermanage/stop_journey").get(0).get("ID_journey"));
        assertEquals(LocationUploader.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(-1, new BelsaviaUserManager(app).getJourneyID());
        assertFalse(BelsaviaUserManager.isTracking());
    }

    @Test
    public void oneScreenLockIsHeldUntilTheJourneyStops() throws Exception {
        tracking();
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // recreate builds a new activity; the first lock must be released and the new one held, so
        // one lock is held at a time.
        controller.recreate();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(first.isHeld());
        assertTrue(lock.isHeld());

        // A stop that fails keeps the screen on, and the driver can stop again.
        HomeScreen home = controller.get();
        home.findViewById(R.id.lll).performClick();
        confirm();
        // stop_journey has no answer yet, so the server returns 404 and the screen toasts "Network
        // error".
        settle();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isHeld());
        answer("drivermanage/stop_journey", "{\"status\":1,\"msg\":\"stopped\"}");
        home.findViewById(R.id.lll).performClick();
        confirm();
        settle();
        assertFalse(lock.isHeld());
    }

    @Test
    public void signingOutForgetsTheDriver() throws Exception {
        HomeScreen home = Robolectric.setupActivity(HomeScreen.class);
        home.findViewById(R.id.button4).performClick();
        confirm();

        assertEquals(Splash.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Constructing the manager reloads the stored driver, so isUserIN reflects what sign-out
        // left in storage.
        new BelsaviaUserManager(app);
        assertFalse(BelsaviaUserManager.isUserIN());
    }
}
