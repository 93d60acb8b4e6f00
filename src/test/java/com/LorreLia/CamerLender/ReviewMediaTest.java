/*
 * Covers what an owner can do with media a worker has delivered: accept it, reject it, accept it
 * as a PayPal debt, fail to download it, or view it as public media. delivered() sets up the
 * server side, openViewer() routes a form action to actViewMedia and builds that screen, and
 * close() taps a button and hands the viewer's result back to the map. The map's reaction is then
 * awaited on the server records, the logs or toasts. The fields task, id and viewIntent are filled
 * by these helpers in that order and read by the tests.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import apiserver.ApiServer;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ReviewMediaTest extends TestEnv {
    JSONObject task;
    String id;
    Intent viewIntent;

    /** The owner logged in, and a photo that worker1 delivered on one of the owner's tasks. */
    void delivered(String units, String state, boolean fileOnServer) throws Exception {
        startMap();
        login("goog", "owner-1", "Owner", "owner@mail.example");
        // worker1 exists on the server only as a bare record with a balance of 100, so rewards are
        // read back from u_has_vTok.
        ApiServer.users().put("worker1", new JSONObject().put("_id", "worker1").put("u_has_vTok", "100"));
        task = serverTask(map.appState.dbUser.id, TakeTaskTest.TASK_LAT, TakeTaskTest.TASK_LNG, "20", units);
        id = task.getString("_id");
        // The task is set straight to the given state with worker1's delivery recorded. prod_file
        // names the file written under the task's directory in mediaDir below.
        task.put("requ_state", state).put("prod_worker_id", "worker1").put("prod_worker_pay_addr", "worker@paypal.example")
                .put("prod_file", id + "_worker1_IMG.jpg");
        // Without the file on the server, the app's download fails; failedDownloadOpensNoViewer
        // depends on this.
        if (fileOnServer) {
            File dir = new File(ApiServer.mediaDir(), id);
            dir.mkdirs();
            // An 8x6 blank JPEG is enough for the download to produce a non-empty file.
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, task.getString("prod_file")));
        }
        // Refresh makes the app fetch the task. Waiting for a requestList of size 1 ensures its
        // marker exists before pickOnForm looks for it.
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        waitFor("the task on the map", () -> map.appState.requestList.size() == 1);
    }

    actViewMedia openViewer(String action) throws Exception {
        TakeTaskTest.pickOnForm(map, task, action);
        viewIntent = TakeTaskTest.started(map, map.appState.packageName + ".actViewMedia");
        // The viewer is built from a copy of the started intent, while viewIntent keeps the
        // original for receiveResult in close().
        return Robolectric.buildActivity(actViewMedia.class, new Intent(viewIntent)).setup().get();
    }

    void close(actViewMedia viewer, int button) {
        viewer.findViewById(button).performClick();
        // The button must finish the viewer. Its result code is then delivered to the map as
        // though the viewer had returned.
        assertTrue(viewer.isFinishing());
        shadowOf(map).receiveResult(viewIntent, shadowOf(viewer).getResultCode(), null);
    }

    String serverState() {
        // optString gives an empty string when the field is absent, so a missing task state
        // compares unequal instead of throwing.
        return ApiServer.tasks().get(id).optString("requ_state");
    }

    @Test
    public void ownerAcceptsADeliveredVTokPhotoAndTheWorkerIsRewarded() throws Exception {
        delivered("vTok", "uploaded", true);
        actViewMedia viewer = openViewer("Accept/Reject Media");
        // The map opens the viewer in mode 400 for accept/reject; public viewing below uses 450.
        assertEquals(400, viewIntent.getIntExtra("mode", 0));
        assertEquals("CamerLender: Accept/Reject", viewer.getTitle().toString());
        // Opening for acceptance has already moved the server state from uploaded to delivered,
        // and the downloaded file sits in the device's media directory.
        assertEquals("delivered", serverState());
        assertTrue(new File(DeviceState.getInstance().mediaDir, task.getString("prod_file")).length() > 0);
        assertEquals("Accept & Save", ((Button) viewer.findViewById(R.id.button_Accept)).getText().toString());
        close(viewer, R.id.button_Accept);
        assertEquals("Accepted", ShadowToast.getTextOfLatestToast());
        waitFor("the reward", () -> serverState().equals("rewarded"));
        // The 20-token reward on top of worker1's 100 leaves the string "120" on the server.
        assertEquals("120", ApiServer.users().get("worker1").getString("u_has_vTok"));
        // the owner shares the accepted media from the chooser (request 1030)
        Intent share = TakeTaskTest.started(map, Intent.ACTION_CHOOSER);
        assertEquals("Share accepted media via: ", share.getStringExtra(Intent.EXTRA_TITLE));
        // Returning from the chooser is what produces the shareAcceptedMedia log for this task.
        shadowOf(map).receiveResult(share, Activity.RESULT_OK, null);
        waitFor("the share logged", () -> ApiServer.logs().stream().anyMatch(l -> l.optString("app_action").equals("shareAcceptedMedia")
                && l.optString("requ_id").equals(id)));
    }

    @Test
    public void ownerRejectsAndTheTaskIsPendingAgain() throws Exception {
        delivered("vTok", "uploaded", true);
        actViewMedia viewer = openViewer("Accept/Reject Media");
        close(viewer, R.id.button_Reject);
        assertEquals("Rejected", ShadowToast.getTextOfLatestToast());
        // Rejecting returns the task to pending, deletes the local copy and leaves the worker's
        // balance at 100.
        waitFor("the task back to pending", () -> serverState().equals("pending"));
        assertFalse(new File(DeviceState.getInstance().mediaDir, task.getString("prod_file")).exists());
        assertEquals("100", ApiServer.users().get("worker1").getString("u_has_vTok"));
    }

    @Test
    public void acceptingAPaypalTaskMakesTheOwnerADebtor() throws Exception {
        delivered("pUSD", "uploaded", true);
        close(openViewer("Accept/Reject Media"), R.id.button_Accept);
        // With pUSD units, a dialog asks the owner to pay. Confirming it marks the task accepted
        // and records the owner as a debtor for this task and the worker's PayPal address, which
        // is also put on the clipboard. No tokens move.
        TakeTaskTest.dialog("Please pay REWARD to Worker").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the task accepted", () -> serverState().equals("accepted"));
        JSONObject owner = ApiServer.users().get(map.appState.dbUser.id);
        waitFor("the owner a debtor", () -> owner.optString("u_state").equals("debtor"));
        assertEquals(id, owner.getString("u_debtor_requ_id"));
        assertEquals("worker@paypal.example", owner.getString("u_debtor_pay_addr"));
        assertEquals("100", ApiServer.users().get("worker1").getString("u_has_vTok"));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("worker@paypal.example", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void failedDownloadOpensNoViewer() throws Exception {
        delivered("vTok", "uploaded", false);
        TakeTaskTest.pickOnForm(map, task, "Accept/Reject Media");
        // The missing server file makes the download fail with this toast.
        waitFor("the failure", () -> "Media download FAILED... Your mobile may run OUT OF MEMORY...".equals(ShadowToast.getTextOfLatestToast()));
        // Drains every activity started for a result. None may carry the viewer's request code
        // 400, and the server state stays uploaded.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(map).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(400, started.requestCode);
        }
        assertEquals("uploaded", serverState());
    }

    @Test
    public void publicMediaIsShownAndTheViewLoggedWhereTheDeviceIs() throws Exception {
        // A rewarded task is offered as public media and opens in mode 450.
        delivered("vTok", "rewarded", true);
        actViewMedia viewer = openViewer("View Public Media");
        assertEquals(450, viewIntent.getIntExtra("mode", 0));
        assertEquals("CamerLender: View Media", viewer.getTitle().toString());
        close(viewer, R.id.button_media_OK);
        waitFor("the log", () -> ApiServer.logs().stream().anyMatch(l -> l.optString("app_action").equals("viewPubMedia")));
        JSONObject log = ApiServer.logs().stream().filter(l -> l.optString("app_action").equals("viewPubMedia")).findFirst().get();
        // The view log records the device position, here the test's LAT and LNG to within 1e-9.
        assertEquals(LAT, log.getDouble("curr_lat"), 1e-9);
        assertEquals(LNG, log.getDouble("curr_lon"), 1e-9);
        assertEquals(id, log.getString("requ_id"));
    }
}
