/*
 * Tests the User Credits screen (actPurcha) and the credit flows behind it: the share bonus, store
 * purchases answered unpaid or paid, and the start-up notice of tasks awaiting the owner's
 * acceptance. Each flow starts activities for result from the map. The tests answer those by hand,
 * then wait until ApiServer's user record, the notifications or the log show the outcome.
 * BillingHelper's paid switch is set through a static call, so it is reset after each test.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import apiserver.ApiServer;
import com.LorreLia.CamerLender.billing.BillingHelper;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class CreditsTest extends TestEnv {

    @After
    public void unpaid() {
        BillingHelper.setPaidForTest(false);
    }

    int serverBalance() {
        // Throws NumberFormatException when u_has_vTok is missing, since optString then gives an
        // empty string.
        return Integer.parseInt(ApiServer.users().get(map.appState.dbUser.id).optString("u_has_vTok"));
    }

    List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Each entry reads "title: text", the form the asserts compare against.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /** Opens User Credits from the menu, picks the offer, and hands actPurcha's answer back to the map. */
    static actPurcha pickCredits(actMainMap map, int radioButtonId) {
        shadowOf(map).clickMenuItem(R.id.menu_UserCredits);
        IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        // 900 is the User Credits request; actPurcha is built on a copy of its intent, and its
        // result is then fed back to the map.
        assertEquals(900, started.requestCode);
        actPurcha purcha = Robolectric.buildActivity(actPurcha.class, new Intent(started.intent)).setup().get();
        ((RadioButton) purcha.findViewById(radioButtonId)).setChecked(true);
        purcha.findViewById(R.id.button_purcha).performClick();
        shadowOf(map).receiveResult(started.intent, shadowOf(purcha).getResultCode(), shadowOf(purcha).getResultIntent());
        return purcha;
    }

    /** The purchase screen of the store ends with resultCode, as the billing stand-in hands it back. */
    void storeAnswers(int requestCode, int resultCode) {
        IntentForResult store = shadowOf(map).getNextStartedActivityForResult();
        // The store's screen must be the next started activity; it answers with an empty Intent.
        assertEquals(requestCode, store.requestCode);
        shadowOf(map).receiveResult(store.intent, resultCode, new Intent());
    }

    @Test
    public void sharingAddsHundredCreditsAndAnUnpaidPurchaseAddsNothing() throws Exception {
        startMap();
        login("goog", "g-credits", "Credit User", "credit@mail.example");
        int before = serverBalance();

        actPurcha purcha = pickCredits(map, R.id.radioButton0);
        // The balance line shows the server balance read before the share.
        assertEquals("Your current balance: " + before + " vTok", ((TextView) purcha.findViewById(R.id.textView_Bala1)).getText().toString());
        IntentForResult chooser = shadowOf(map).getNextStartedActivityForResult();
        // The share offer starts its chooser under 1040, apart from the 1010 used after a new
        // task.
        assertEquals(1040, chooser.requestCode);
        assertEquals("Share CamerLender via: ", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(map).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The award is 100 on top of the earlier balance, and u_shared turns to "1".
        waitFor("the award on the server", () -> serverBalance() == before + 100);
        assertEquals("1", ApiServer.users().get(map.appState.dbUser.id).optString("u_shared"));
        assertTrue(notificationTexts().contains("CamerLender: 100 virtual credits awarded"));

        purcha = pickCredits(map, R.id.radioButton1);
        // Once the share has been used, its offer is hidden.
        assertEquals(View.GONE, purcha.findViewById(R.id.radioButton0).getVisibility());
        // radioButton1 goes to the store under request 920; with the paid switch off, the map
        // shows the failure toast and the balance stays at before + 100 on the server and in the
        // app.
        storeAnswers(920, Activity.RESULT_OK);
        assertTrue(ShadowToast.showedToast("Transaction FAILED / error =  -140BillingResult: Purchase not paid. (response: 1)"));
        // Gives any late credit time to arrive before checking that none came.
        idleFor(300);
        assertEquals(before + 100, serverBalance());
        assertEquals(before + 100, map.appState.dbUser.balance);
    }

    @Test
    public void aPurchaseThatTheStoreAnswersPaidAddsItsTokens() throws Exception {
        startMap();
        login("goog", "g-buyer", "Buyer", "buyer@mail.example");
        int before = serverBalance();
        BillingHelper.setPaidForTest(true);

        // radioButton3 goes to the store under request 922; once paid, it adds 250 tokens and logs
        // buyTokens with amount_bought 250.
        pickCredits(map, R.id.radioButton3);
        storeAnswers(922, Activity.RESULT_OK);
        waitFor("the tokens on the server", () -> serverBalance() == before + 250);
        assertTrue(notificationTexts().contains("CamerLender: 250 virtual credits purchased"));
        waitFor("the buyTokens log", () -> ApiServer.logs().stream().anyMatch(l -> l.optString("app_action").equals("buyTokens")
                && l.optString("amount_bought").equals("250") && l.optString("u_id").equals(map.appState.dbUser.id)));
    }

    @Test
    public void aTaskWaitingForTheOwnersAcceptanceIsNotifiedWhenTheAppStarts() throws Exception {
        startMap();
        login("goog", "g-owner", "Owner", "owner@mail.example");
        // The task is put on the server as uploaded after the app has started, so the running app
        // does not announce it.
        serverTask(map.appState.dbUser.id, LAT, LNG, "20", "vTok").put("requ_state", "uploaded");
        idleFor(300);
        assertFalse(notificationTexts().toString().contains("Pending to ACCEPT"));

        // Tearing down the map and renewing DeviceState and AppGlobals starts the app afresh, and
        // its start-up check finds the one uploaded task.
        mapController.pause().stop().destroy();
        fresh(DeviceState.class);
        fresh(AppGlobals.class);
        startMap();
        waitFor("the notification", () -> notificationTexts().contains("Pending to ACCEPT: You have 1 media uploaded for YOUR ACCEPTANCE"));
    }
}
