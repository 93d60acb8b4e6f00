/*
 * Exercises the user data and settings screens reached from the map menu, and the first-run guide.
 * open() clicks a menu item. startedScreen() checks the launched intent's action, builds that
 * activity from a copy and keeps the original in the started field. returnToMap() then requires
 * the screen to be finishing and passes its result code and intent back to the map. A save is
 * checked on the server records and logs; a refusal is checked by its toast and by unchanged local
 * state.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import apiserver.ApiServer;
import com.google.android.gms.maps.model.LatLng;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsUserDataGuideTest extends TestEnv {
    static final String BTC = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2";
    static final String ETH = "0x52908400098527886E0F7030069857D2E4169EE7";

    Intent started;

    <T extends Activity> T open(int menuId, Class<T> screen) {
        shadowOf(map).clickMenuItem(menuId);
        return startedScreen(screen);
    }

    <T extends Activity> T startedScreen(Class<T> screen) {
        started = shadowOf(map).getNextStartedActivity();
        // The action is the package prefix plus the activity's simple name, so a wrong screen
        // fails here before it is built.
        assertEquals("com.LorreLia.CamerLender." + screen.getSimpleName(), started.getAction());
        return Robolectric.buildActivity(screen, new Intent(started)).setup().get();
    }

    void returnToMap(Activity screen) {
        assertTrue(screen.isFinishing());
        // Both the result code and the result intent are forwarded, because the guide's result
        // carries a mode extra.
        shadowOf(map).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    actUserData openUserData() {
        startMap();
        login("goog", "g-42", "Ann", "ann@mail.example");
        return open(R.id.menu_UserData, actUserData.class);
    }

    @Test
    public void savedUserDataReachesTheServer() throws Exception {
        startMap();
        login("goog", "g-42", "Ann", "ann@mail.example");
        // a new task refused on the form for its empty offer, then given up
        openNewTaskForm(LAT + 0.0005, LNG + 0.0005).findViewById(R.id.button_requ_OK).performClick();
        shadowOf(map).receiveResult(formIntent, Activity.RESULT_CANCELED, null);
        actUserData ud = open(R.id.menu_UserData, actUserData.class);
        // A login through "goog" shows as Google+, with the email as the login name.
        assertEquals("Google+", ((EditText) ud.findViewById(R.id.editText_UserLogged2)).getText().toString());
        assertEquals("ann@mail.example", ((EditText) ud.findViewById(R.id.editText_UserLoggedAs)).getText().toString());
        setText(ud, R.id.editText_UserAddrPPal, "ann@pay.example");
        setText(ud, R.id.editText_UserAddrBtc, BTC);
        setText(ud, R.id.editText_UserAddrEth, ETH);
        setText(ud, R.id.editText_UserNickName, "annie");
        ud.findViewById(R.id.button_UserData_Save7).performClick();
        returnToMap(ud);

        JSONObject user = ApiServer.users().get(map.appState.dbUser.id);
        // The save is asynchronous. The server record is polled until the nick arrives, then the
        // three payment addresses are checked once.
        waitFor("the user's update", () -> user.optString("u_nick").equals("annie"));
        assertEquals("ann@pay.example", user.getString("u_pay_addr_PPal"));
        assertEquals(BTC, user.getString("u_pay_addr_BTC"));
        assertEquals(ETH, user.getString("u_pay_addr_ETH"));
        waitFor("the saveUserData log", () -> ApiServer.logs().stream()
                .anyMatch(l -> l.optString("app_action").equals("saveUserData") && l.optString("u_pay_addr_BTC").equals(BTC)));
    }

    @Test
    public void invalidBtcOrEthAddressIsRefused() {
        actUserData ud = openUserData();
        // Replacing every '2' with '3' yields an address the app refuses as BTC.
        setText(ud, R.id.editText_UserAddrBtc, BTC.replace('2', '3'));
        ud.findViewById(R.id.button_UserData_Save7).performClick();
        assertEquals("Invalid BTC address !", ShadowToast.getTextOfLatestToast());

        setText(ud, R.id.editText_UserAddrBtc, BTC);
        // A 0x string shorter than the full address is refused as ETH.
        setText(ud, R.id.editText_UserAddrEth, "0x52908400098527886E0F70300698");
        ud.findViewById(R.id.button_UserData_Save7).performClick();
        assertEquals("Invalid ETH address !", ShadowToast.getTextOfLatestToast());
        // After either refusal, the screen stays open and the local user keeps an empty BTC
        // address.
        assertFalse(ud.isFinishing());
        assertEquals("", map.appState.dbUser.addrBtc);
    }

    @Test
    public void changedSettingChangesTheTasksOnTheMap() throws Exception {
        // Two vTok tasks of 20 and 30 and one BTC task, plus the device marker, make four markers.
        serverTask("owner1", LAT + 0.001, LNG, "20", "vTok");
        serverTask("owner1", LAT - 0.001, LNG, "30", "vTok");
        serverTask("owner1", LAT, LNG + 0.001, "0.01", "BTC");
        startMap();
        assertEquals(4, markerTitles().size());

        actOptions opt = open(R.id.menu_settings, actOptions.class);
        ((CheckBox) opt.findViewById(R.id.checkBox_ShowBtcV)).setChecked(false);
        setText(opt, R.id.editText_MinRewardVpV, "25");
        opt.findViewById(R.id.button_OptSave).performClick();
        returnToMap(opt);
        // The task list reloads after the map gets the result and the markers are redrawn after
        // that, so both steps are awaited.
        waitFor("the reloaded task list", () -> map.appState.requestList.size() == 2);
        waitFor("the redraw", () -> markerTitles().size() == 2);
        assertEquals(Arrays.asList("Earn 30 vTokens here!", "You are HERE"), markerTitles());
    }

    @Test
    public void settingsWithNoShowBoxAreRefused() {
        startMap();
        actOptions opt = open(R.id.menu_settings, actOptions.class);
        // Clears all six show boxes.
        for (int id : new int[] {R.id.checkBox_ShowVpV, R.id.checkBox_ShowPpUsdV, R.id.checkBox_ShowPpEurV,
                R.id.checkBox_ShowBtcV, R.id.checkBox_ShowLtcV, R.id.checkBox_ShowEthV}) {
            ((CheckBox) opt.findViewById(id)).setChecked(false);
        }
        opt.findViewById(R.id.button_OptSave).performClick();
        assertEquals("Please select at least one type reward to show!", ShadowToast.getTextOfLatestToast());
        assertFalse(opt.isFinishing());
        // The refusal leaves the stored preference as it was, still read as true.
        assertTrue(AppGlobals.prefs.getBoolean("pref_checkBox_ShowVpV", false));
    }

    @Test
    public void firstRunGuideStepsThroughItsPagesAndFinishes() {
        launch(true);
        // The guide is started by the map on first run, and its first page shows guide_201x.
        actGuide guide = startedScreen(actGuide.class);
        ImageView image = guide.findViewById(R.id.imageView_Guide);
        Button next = guide.findViewById(R.id.button_guiNext), back = guide.findViewById(R.id.button_guiBack);
        assertEquals(R.drawable.guide_201x, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The map keeps loading behind the guide; state 250 or higher is awaited before paging.
        waitFor("the task list", () -> map.appState.transitionState.stateCurrent >= 250);

        // Sixteen clicks go from page 1 to page 17, the last one, where the button reads DONE.
        for (int page = 2; page <= 17; page++) {
            next.performClick();
        }
        assertEquals(R.drawable.guide_217x, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("DONE", next.getText().toString());
        // Going back to page 16 switches the label back to NEXT. Two more clicks reach page 17 and
        // then finish with mode 875.
        back.performClick();
        assertEquals(R.drawable.guide_216x, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("NEXT", next.getText().toString());
        next.performClick();
        next.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertEquals(875, shadowOf(guide).getResultIntent().getIntExtra("mode", -1));
        returnToMap(guide);

        // After the guide returns, the map is at state 250, and a long click is not answered with
        // the syncing toast.
        assertEquals(250, map.appState.transitionState.stateCurrent);
        map.onMapLongClick(new LatLng(LAT, LNG));
        assertNotEquals("Data being syncronized with server\nPlease try again later...", ShadowToast.getTextOfLatestToast());
    }
}
