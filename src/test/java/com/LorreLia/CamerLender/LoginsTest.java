/*
 * Covers user login through actLogins: Google, Facebook and Twitter sign-ins, cancelled and failed
 * ones, and logout. Each test opens actLogins from the map menu and answers the provider's sign-in
 * screen with a chosen result and extras. It then feeds actLogins' result back to the map, whose
 * handling creates or finds the user on ApiServer. openLogins stores the intent in toLogins, which
 * backToMap needs to deliver the result, so the two are always called in that order.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import apiserver.ApiServer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginsTest extends TestEnv {
    /**
     * Extras of a successful Google sign-in; the second sign-in, on a fresh app, reuses them to
     * present the same account.
     */
    static final Intent GOOGLE_ANN = new Intent().putExtra("id", "g-4711").putExtra("display_name", "Ann")
            .putExtra("email", "ann@mail.example").putExtra("id_token", "g-id-token");

    /**
     * Set by openLogins and read by backToMap: receiveResult matches a result to the intent the
     * map started.
     */
    Intent toLogins;

    /** The menu "User Logins": the map starts actLogins for request 600. */
    actLogins openLogins() {
        shadowOf(map).clickMenuItem(R.id.menu_Logins);
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(600, started.requestCode);
        toLogins = started.intent;
        // Resolving through the package manager shows that the intent reaches actLogins through
        // the manifest, not only by building the activity by class.
        assertEquals(actLogins.class.getName(),
                app.getPackageManager().resolveActivity(toLogins, 0).activityInfo.name);
        return Robolectric.buildActivity(actLogins.class, new Intent(toLogins)).setup().get();
    }

    /** Presses a provider's login button; the provider's sign-in screen answers with resultCode and data. */
    void signIn(actLogins logins, int button, int resultCode, Intent data) {
        logins.findViewById(button).performClick();
        // The button starts the provider's sign-in for result; its answer goes to actLogins, not
        // the map.
        ShadowActivity.IntentForResult provider = shadowOf(logins).getNextStartedActivityForResult();
        shadowOf(logins).receiveResult(provider.intent, resultCode, data);
    }

    /** actLogins closes and its result reaches the map (onLoginActivityResult). */
    void backToMap(actLogins logins) {
        // actLogins must have finished itself before its result is handed on.
        assertTrue(logins.isFinishing());
        shadowOf(map).receiveResult(toLogins, shadowOf(logins).getResultCode(), shadowOf(logins).getResultIntent());
    }

    AlertDialog waitForDialog(String title) {
        // String.valueOf turns a null title into "null", so a dialog without a title never matches
        // and the wait goes on.
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    List<JSONObject> serverUsers() {
        // Copies the users while holding ApiServer.LOCK, so the tests read a snapshot.
        synchronized (ApiServer.LOCK) {
            return new ArrayList<>(ApiServer.users().values());
        }
    }

    @Test
    public void googleSignInCreatesTheUserAndFindsItAgainOnAnotherDevice() throws Exception {
        startMap();
        actLogins logins = openLogins();
        assertEquals("CamerLender: User Login", logins.getTitle().toString());
        signIn(logins, R.id.btn_Login_wrap_Gplus_IN, Activity.RESULT_OK, GOOGLE_ANN);
        assertEquals(Activity.RESULT_OK, shadowOf(logins).getResultCode());
        // The result intent carries the request code 600 as its mode extra.
        assertEquals(600, shadowOf(logins).getResultIntent().getIntExtra("mode", 0));
        backToMap(logins);
        // A first sign-in creates a server user, and the welcome dialog announces a bonus of 200
        // tokens.
        AlertDialog promo = waitForDialog("New CamerLender account created for you!");

        assertEquals(1, serverUsers().size());
        JSONObject user = serverUsers().get(0);
        assertEquals("goog", user.getString("u_login_type"));
        assertEquals("g-4711", user.getString("u_login_id"));
        assertEquals("Ann", user.getString("u_login_user"));
        assertEquals("ann@mail.example", user.getString("u_login_email"));
        // u_first_ip must be an address of one of this machine's network interfaces.
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(user.getString("u_first_ip"))));
        assertEquals(user.getString("_id"), map.appState.dbUser.id);
        assertEquals(200, map.appState.dbUser.balance);
        assertTrue(shadowOf(promo).getMessage().toString().contains("AWARDED with 200 virtual Tokens BONUS"));
        // The new user's id is kept in the default preferences under pref_dbUserId.
        assertEquals(user.getString("_id"),
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_dbUserId", ""));

        logins = openLogins();
        // A logged-in user sees the email and only the logout button.
        assertEquals("Logged in as: ann@mail.example", ((TextView) logins.findViewById(R.id.editText_logins)).getText().toString());
        assertEquals(View.VISIBLE, logins.findViewById(R.id.btn_Login_wrap_Gplus_OUT).getVisibility());
        assertEquals(View.GONE, logins.findViewById(R.id.btn_Login_wrap_Gplus_IN).getVisibility());

        // Destroying the map, renewing both singletons and clearing preferences leaves nothing of
        // the first login in the app, as on a new device.
        mapController.pause().stop().destroy();
        fresh(AppGlobals.class);
        fresh(DeviceState.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        startMap();
        logins = openLogins();
        signIn(logins, R.id.btn_Login_wrap_Gplus_IN, Activity.RESULT_OK, GOOGLE_ANN);
        backToMap(logins);
        // This time the user is found, not created: a toast appears instead of the dialog, and
        // there is still one server user with the same id and balance.
        waitForToast("Logged in successfullly !");
        assertEquals(1, serverUsers().size());
        assertEquals(user.getString("_id"), map.appState.dbUser.id);
        assertEquals(200, map.appState.dbUser.balance);
    }

    @Test
    public void cancelledOrFailedSignInsLogNobodyIn() {
        startMap();
        actLogins logins = openLogins();
        // A cancelled Facebook sign-in with no data ends with err_code 301, a cancelled Google one
        // with 101; both reach the map as the same failure toast.
        signIn(logins, R.id.btn_Login_wrap_Fbook_IN, Activity.RESULT_CANCELED, null);
        assertEquals(301, shadowOf(logins).getResultIntent().getIntExtra("err_code", 0));
        backToMap(logins);
        waitForToast("Login failed, please try again later...");

        // Clears the toasts so the second wait needs a new toast and is not satisfied by the first
        // one.
        ShadowToast.reset();
        logins = openLogins();
        signIn(logins, R.id.btn_Login_wrap_Gplus_IN, Activity.RESULT_CANCELED, new Intent());
        assertEquals(101, shadowOf(logins).getResultIntent().getIntExtra("err_code", 0));
        backToMap(logins);
        waitForToast("Login failed, please try again later...");

        // After both failures no user exists, and the app keeps the id "NO_DB_USER_AUTH".
        assertTrue(serverUsers().isEmpty());
        assertFalse(map.appState.appUserState.isFoundInDb);
        assertEquals("NO_DB_USER_AUTH", map.appState.dbUser.id);
    }

    @Test
    public void logoutLeavesTheMapWithoutLogin() {
        startMap();
        actLogins logins = openLogins();
        signIn(logins, R.id.btn_Login_wrap_Gplus_IN, Activity.RESULT_OK, GOOGLE_ANN);
        backToMap(logins);
        waitForDialog("New CamerLender account created for you!");

        logins = openLogins();
        // Logging out swaps the controls at once: the login text and logout button hide, while the
        // login button and img_login_out show.
        logins.findViewById(R.id.btn_Login_wrap_Gplus_OUT).performClick();
        assertEquals(View.GONE, logins.findViewById(R.id.editText_logins).getVisibility());
        assertEquals(View.GONE, logins.findViewById(R.id.btn_Login_wrap_Gplus_OUT).getVisibility());
        assertEquals(View.VISIBLE, logins.findViewById(R.id.btn_Login_wrap_Gplus_IN).getVisibility());
        assertEquals(View.VISIBLE, logins.findViewById(R.id.img_login_out).getVisibility());
        logins.onBackPressed();
        backToMap(logins);

        // getBoolean defaults to true here, so reading false proves the logout stored it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_appUser_isLogged_DONE", true));
        // With nobody logged in, My Tasks shows a "Not logged in" dialog, while the user stays on
        // the server.
        shadowOf(map).clickMenuItem(R.id.menu_MapRequMy);
        assertEquals("Please login to see YOUR Tasks",
                shadowOf(waitForDialog("Not logged in")).getMessage().toString());
        assertEquals(1, serverUsers().size());
    }

    @Test
    public void facebookAndTwitterEachHaveTheirOwnUser() throws Exception {
        startMap();
        actLogins logins = openLogins();
        // Facebook names are first_name and last_name joined with "_", giving "Ann_Lee".
        signIn(logins, R.id.btn_Login_wrap_Fbook_IN, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-55")
                .putExtra("access_token", "fb-token").putExtra("first_name", "Ann").putExtra("last_name", "Lee")
                .putExtra("email", "ann+fb@mail.example"));
        assertEquals(Activity.RESULT_OK, shadowOf(logins).getResultCode());
        backToMap(logins);
        waitForDialog("New CamerLender account created for you!");
        String facebookUser = map.appState.dbUser.id;

        logins = openLogins();
        assertEquals("Logged in as: Ann_Lee", ((TextView) logins.findViewById(R.id.editText_logins)).getText().toString());
        // Logs out of Facebook and signs in with Twitter on the same actLogins before returning to
        // the map.
        logins.findViewById(R.id.btn_Login_wrap_Fbook_OUT).performClick();
        // Twitter's user_id is a long; it is stored as the string "9001", and the name is shown as
        // "@annlee".
        signIn(logins, R.id.btn_Login_wrap_Twitter_IN, Activity.RESULT_OK, new Intent().putExtra("user_id", 9001L)
                .putExtra("user_name", "annlee").putExtra("token", "twi-token").putExtra("secret", "twi-secret")
                .putExtra("email", "ann@mail.example"));
        backToMap(logins);
        waitForDialog("New CamerLender account created for you!");

        // Each provider got its own server user with its own id.
        assertEquals(2, serverUsers().size());
        JSONObject fb = ApiServer.users().get(facebookUser);
        assertEquals("fb", fb.getString("u_login_type"));
        assertEquals("fb-55", fb.getString("u_login_id"));
        assertEquals("Ann_Lee", fb.getString("u_login_user"));
        assertEquals("ann+fb@mail.example", fb.getString("u_login_email"));
        JSONObject twi = ApiServer.users().get(map.appState.dbUser.id);
        assertNotEquals(facebookUser, map.appState.dbUser.id);
        assertEquals("twi", twi.getString("u_login_type"));
        assertEquals("9001", twi.getString("u_login_id"));
        assertEquals("annlee", twi.getString("u_login_user"));
        // Twitter's token and secret are kept on appUserState.
        assertEquals("twi-token", map.appState.appUserState.loggedToken);
        assertEquals("twi-secret", map.appState.appUserState.loggedSecret);

        logins = openLogins();
        assertEquals("Logged in as: @annlee", ((TextView) logins.findViewById(R.id.editText_logins)).getText().toString());
        assertEquals(View.VISIBLE, logins.findViewById(R.id.img_login_twi).getVisibility());
    }
}
