/*
 * Follows a worker taking a photo, photo-set or video task. pickOnForm taps the task's marker and
 * info window and returns the chosen action from actRequForm. The map then locks the task on the
 * server and shows a dialog, and the camera screen is built from the started intent. Shots go
 * through actCustomPhotoTake and actCustomPhotoReview, deliver() returns the camera's result to
 * the map, and the upload is checked on the server's tasks, media directory and logs. A back
 * camera and the accelerometer and magnetic sensors are registered before each test, and the
 * static helpers are shared with ReviewMediaTest.
 */
package com.LorreLia.CamerLender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.widget.TextView;
import apiserver.ApiServer;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class TakeTaskTest extends TestEnv {
    // a task's longitude as short as the server may hand it
    static final double TASK_LAT = 48.85671234, TASK_LNG = 2.3523;
    /**
     * Set by takeTask or by the test itself; its task_lat is what pickOnForm uses to find the
     * marker.
     */
    JSONObject task;
    /**
     * The intent that started the camera screen, kept so deliver() can return its result.
     */
    Intent camIntent;
    SensorManager sensors;

    @Before
    public void setUpCamera() {
        // The camera feature, a back-facing camera at index 0 and both sensors are registered
        // before any map starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are empty shadows; the first test later feeds them events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    static AlertDialog dialog(String title) {
        // Polls until the latest dialog has exactly this title. String.valueOf keeps a missing
        // title from throwing.
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until a has started an activity for a result with this action, and gives its intent. */
    static Intent started(Activity a, String action) {
        // A one-element array lets the lambda record the match while its variable stays
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor("started: " + action, () -> {
            // Each poll drains every pending started-for-result activity. Ones with other actions
            // are dropped for good, and the last match wins.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                if (action.equals(r.intent.getAction())) found[0] = r.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the task's marker and its info window, and hands back the action picked on the task form. */
    static void pickOnForm(actMainMap map, JSONObject task, String action) throws Exception {
        for (Marker m : AppGlobals.googleMap.getMarkers()) {
            // Markers are matched on exact equality with the task's task_lat, so every marker at
            // that latitude is clicked before the info window.
            if (m.getPosition().latitude == task.getDouble("task_lat")) AppGlobals.googleMap.clickMarker(m);
        }
        AppGlobals.googleMap.clickInfoWindow();
        Intent form = started(map, map.appState.packageName + ".actRequForm");
        // The task form opens in mode 350. Its answer is simulated by sending RESULT_OK with the
        // action extra.
        assertEquals(350, form.getIntExtra("mode", 0));
        shadowOf(map).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("action", action));
    }

    /** Another user's pending task near the device, seen and taken by the logged-in worker. */
    void takeTask(String prodType, String photos) throws Exception {
        task = serverTask("owner1", TASK_LAT, TASK_LNG, "20", "vTok");
        // The task asks for North and vertical, which the first test then produces with sensor
        // events.
        task.put("prod_type", prodType).put("task_phset_num_ph", photos)
                .put("task_dire", "North").put("task_proxim", "500").put("task_orient", "vertical");
        startMap();
        login("goog", "worker-1", "Worker", "worker@mail.example");
        pickOnForm(map, task, "Take Task");
    }

    actCustomPhotoTake openCamera() {
        AlertDialog locked = dialog("Task locked for you");
        // the worker reads the dialog while the lock is saved
        waitFor("the lock saved", () -> map.appState.transitionState.stateCurrent == 250);
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        camIntent = started(map, map.appState.packageName + ".actCustomPhotoTake");
        return Robolectric.buildActivity(actCustomPhotoTake.class, new Intent(camIntent)).setup().get();
    }

    /** One shot on the app's camera, kept on the review screen. */
    static void shootAndKeep(actCustomPhotoTake camera) {
        camera.findViewById(R.id.btnCustPhotoTake).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
        // The take button starts the confirm screen for request 2020. Accepting there and passing
        // its result back to the camera keeps the shot.
        assertEquals(2020, shot.requestCode);
        Intent reviewIntent = shot.intent;
        actCustomPhotoReview review = Robolectric.buildActivity(actCustomPhotoReview.class, reviewIntent).setup().get();
        review.findViewById(R.id.button_Accept).performClick();
        shadowOf(camera).receiveResult(reviewIntent, shadowOf(review).getResultCode(), null);
    }

    void deliver(actCustomPhotoTake camera) {
        // The camera finishes by itself once enough shots are kept: one for Photo, three for the
        // set below.
        assertTrue(camera.isFinishing());
        shadowOf(map).receiveResult(camIntent, shadowOf(camera).getResultCode(), null);
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void workerLocksTakesAPhotoAndTheServerHoldsItUploaded() throws Exception {
        takeTask("Photo", "0");
        actCustomPhotoTake camera = openCamera();
        // The camera opens only after the lock, so the server already holds the task as locked.
        assertEquals("locked", ApiServer.tasks().get(task.getString("_id")).getString("requ_state"));
        assertEquals("CamerLender: Capture Photo", camera.getTitle().toString());
        // held upright, the camera looking north
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0f, 9.81f, 0f}).build());
        // The accelerometer reports gravity along y, and the magnetic vector is chosen so the
        // computed heading is North.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {0f, -40f, -20f}).build());
        assertEquals("Direction / current: North", text(camera, R.id.textView_line4));
        assertEquals("Orientation / current: vertical", text(camera, R.id.textView_line2));
        // The take button turns green once the readings show North and vertical.
        assertEquals(app.getResources().getColor(R.color.holo_green_dark),
                ((ColorDrawable) camera.findViewById(R.id.btnCustPhotoTake).getBackground()).getColor());

        shootAndKeep(camera);
        deliver(camera);
        String id = task.getString("_id");
        // The upload state is awaited first. The shot's direction arrives separately, so it gets
        // its own wait.
        waitFor("the upload", () -> ApiServer.tasks().get(id).optString("requ_state").equals("uploaded"));
        JSONObject onServer = ApiServer.tasks().get(id);
        assertEquals(map.appState.dbUser.id, onServer.getString("prod_worker_id"));
        // The file lies under the task's directory in mediaDir, with the name stored in prod_file.
        assertTrue(new File(new File(ApiServer.mediaDir(), id), onServer.getString("prod_file")).length() > 0);
        waitFor("the shot's details", () -> ApiServer.tasks().get(id).optString("prod_dire").equals("North"));
        assertEquals("vertical", onServer.getString("prod_orient"));
        assertEquals("Media file(s) uploaded!", ShadowToast.getTextOfLatestToast());
        // the worker shares the delivery from the chooser (request 1020)
        Intent share = started(map, Intent.ACTION_CHOOSER);
        assertEquals("Share media delivery via: ", share.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(map).receiveResult(share, Activity.RESULT_OK, null);
        waitFor("the share logged", () -> ApiServer.logs().stream().anyMatch(l -> l.optString("app_action").equals("shareCapturedMedia")
                && l.optString("requ_id").equals(id)));
    }

    @Test
    public void lockRefusedWhenAnotherWorkerHoldsTheTask() throws Exception {
        task = serverTask("owner1", TASK_LAT, TASK_LNG, "20", "vTok");
        startMap();
        // The lock by worker-2 is set on the server after the map has loaded. The logged-in
        // worker's take is refused, and requ_state_by keeps worker-2.
        task.put("requ_state", "locked").put("requ_state_by", "worker-2");
        login("goog", "worker-1", "Worker", "worker@mail.example");
        pickOnForm(map, task, "Take Task");
        dialog("Task taken by other...");
        assertEquals("worker-2", ApiServer.tasks().get(task.getString("_id")).getString("requ_state_by"));
    }

    @Test
    public void photoSetOfThreeUploadsThreeFiles() throws Exception {
        takeTask("PhotoSet", "3");
        actCustomPhotoTake camera = openCamera();
        assertEquals("CamerLender: Capture PhotoSet", camera.getTitle().toString());
        for (int shot = 1; shot <= 3; shot++) {
            // The counter shows the number of the shot about to be taken, from 1 to 3.
            assertEquals("Photos / current: " + shot, text(camera, R.id.textView_line2));
            shootAndKeep(camera);
        }
        deliver(camera);
        String id = task.getString("_id");
        waitFor("the upload", () -> ApiServer.tasks().get(id).optString("requ_state").equals("uploaded"));
        JSONObject onServer = ApiServer.tasks().get(id);
        for (int n = 1; n <= 3; n++) {
            assertTrue(new File(new File(ApiServer.mediaDir(), id), onServer.getString("prod_phset_file_" + n)).length() > 0);
        }
        // Exactly three files in the task's media directory, so no extra file was left behind.
        assertEquals(3, new File(ApiServer.mediaDir(), id).list().length);
    }

    @Test
    public void failedDeliveryPutsTheTaskBackToPending() throws Exception {
        takeTask("Photo", "0");
        actCustomPhotoTake camera = openCamera();
        shootAndKeep(camera);
        String id = task.getString("_id");
        // the lock ran out and another worker holds the task now: the upload is refused
        ApiServer.tasks().get(id).put("requ_state_by", "worker-2");
        deliver(camera);
        waitFor("the failure", () -> "Media upload FAILED... Please try again later...".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the task back to pending", () -> ApiServer.tasks().get(id).optString("requ_state").equals("pending"));
        // The refused upload leaves no media directory for the task on the server.
        assertFalse(new File(ApiServer.mediaDir(), id).exists());

        // a video task, and the camera app hands back no data
        task.put("prod_type", "Video");
        // The server task becomes a video task and is refreshed. requestList.get(0) is the only
        // task loaded.
        shadowOf(map).clickMenuItem(R.id.menu_refresh);
        waitFor("the task list", () -> map.appState.requestList.get(0).prodType.equals("Video"));
        pickOnForm(map, task, "Take Task");
        dialog("Task locked for you").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent video = started(map, MediaStore.ACTION_VIDEO_CAPTURE);
        // RESULT_OK with a null intent carries no video. The app shows the save failure and puts
        // the task back to pending.
        shadowOf(map).receiveResult(video, Activity.RESULT_OK, null);
        assertEquals("Failure to upload media! Can not save to file...", ShadowToast.getTextOfLatestToast());
        waitFor("the task back to pending", () -> ApiServer.tasks().get(id).optString("requ_state").equals("pending"));
        // or hands back a result without data
        ShadowToast.reset();
        waitFor("the pending state saved", () -> map.appState.transitionState.stateCurrent == 250);
        pickOnForm(map, task, "Take Task");
        dialog("Task locked for you").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This time an empty intent with no data gives the same failure.
        shadowOf(map).receiveResult(started(map, MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_OK, new Intent());
        assertEquals("Failure to upload media! Can not save to file...", ShadowToast.getTextOfLatestToast());
    }
}
