/*
 * Checks the launch path of the map screen. This covers which server tasks show around the device,
 * the one-time terms dialog with its tcAccepted preference, and the dialogs shown when location or
 * network is off. Shadow services are switched off before launch, and the latest alert dialog is
 * inspected afterwards.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends TestEnv {
    @Test
    public void launcherShowsTheServersTasksAroundTheDevice() throws Exception {
        serverTask("owner1", LAT + 0.001, LNG + 0.001, "20", "vTok");
        // Twenty degrees south is far outside the loaded area, so only the nearby task gets a
        // marker and enters requestList.
        serverTask("owner1", LAT - 20, LNG, "30", "vTok");
        startMap();
        assertEquals("CamerLender: Tasks / ALL", map.getTitle().toString());
        assertEquals(Arrays.asList("Earn 20 vTokens here!", "You are HERE"), markerTitles());
        assertEquals(1, map.appState.requestList.size());
    }

    @Test
    public void termsAcceptedOnceOrRefusedClosesTheApp() {
        launch(false);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to CamerLender !", shadowOf(terms).getTitle().toString());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the task list", () -> map.appState.transitionState.stateCurrent >= 250);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tcAccepted", false));
        // The first activity is torn down so that the second launch starts fresh with cleared
        // preferences.
        mapController.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        launch(false);
        // Declining the terms finishes the map and leaves tcAccepted false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the app to close", map::isFinishing);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tcAccepted", false));
    }

    @Test
    public void locationOffAsksForTheSettings() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and the network provider are off, so no location source is left.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch(true);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("This App needs Location Service (GPS)"));
        // Start-up stays below state 120 while location is unavailable.
        assertTrue(map.appState.transitionState.stateCurrent < 120);
    }

    @Test
    public void networkOffAsksForTheSettings() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(true);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("This App needs network connectivity"));
        // Declining the network dialog closes the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the app to close", map::isFinishing);
    }
}
