/*
 * Checks the My Activities screen, which lists the current user's logged actions with their
 * totals. Tests make the app log entries through real flows, such as creating a task or earning
 * the share bonus, or by writing to ApiServer's log directly. They wait until ApiServer holds
 * those entries, then open the screen from the map menu and read each row as plain text. The map
 * must be started and a user logged in first, because logged and myActivities match entries by
 * that user's id.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import apiserver.ApiServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ActionsLogTest extends TestEnv {

    /**
     * True once ApiServer holds an entry with this action for the logged-in user; entries of other
     * users, such as an earlier login in the same test, never count.
     */
    boolean logged(String action) {
        return ApiServer.logs().stream().anyMatch(l -> l.optString("app_action").equals(action)
                && l.optString("u_id").equals(map.appState.dbUser.id));
    }

    /** Menu MY Activities, and the screen it opens; its rows as "left | right", white space collapsed. */
    List<String> myActivities() {
        shadowOf(map).clickMenuItem(R.id.menu_ListMyActivities);
        // A one-element array lets the lambda keep the intent it pulled, since a lambda cannot
        // assign a local variable.
        IntentForResult[] started = new IntentForResult[1];
        // Each poll takes the next started activity off the queue, so activities started with
        // other request codes are dropped until the one with code 500 shows up.
        waitFor("the actions log screen", () -> (started[0] = shadowOf(map).getNextStartedActivityForResult()) != null
                && started[0].requestCode == 500);
        assertEquals(map.appState.packageName + ".actActionsLog", started[0].intent.getAction());
        actActionsLog log = Robolectric.buildActivity(actActionsLog.class, new Intent(started[0].intent)).setup().get();
        assertEquals("CamerLender: User History", log.getTitle().toString());
        ListView list = log.findViewById(R.id.listView_ActLog);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Builds every row's view from the adapter instead of the ListView's children, so rows
        // that would lie off screen are read too.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.two_texts_left) + " | " + text(row, R.id.two_texts_right));
        }
        return rows;
    }

    static String text(View row, int id) {
        // Non-breaking spaces become plain spaces and runs of white space shrink to one, so a row
        // such as "Spent: -30 vTok Photo pending" matches whatever line breaks or padding the
        // layout adds.
        return ((TextView) row.findViewById(id)).getText().toString().replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    @Test
    public void aCreatedVTokTaskAndTheShareBonusAreListedWithTheirTotals() throws Exception {
        startMap();
        login("goog", "g-history", "Hist", "hist@mail.example");
        actRequForm form = openNewTaskForm(LAT + 0.00051234, LNG + 0.00052345);
        type(form, R.id.editText_TaskOffer, "30");
        form.findViewById(R.id.button_requ_OK).performClick();
        // The form's result goes back to the map under the intent that started it; the map only
        // sends the task to the server once it gets this result.
        shadowOf(map).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitFor("the new task's log", () -> logged("postNewRequOk"));
        // Request 1010 is the share chooser the map starts after a new task; it is only taken off
        // the queue here, not answered.
        assertEquals(1010, shadowOf(map).getNextStartedActivityForResult().requestCode);

        // radioButton0 is the share offer; answering its chooser with RESULT_OK earns the promo
        // bonus.
        CreditsTest.pickCredits(map, R.id.radioButton0);
        IntentForResult share = shadowOf(map).getNextStartedActivityForResult();
        shadowOf(map).receiveResult(share.intent, Activity.RESULT_OK, null);
        waitFor("the share bonus's log", () -> logged("newUserPromoAward"));

        List<String> rows = myActivities();
        // Rows keep the order of the log: the spend comes first, the bonus second.
        assertTrue(rows.get(0), rows.get(0).endsWith(" | Spent: -30 vTok Photo pending"));
        assertTrue(rows.get(0), rows.get(0).contains("Lat: " + String.format("%.8f", LAT + 0.00051234)));
        assertTrue(rows.get(1), rows.get(1).endsWith(" | Promo Bonus: +100 vTok"));
        assertTrue(rows.contains("vTok: TOTAL SPENT: | -30"));
        assertTrue(rows.contains("vTok: TOTAL EARNED: | +100"));
        // With the new user's 200 tokens, the balance is 200 - 30 + 100 = 270.
        assertTrue(rows.contains("vTok: CREDITS AVAILABLE: | 270"));
    }

    /** An entry that the server logs for the user on its own, such as on a task's expiry. */
    void serverLog(String action, String units, String lat, String amountField, String amount) throws Exception {
        Map<String, String> q = new HashMap<>();
        q.put("u_id", map.appState.dbUser.id);
        q.put("u_balance", "200");
        q.put("app_action", action);
        q.put("task_offer_units", units);
        q.put("task_offer", amount);
        q.put("task_lat", lat);
        q.put("task_lon", lat);
        // The amount goes under amountField as well as under task_offer, so one helper covers
        // refund, spend and earned entries.
        q.put(amountField, amount);
        // Writes while holding ApiServer.LOCK, so the entry cannot interleave with other access to
        // ApiServer under the same lock.
        synchronized (ApiServer.LOCK) {
            ApiServer.logAction(q);
        }
    }

    @Test
    public void entriesWithoutAPlaceOrAnAmountKeepDatesAndAmountsPaired() throws Exception {
        startMap();
        login("goog", "g-expired", "Exp", "exp@mail.example");
        // A lat of "" and one of "null" both mean no place, so the rows asserted below carry only
        // a date and time on their left side.
        serverLog("expStPending_REFUND", "vTok", "", "amount_refund", "20");
        serverLog("postNewRequOk", "vTok", "null", "amount_spent", "15");
        serverLog("expStDelivered2Rew", "pUSD", String.valueOf(LAT), "amount_earned", "5");

        List<String> rows = myActivities();
        // The left side must be exactly ten date characters and five time characters, so no
        // coordinate text sits between a date and its amount.
        assertTrue(rows.get(0), rows.get(0).matches("[0-9-]{10} [0-9:]{5} \\| Refunded: 20 vTok"));
        assertTrue(rows.get(1), rows.get(1).matches("[0-9-]{10} [0-9:]{5} \\| Spent: -15 vTok"));
        // The spend and the refund are summed under their own vTok total lines.
        assertTrue(rows.contains("vTok: TOTAL SPENT: | -15"));
        assertTrue(rows.contains("vTok: TOTAL SPEND REFUNDED: | +20"));
    }

    @Test
    public void anEmptyLogSaysSoAndOpensNoList() {
        startMap();
        // an earlier user of the running app, whose log is not empty, logs out
        login("goog", "g-first", "First", "first@mail.example");
        CreditsTest.pickCredits(map, R.id.radioButton0);
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("the share bonus's log", () -> logged("newUserPromoAward"));
        // The first user's list has rows, so the empty answer below can only come from the switch
        // of user.
        assertFalse(myActivities().isEmpty());
        shadowOf(map).clickMenuItem(R.id.menu_Logins);
        Intent toLogins = shadowOf(map).getNextStartedActivityForResult().intent;
        actLogins logins = Robolectric.buildActivity(actLogins.class, new Intent(toLogins)).setup().get();
        // Logging out and pressing back hands actLogins' result to the map, as any return from
        // that screen does.
        logins.findViewById(R.id.btn_Login_wrap_Gplus_OUT).performClick();
        logins.onBackPressed();
        shadowOf(map).receiveResult(toLogins, shadowOf(logins).getResultCode(), shadowOf(logins).getResultIntent());

        login("goog", "g-new", "Newbie", "new@mail.example");
        shadowOf(map).clickMenuItem(R.id.menu_ListMyActivities);
        // For an empty list the map shows only this toast.
        waitFor("the answer", () -> "List of activities is empty...".equals(ShadowToast.getTextOfLatestToast()));
        // Drains every started activity; none of them may be the log screen's request 500.
        for (IntentForResult started; (started = shadowOf(map).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(500, started.requestCode);
        }
        // Gives any late answer time to arrive before checking that the empty list was not logged
        // as getActListFail.
        idleFor(300);
        assertFalse(logged("getActListFail"));
    }
}
