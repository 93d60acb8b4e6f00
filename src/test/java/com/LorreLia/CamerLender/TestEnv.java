/*
 * Sets up one device, one server and one app process per test, and offers the steps the screen
 * tests build on. setUpDevice resets the singletons and starts the server before anything reads
 * them. tearDownServer ends the map activity before stopping the server. launch or startMap must
 * run first, because login, the state waits and openNewTaskForm all use map, and the fields map,
 * mapController and formIntent carry state between helpers within one test. Tests seed server data
 * with serverTask or ApiServer calls and poll for its effects with waitFor, which pumps the main
 * looper.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import apiserver.ApiServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shared setup of the screen tests: the server replacement runs on 127.0.0.1:9903 for each test, the
 * app's singletons start fresh (as in a new process), and the device is set up as a user's would be:
 * permissions granted, GPS on at {@link #LAT}/{@link #LNG}, network on.
 * {@link #startMap()} launches actMainMap from the launcher intent and waits until the tasks
 * around the device are drawn; {@link #login} signs a user in as actLogins hands it back (request 600)
 * (started from the menu's User Logins, with the provider's flag set) and waits until UserAuthTask has found or created it on the server; {@link #waitFor} runs the main
 * looper while background work (AsyncTask, threads, HTTPS) goes on; {@link #openNewTaskForm} long-presses the map
 * and opens the new-task form from the dropped marker, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestEnv {
    /**
     * The device position. Tests place tasks by adding to LAT, where 0.0001 degree of latitude is
     * about 11 m.
     */
    static final double LAT = 48.8566, LNG = 2.3522;

    Application app;
    /**
     * Kept so tearDownServer can run the activity's ending lifecycle; it is null when a test never
     * launched.
     */
    ActivityController<actMainMap> mapController;
    actMainMap map;

    @Before
    public void setUpDevice() throws Exception {
        // The singletons are replaced before the server starts and the map launches, so no app
        // state from an earlier test reaches the new map.
        fresh(DeviceState.class);
        fresh(AppGlobals.class);
        // start stops any running server and reloads the config, emptying users, tasks, logs and
        // the media folder, so server data never carries over between tests.
        ApiServer.start(9903);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Providers and position are set before any launch, so they are already in place when the
        // map starts.
        setLocation(LAT, LNG);
    }

    @After
    public void tearDownServer() {
        // Skipped when the test never launched a map.
        if (mapController != null) {
            mapController.pause().stop().destroy();
        }
        ApiServer.stop();
    }

    /**
     * Needs a no-argument constructor, which may be private, and a static field named instance.
     * f.set with a null target works only on a static field, and a missing member fails setUp.
     */
    static void fresh(Class<?> singleton) throws Exception {
        Constructor<?> c = singleton.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, c.newInstance());
    }

    void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled and given the same fix, with accuracy 5 and the current time,
        // so whichever one the app asks for reports the device position.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location loc = new Location(provider);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAccuracy(5);
            loc.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(loc);
        }
    }

    /**
     * Checks the condition before each pass, so one that already holds returns after a single
     * final idle. Otherwise it idles the main looper and sleeps 20 ms so background threads can
     * progress. After 20 seconds it fails with "timed out waiting for" followed by what.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle so that callbacks posted by the work that met the condition run before the
        // test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps the main looper about every 20 ms for at least ms milliseconds, for waits with no
     * condition. idleFor(500) makes up to about 25 passes, fewer when an idle takes long.
     */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            waitFor("idle", () -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher's start of the app; with termsAccepted the first-run dialog was accepted before. */
    actMainMap launch(boolean termsAccepted) {
        // commit writes synchronously, so the flag is stored before setup starts the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("tcAccepted", termsAccepted).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume in one call.
        mapController = Robolectric.buildActivity(actMainMap.class, launcher).setup();
        map = mapController.get();
        return map;
    }

    /** Launches the app and waits for the config, the map and the task list around the device. */
    actMainMap startMap() {
        launch(true);
        // Waits for at least 250 here; helpers that follow a refresh wait for exactly 250 instead.
        waitFor("the task list", () -> map.appState.transitionState.stateCurrent >= 250);
        return map;
    }

    GoogleMap googleMap() {
        return AppGlobals.googleMap;
    }

    /**
     * Titles come in marker order with duplicates kept; the tests only use contains on the list.
     */
    List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker m : googleMap().getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    /** A pending task on the server, as the app posts it, open from an hour ago for a day. */
    static JSONObject serverTask(String ownerId, double lat, double lng, String offer, String units) throws Exception {
        // The date strings carry no zone and use the JVM's default zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = System.currentTimeMillis();
        Map<String, String> q = new HashMap<>();
        q.put("u_id", ownerId);
        q.put("task_lat", String.valueOf(lat));
        q.put("task_lon", String.valueOf(lng));
        q.put("task_offer", offer);
        q.put("task_offer_units", units);
        q.put("requ_categ", "Other");
        q.put("prod_type", "Photo");
        q.put("prod_public", "1");
        q.put("task_date_min", f.format(new Date(now - 3600000)));
        q.put("task_date_max", f.format(new Date(now + 86400000)));
        // Calls the stub directly rather than over HTTPS and returns the stored task object, so
        // later puts on it change the server's copy.
        return ApiServer.newTask(q);
    }

    /** Signs a user in as actLogins hands the result back to the map, and waits for UserAuthTask. */
    void login(String type, String id, String name, String email) {
        // Fills in the user state as a returning actLogins would. Only the flag matching type
        // becomes true, and none does for a type other than goog, fb or twi. The token is derived
        // from id, so an id of abc gives token-abc.
        AppGlobals.AppUserState u = map.appState.appUserState;
        u.isLoggedStarted = true;
        u.loggedIn = true;
        u.loggedType = type;
        u.isLoggedGoogle = type.equals("goog");
        u.isLoggedFbook = type.equals("fb");
        u.isLoggedTwitter = type.equals("twi");
        u.loggedUserId = id;
        u.userName = name;
        u.loggedEmail = email;
        u.loggedToken = "token-" + id;
        shadowOf(map).clickMenuItem(R.id.menu_Logins);
        Intent logins;
        // Skips other queued starts until the one whose action ends in .actLogins, then answers it
        // with RESULT_OK and no data.
        do {
            logins = shadowOf(map).getNextStartedActivityForResult().intent;
        } while (!logins.getAction().endsWith(".actLogins"));
        shadowOf(map).receiveResult(logins, Activity.RESULT_OK, null);
        // Tests read dbUser.id right after login, so login must not return before this flag turns
        // true.
        waitFor("the user on the server", () -> u.isFoundInDb);
    }

    /**
     * Intent of the last new-task form, for passing its result back to the map the way
     * TaskDetailsTest does with viewFormIntent.
     */
    Intent formIntent;

    /** Long-press on the map, then a tap on the dropped marker's info window opens the new-task form. */
    actRequForm openNewTaskForm(double lat, double lng) {
        // Centres the camera on the device at zoom 16, then requires the state to be exactly 250
        // again before the long-press.
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 16));
        idleFor(100);
        waitFor("the task list", () -> map.appState.transitionState.stateCurrent == 250);
        googleMap().longClickMap(new LatLng(lat, lng));
        // Checked straight after the long-press with no wait, so the marker must be added within
        // the click itself.
        assertTrue(markerTitles().contains("Request photo/video here"));
        googleMap().clickInfoWindow();
        // Takes the next queued start without skipping any, so it must be request 300; an earlier
        // start still in the queue would fail this assertion.
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);
        formIntent = started.intent;
        // Built from a copy, which keeps formIntent as the object the map started.
        return Robolectric.buildActivity(actRequForm.class, new Intent(formIntent)).setup().get();
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
