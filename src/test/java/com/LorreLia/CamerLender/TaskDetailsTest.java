/*
 * Tests the task details form that opens from a map marker. The cases are: the owner deleting a
 * pending task, another user taking a nearby task or being told to come closer, a worker
 * confirming a reward, and a missing payout address. Each test seeds tasks straight into the
 * server stub. tapTask then refreshes the map and taps the marker and its info window, openTask
 * catches the form the map starts for request 350 and builds it, and answer hands the finished
 * form's result back to the map. openTask stores the form's intent in viewFormIntent, so answer
 * always applies to the most recently opened form.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import apiserver.ApiServer;
import com.google.android.gms.maps.model.Marker;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class TaskDetailsTest extends TestEnv {

    /**
     * Set by each openTask call and read by answer; a second openTask replaces it, as in the
     * near/far test, where the near form is never answered.
     */
    Intent viewFormIntent;

    /** Refreshes the map, then taps the task's marker and its info window. */
    void tapTask(String title) {
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        // Waits for the state to equal 250, not just reach it as in startMap, and for a marker
        // with exactly this title; waitFor fails the test after 20 seconds.
        waitFor("the task's marker", () -> map.appState.transitionState.stateCurrent == 250 && markerTitles().contains(title));
        // Every marker with a matching title gets clicked, so the tests keep titles unique on the
        // map.
        for (Marker m : googleMap().getMarkers()) {
            if (m.getTitle().equals(title)) {
                googleMap().clickMarker(m);
            }
        }
        googleMap().clickInfoWindow();
    }

    actRequForm openTask(String title) {
        tapTask(title);
        ShadowActivity.IntentForResult started;
        // Skips activities the map started earlier for other requests, such as the logins screen,
        // until it reaches the one for request 350.
        do {
            started = shadowOf(map).getNextStartedActivityForResult();
        } while (started.requestCode != 350);
        viewFormIntent = started.intent;
        // The form gets a copy of the intent, so viewFormIntent stays the object later passed to
        // receiveResult.
        actRequForm form = Robolectric.buildActivity(actRequForm.class, new Intent(viewFormIntent)).setup().get();
        assertEquals("CamerLender: View Task", form.getTitle().toString());
        return form;
    }

    static String status(Activity form) {
        return ((TextView) form.findViewById(R.id.textView_top_STATUS)).getText().toString();
    }

    static Button button(Activity form, int id) {
        return (Button) form.findViewById(id);
    }

    /**
     * Only valid once the form has called finish. The form's result code and data then go back to
     * the map as the answer to viewFormIntent, which is what makes the map act, for example by
     * showing the delete confirmation.
     */
    void answer(actRequForm form) {
        assertTrue(form.isFinishing());
        shadowOf(map).receiveResult(viewFormIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    JSONObject otherUsersTask(double lat, String units) throws Exception {
        // serverTask returns the very object the stub keeps, so these puts, and the later ones in
        // the tests, change the server's task directly without any request.
        return serverTask("owner1", lat, LNG, "20", units).put("u_andro_id", "device-of-owner1").put("task_proxim", "100");
    }

    @Test
    public void ownerDeletesAPendingTask() throws Exception {
        startMap();
        login("goog", "g-ann", "Ann", "ann@mail.example");
        // Owned by the logged-in user's server id and placed 0.0003 degrees north, about 33 m
        // away.
        JSONObject task = serverTask(map.appState.dbUser.id, LAT + 0.0003, LNG, "20", "vTok");
        actRequForm form = openTask("YOUR task pending");
        assertEquals("Share Task", button(form, R.id.button_Cancel).getText().toString());
        assertEquals("Delete Task", button(form, R.id.button_Create).getText().toString());
        // On an owner's form, button_Create reads Delete Task; the click finishes the form and
        // answer relays it.
        button(form, R.id.button_Create).performClick();
        answer(form);

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to DELETE this Task?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the stub's own task object until the map's request has archived it.
        waitFor("the task archived on the server", () -> task.optString("requ_state").equals("archived"));
        // The marker and the request list are cleared right after the archive, before any refresh.
        assertFalse(markerTitles().contains("YOUR task pending"));
        assertTrue(map.appState.requestList.isEmpty());
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        // Gives the refresh time to start, so the next wait does not pass on the state from before
        // the reload.
        idleFor(500);
        waitFor("the list reloaded", () -> map.appState.transitionState.stateCurrent == 250);
        // The stub's task list leaves out archived tasks, so the marker stays gone after
        // reloading.
        assertFalse(markerTitles().contains("YOUR task pending"));
    }

    @Test
    public void anotherUsersPendingTaskCanBeTakenNearAndAsksToComeCloserFar() throws Exception {
        startMap();
        login("goog", "g-bob", "Bob", "bob@mail.example");
        // The near task sits 0.0005 degrees north (about 56 m) and the far one 0.01 (about 1.1
        // km). The far offer is raised to 30 so that its title differs and tapTask picks the right
        // marker.
        otherUsersTask(LAT + 0.0005, "vTok");
        otherUsersTask(LAT + 0.01, "vTok").put("task_offer", "30");

        actRequForm near = openTask("Earn 20 vTokens here!");
        assertEquals(" You MAY TAKE this task HERE & NOW!", status(near));
        // The near form's result is checked here but never passed to the map.
        button(near, R.id.button_requ_OK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(near).getResultCode());
        assertEquals("Take Task", shadowOf(near).getResultIntent().getStringExtra("action"));

        actRequForm far = openTask("Earn 30 vTokens here!");
        assertTrue(status(far).endsWith(" away from task location\n Come CLOSER to take this task"));
        assertEquals("Come CLOSER", button(far, R.id.button_requ_OK).getText().toString());
        button(far, R.id.button_requ_OK).performClick();
        // Come CLOSER cancels the form; after answer the map is still in state 250.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(far).getResultCode());
        answer(far);
        assertEquals(250, map.appState.transitionState.stateCurrent);
    }

    @Test
    public void workerConfirmsTheRewardAndTheOwnerIsNoLongerADebtor() throws Exception {
        startMap();
        login("goog", "g-eve", "Eve", "eve@mail.example");
        String worker = map.appState.dbUser.id;
        // users() returns the stub's live map, so this owner exists on the server as a debtor
        // without any request.
        JSONObject owner = new JSONObject().put("_id", "owner1").put("u_state", "debtor");
        ApiServer.users().put("owner1", owner);
        // The units are pUSD, so the stub's reward step adds no vTokens to the worker; only the
        // states and the log are checked.
        JSONObject task = otherUsersTask(LAT + 0.0005, "pUSD").put("requ_state", "accepted")
                .put("prod_worker_id", worker).put("prod_worker_pay_addr", "eve@paypal.example");

        actRequForm form = openTask("Task accepted");
        assertEquals(" Task served by YOU\n Please confirm REWARD receival!", status(form));
        // For the assigned worker, button_Create confirms the reward.
        button(form, R.id.button_Create).performClick();
        answer(form);
        waitFor("the task rewarded on the server", () -> task.optString("requ_state").equals("rewarded"));
        waitFor("the owner active again", () -> owner.optString("u_state").equals("active"));
        // logs() copies the list on every call, so each poll sees entries added since the last
        // one.
        waitFor("the confirmation logged", () -> ApiServer.logs().stream()
                .anyMatch(l -> l.optString("app_action").equals("workerConfirmedReward") && l.optString("u_id").equals(worker)));
    }

    @Test
    public void missingPayoutAddressStopsTheForm() throws Exception {
        startMap();
        login("goog", "g-dan", "Dan", "dan@mail.example");
        // A fresh user gets an empty u_pay_addr_PPal in the stub, which is what brings up the
        // dialog for this pUSD task.
        otherUsersTask(LAT + 0.0005, "pUSD");
        // Uses tapTask rather than openTask, since no form is expected.
        tapTask("Earn 20 USD here!");
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To take this task, please have filled your PayPal address in the User Data menu",
                shadowOf(missing).getMessage().toString());
        ShadowActivity.IntentForResult started;
        // Drains every queued start, and none may be request 350; the loop ends on null once the
        // queue is empty.
        while ((started = shadowOf(map).getNextStartedActivityForResult()) != null) {
            assertNotEquals(350, started.requestCode);
        }
    }
}
