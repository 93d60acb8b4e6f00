/*
 * Unit checks of AppGlobals helpers with no map running: payout address checks, amount formatting,
 * date windows, and the hue and text of task markers. setUp wires the singleton to the Robolectric
 * application and sets the current user id to "me". Task entries built by task() therefore count
 * as the user's own when their owner or worker is "me".
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGlobalsTest {
    AppGlobals appState;

    @Before
    public void setUp() {
        // The same instance serves every test, so each field the tests rely on is set again here.
        appState = AppGlobals.getInstance();
        AppGlobals.appContext = RuntimeEnvironment.getApplication();
        appState.deviceInfo.svsDeviceInit();
        appState.dbUser.id = "me";
    }

    /**
     * Every task carries an offer of 3 and a bonus of 2 in vTok, which the marker text shows as 5.
     */
    static AppGlobals.RequestEntry task(String owner, String worker, String state) throws Exception {
        return new AppGlobals.RequestEntry(new JSONObject().put("_id", "r1").put("u_id", owner)
                .put("prod_worker_id", worker).put("requ_state", state).put("prod_type", "Photo")
                .put("task_offer", "3").put("task_offer_units", "vTok").put("task_bonus", "2"));
    }

    static String at(long offsetMs) {
        // Local time with no zone suffix; offsets are in milliseconds, so -7200000 is two hours
        // ago.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMs));
    }

    @Test
    public void payoutAddressesAreChecked() {
        assertTrue(AppGlobals.Base58Codec.isBitcoinAddress("1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa"));
        assertTrue(AppGlobals.Base58Codec.isBitcoinAddress("3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy"));
        // Differs from the first valid address only in its last character, and is refused.
        assertFalse(AppGlobals.Base58Codec.isBitcoinAddress("1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNb"));
        assertFalse(AppGlobals.Base58Codec.isBitcoinAddress("0OIl"));
        assertFalse(AppGlobals.Base58Codec.isBitcoinAddress(null));

        assertTrue(AppGlobals.Base58Codec.isEthAddress("0x" + "52908400098527886E0F7030069857D2E4169EE7"));
        // Thirty-nine hex digits after 0x are refused, as are forty-two digits with no 0x prefix.
        assertFalse(AppGlobals.Base58Codec.isEthAddress("0x" + "52908400098527886E0F7030069857D2E4169EE"));
        assertFalse(AppGlobals.Base58Codec.isEthAddress("52908400098527886E0F7030069857D2E4169EE7ab"));
        assertFalse(AppGlobals.Base58Codec.isEthAddress(null));
    }

    @Test
    public void amountsAreFormattedByUnit() {
        // For vTok the offer and bonus are added, 3 + 2 = 5, and the last flag appends the unit
        // word.
        assertEquals("5 vTokens", appState.formatAmount("3", "vTok", "2", true));
        assertEquals("5", appState.formatAmount("3", "vTok", "2", false));
        // For pUSD the bonus of 2 leaves 0.05 unchanged, and the unit reads USD.
        assertEquals("0.05 USD", appState.formatAmount("0.05", "pUSD", "2", true));
        assertEquals("1.5 EUR", appState.formatAmount("1.5", "pEUR", "0", true));
        // A null bonus or an offer of "null" gives "?".
        assertEquals("?", appState.formatAmount("3", "vTok", null, true));
        assertEquals("?", appState.formatAmount("null", "BTC", "0", true));
    }

    @Test
    public void dateWindowTellsEarlyNowAndLate() {
        String past1 = at(-7200000L), past2 = at(-3600000L), future1 = at(3600000L), future2 = at(7200000L);
        // Mode 3 holds when both times are past, mode 2 when now lies between them, and mode 1
        // when both are ahead; a start that cannot be parsed gives false.
        assertTrue(appState.checkDateWindow(past1, past2, 3));
        assertFalse(appState.checkDateWindow(past1, past2, 2));
        assertTrue(appState.checkDateWindow(past1, future1, 2));
        assertFalse(appState.checkDateWindow(past1, future1, 3));
        assertTrue(appState.checkDateWindow(future1, future2, 1));
        assertFalse(appState.checkDateWindow("soon", future2, 1));
    }

    @Test
    public void markerHueFollowsOwnerStateAndExpiry() throws Exception {
        // The user's own pending task is 240, any expired pending task is 60, and another user's
        // pending task is 120.
        assertEquals(240f, appState.getMarkerHue(task("me", "", "pending"), false), 0f);
        assertEquals(60f, appState.getMarkerHue(task("me", "", "pending"), true), 0f);
        assertEquals(120f, appState.getMarkerHue(task("other", "", "pending"), false), 0f);
        assertEquals(60f, appState.getMarkerHue(task("other", "", "pending"), true), 0f);
        // Accepted tasks are 210 when the user's own and 300 when another user's; a locked task
        // whose worker is "me" is 0.
        assertEquals(210f, appState.getMarkerHue(task("me", "w", "accepted"), false), 0f);
        assertEquals(300f, appState.getMarkerHue(task("other", "w", "accepted"), false), 0f);
        assertEquals(0f, appState.getMarkerHue(task("other", "me", "locked"), false), 0f);
    }

    @Test
    public void markerTextFollowsOwnerWorkerAndExpiry() throws Exception {
        // The part after "|" names the action: a pending task whose worker is already "me" invites
        // taking it.
        assertEquals("Earn 5 vTokens here!|Click for details...", appState.buildMarkerText(task("other", "", "pending"), false));
        assertEquals("Task expired|Click for details...", appState.buildMarkerText(task("other", "", "pending"), true));
        assertEquals("Earn 5 vTokens here!|Click to take it!", appState.buildMarkerText(task("other", "me", "pending"), false));
        // Tasks owned by "me" say YOUR; an uploaded one asks the owner to accept or reject.
        assertEquals("YOUR task expired|Click for details...", appState.buildMarkerText(task("me", "", "pending"), true));
        assertEquals("YOUR task uploaded|Click to ACCEPTor REJECT!", appState.buildMarkerText(task("me", "w", "uploaded"), false));
        assertEquals("Task accepted|Click to confirm YOUR reward", appState.buildMarkerText(task("other", "me", "accepted"), false));
    }
}
