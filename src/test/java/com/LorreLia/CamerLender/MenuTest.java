/*
 * Drives the map screen's options menu, its camera and location updates through Robolectric
 * against the in-process ApiServer. Each test seeds tasks on the server and starts the map. After
 * each menu click, camera move or location change, waitFor polls until the asynchronous reload
 * shows up in markers, notifications or app state. Marker titles always include the device's own
 * "You are HERE" marker, so a marker count is one more than the tasks shown.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import apiserver.ApiServer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends TestEnv {
    @Test
    public void filterShowsMatchingTasksAndRefreshPicksUpNewOnes() throws Exception {
        // Two tasks sit 0.001 degrees north and south of the device. The southern one is set to
        // locked on the server before the map starts, so the all-tasks view shows both plus the
        // device marker: three in all.
        serverTask("owner1", LAT + 0.001, LNG, "20", "vTok");
        JSONObject locked = serverTask("owner1", LAT - 0.001, LNG, "30", "vTok");
        ApiServer.tasks().get(locked.getString("_id")).put("requ_state", "locked");
        startMap();
        assertEquals(3, markerTitles().size());

        // The takeable filter drops the locked task. Only the 20-token task and the device marker
        // remain, and the title switches to the pending view.
        shadowOf(map).clickMenuItem(R.id.menu_MapRequTakeable);
        assertEquals("CamerLender: Tasks / Pending", map.getTitle().toString());
        assertEquals(Arrays.asList("Earn 20 vTokens here!", "You are HERE"), markerTitles());

        // This task is added after the first load, so it appears only once refresh fetches again.
        // The count stays at three because the filter still hides the locked task.
        serverTask("owner2", LAT, LNG + 0.001, "40", "vTok");
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        waitFor("the new task", () -> markerTitles().contains("Earn 40 vTokens here!"));
        assertEquals(3, markerTitles().size());
    }

    @Test
    public void refreshTellsOfFundedCreditsAndLogsOutABannedUser() throws Exception {
        startMap();
        login("goog", "g-ann", "Ann", "ann@mail.example");
        JSONObject user = ApiServer.users().get(map.appState.dbUser.id);
        int balance = map.appState.dbUser.balance;
        // The server balance is raised 50 above the app's copy. Refresh reports this difference in
        // notification 1, and the local balance takes the server value.
        user.put("u_has_vTok", String.valueOf(balance + 50));
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
        assertEquals(balance + 50, map.appState.dbUser.balance);
        assertEquals("50 virtual credits funded",
                shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Once the server marks the user banned, the next refresh logs them out locally.
        user.put("u_state", "banned");
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        waitFor("the local logout", () -> !map.appState.appUserState.loggedIn);
    }

    @Test
    public void myViewWithoutLoginAsksToLogIn() {
        startMap();
        shadowOf(map).clickMenuItem(R.id.menu_MapRequMy);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please login to see YOUR Tasks", shadowOf(prompt).getMessage().toString());
        // The title stays on the all-tasks view, so the filter is not switched while logged out.
        assertEquals("CamerLender: Tasks / ALL", map.getTitle().toString());
        // Confirming the prompt starts the login screen for a result, which is matched by its
        // intent action.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> shadowOf(map).peekNextStartedActivityForResult() != null);
        assertEquals("com.LorreLia.CamerLender.actLogins", shadowOf(map).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void belowTheMinimumZoomNothingIsReloaded() throws Exception {
        startMap();
        serverTask("owner1", LAT + 0.001, LNG, "20", "vTok");
        // Zoom 3 is below the app's reload threshold. The camera move brings a toast, and the
        // newly added task stays off the map.
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 3));
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("ZOOM IN CLOSER to update Task list", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("You are HERE"), markerTitles());
    }

    @Test
    public void locationUpdatesMoveTheYouAreHereMarker() {
        startMap();
        // The device moves 0.01 and 0.02 degrees. The existing device marker must move to the
        // exact new position rather than a second marker being added, hence the count of one.
        setLocation(LAT + 0.01, LNG + 0.02);
        waitFor("the moved marker", () -> {
            for (Marker m : googleMap().getMarkers()) {
                if (m.getTitle().equals("You are HERE") && m.getPosition().latitude == LAT + 0.01) {
                    return m.getPosition().longitude == LNG + 0.02;
                }
            }
            return false;
        });
        assertEquals(1, markerTitles().size());
    }
}
