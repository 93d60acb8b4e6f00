/*
 * Drives the New Task form opened from the map. A valid task travels from the form's result
 * through the map to ApiServer, shows as a marker and debits the offer. Invalid offers and dates
 * are refused with a toast, and nothing is sent.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import apiserver.ApiServer;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CreateTaskTest extends TestEnv {

    /**
     * Positions follow the spinner's entries; the asserts below show that position 1 of
     * spinner_RequCateg becomes "city".
     */
    static void select(Activity form, int id, int position) {
        ((Spinner) form.findViewById(id)).setSelection(position);
    }

    /**
     * A refused form stays open and sets no pendingRequest; the returned toast text says why it
     * refused.
     */
    static String refusal(actRequForm form) {
        form.findViewById(R.id.button_requ_OK).performClick();
        assertFalse(form.isFinishing());
        assertNull(form.controller.pendingRequest);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void taskCreatedOnTheFormReachesTheServerAndTheMap() throws Exception {
        startMap();
        login("goog", "g-ann", "Ann", "ann@mail.example");
        // The extra 0.000512345 checks that the latitude reaches the server to nine decimals, as
        // the delta of 1e-9 below requires.
        actRequForm form = openNewTaskForm(LAT + 0.000512345, 2.353);
        assertEquals("CamerLender: New Task", form.getTitle().toString());
        // A new user's balance of 200 shows on the form.
        assertEquals("200", ((EditText) form.findViewById(R.id.editText_Balance)).getText().toString());
        select(form, R.id.spinner_RequCateg, 1);
        type(form, R.id.editText_TaskOffer, "20");
        // The Detailed button reveals the comment field typed into next.
        form.findViewById(R.id.button_requ_Detailed).performClick();
        type(form, R.id.editText_Comments, "by the \"old\" gate");
        form.findViewById(R.id.button_requ_OK).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        shadowOf(map).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitFor("the task on the server", () -> ApiServer.tasks().size() == 1);
        JSONObject task = ApiServer.tasks().values().iterator().next();
        assertEquals("city", task.getString("requ_categ"));
        assertEquals("20", task.getString("task_offer"));
        assertEquals("vTok", task.getString("task_offer_units"));
        assertEquals("Photo", task.getString("prod_type"));
        // Double quotes in the comment reach the server as asterisks.
        assertEquals("by the *old* gate", task.getString("task_comm"));
        // Neither task_proxim nor prod_public is set in this test, so 50 and 1 are the form's
        // defaults.
        assertEquals("50", task.getString("task_proxim"));
        assertEquals("1", task.getString("prod_public"));
        assertEquals(LAT + 0.000512345, task.getDouble("task_lat"), 1e-9);
        assertEquals(2.353, task.getDouble("task_lon"), 1e-9);

        // The user's own pending task gets its marker, and the "Request photo/video here" marker
        // is gone.
        waitFor("the new task's marker", () -> markerTitles().contains("YOUR task pending"));
        assertFalse(markerTitles().contains("Request photo/video here"));
        String userId = map.appState.dbUser.id;
        // The server balance drops from 200 by the offer of 20, to 180.
        waitFor("the offer debited on the server", () -> "180".equals(ApiServer.users().get(userId).optString("u_has_vTok")));

        // After the task the map starts the share chooser under request 1010; answering it with
        // RESULT_OK logs shareNewRequ.
        ShadowActivity.IntentForResult share = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(1010, share.requestCode);
        assertEquals("Share new Task via: ", share.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(map).receiveResult(share.intent, Activity.RESULT_OK, null);
        waitFor("the share logged", () -> ApiServer.logs().stream().anyMatch(l -> l.optString("app_action").equals("shareNewRequ")));
    }

    @Test
    public void formRefusesOfferAndDateRulesWithTheirToasts() {
        startMap();
        login("goog", "g-bob", "Bob", "bob@mail.example");
        actRequForm form = openNewTaskForm(LAT + 0.0005, LNG + 0.0005);

        // The offer rules in order: "0" and "." are not above zero, 5 is below the minimum of 10,
        // 500 exceeds the balance of 200, and 10.5 is not whole.
        type(form, R.id.editText_TaskOffer, "0");
        assertEquals("Tokens offered must be > 0", refusal(form));
        type(form, R.id.editText_TaskOffer, ".");
        assertEquals("Tokens offered must be > 0", refusal(form));
        type(form, R.id.editText_TaskOffer, "5");
        assertEquals("A reward must be above 10 vTokens", refusal(form));
        type(form, R.id.editText_TaskOffer, "500");
        assertEquals("Tokens offered must be < 200 (Your TOKENS)", refusal(form));
        type(form, R.id.editText_TaskOffer, "10.5");
        assertEquals("Tokens offered must be a whole number", refusal(form));

        // Product type 1 with photo-count position 2 needs at least 25 vTok, so an offer of 20 is
        // refused although it passes the plain rules.
        select(form, R.id.spinner_ProdType, 1);
        select(form, R.id.spinner_PhotoSet_numPhotos, 2);
        type(form, R.id.editText_TaskOffer, "20");
        assertEquals("You offer too low reward for this PhotoSet\nwe recommend at least 25 vTok", refusal(form));

        select(form, R.id.spinner_ProdType, 0);
        form.findViewById(R.id.button_requ_Detailed).performClick();
        // editText_D1 opens a DatePickerDialog; setting it a year ahead makes the form refuse the
        // task's times.
        form.findViewById(R.id.editText_D1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        picker.updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker closes after its positive button; waiting for that makes sure the date is
        // applied before OK is pressed.
        waitFor("the picked date", () -> !picker.isShowing());
        assertEquals("Due Time must be later than Start Time", refusal(form));
        // None of the refused forms reached the server.
        assertTrue(ApiServer.tasks().isEmpty());
    }
}
