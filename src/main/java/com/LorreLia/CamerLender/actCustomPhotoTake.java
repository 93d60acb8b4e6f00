/*
 * Runs the live camera preview and takes the shots that the review screen then accepts or rejects.
 * Captured JPEG bytes are decoded into the shared app.photoBitmap, the current direction, distance
 * and orientation labels are copied into app.latestRequest, and the review activity is started for
 * a result. onActivityResult then either stays open for another shot or finishes with RESULT_OK.
 * Orientation comes from configuration changes, and direction and distance come from accelerometer
 * and magnetometer events; both are written to the shared DeviceState and to six static text
 * lines. onResume and onPause open and release the camera and register and unregister the sensor
 * listener.
 */
package com.LorreLia.CamerLender;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Camera capture screen. In Photo mode it compares live orientation, compass direction and
 * distance with the request, and colours each line and the take button green or red. In PhotoSet
 * mode with transitionState.stateCurrent 420 it shows shot count, memory and free disk instead, and launches the
 * review screen once per shot.
 */
public class actCustomPhotoTake extends AppCompatActivity implements SensorEventListener {
    private Camera camera;
    private CameraPreview preview;
    private Button takeButton;
    private LinearLayout previewLayout;
    private Camera.PictureCallback pictureCallback;
    private boolean frontCamera = false;

    private int redColor, greenColor, primaryColor, orangeColor;

    public int displayRotation;

    AppGlobals app = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    public static SensorManager sensorManager;

    public static Sensor accelerometer;
    public static Sensor magnetometer;

    /**
     * Colours are read from the global app context when the activity object is built, before
     * onCreate runs, so AppGlobals.appContext must already be set by then.
     */
    public actCustomPhotoTake(){
        redColor = app.appContext.getResources().getColor(R.color.holo_red_dark);
        greenColor = app.appContext.getResources().getColor(R.color.holo_green_dark);
        primaryColor = app.appContext.getResources().getColor(R.color.colorPrimary);
        orangeColor = app.appContext.getResources().getColor(R.color.holo_orange_dark);
    }

    /**
     * Latest raw reading of each sensor. A heading needs both, so early events from only one
     * sensor change nothing on screen.
     */
    public static float[] accelValues;
    public static float[] magValues;

    public static TextView textLine1;
    public static TextView textLine2;
    public static TextView textLine3;
    public static TextView textLine4;
    public static TextView textLine5;
    public static TextView textLine6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String tag = this.toString() + ":onCreate(): ";
        AppGlobals.logMessage(7, tag, " --- START: photoSet_count=" + app.transitionState.photoNumber);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_actcustphoto_take);

        // PREVENT SLEEP:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle(app.latestRequest.prodType.equals("Photo") ? "CamerLender: Capture Photo" : "CamerLender: Capture PhotoSet" );

        //get camera:
        try {
            // findBackCamera returns -1 when there is no back camera. An open failure is logged,
            // and with no camera this screen closes as cancelled.
            camera = Camera.open(findBackCamera());
        }catch (Exception e){
            AppGlobals.logMessage(5, tag, " --- ERROR: " + e);
        }
        if (camera == null) {
            finish();
            return;
        }

        // Turns the preview 90 degrees. chooseCamera and onResume repeat this for each camera they
        // open.
        camera.setDisplayOrientation(90);

        // set preview
        previewLayout = (LinearLayout) findViewById(R.id.layout_CustPhotoTake_camPreview);
        preview = new CameraPreview(AppGlobals.appContext, camera);
        previewLayout.addView(preview);

        //get some params:
        displayRotation =  ((WindowManager) AppGlobals.appContext.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        magnetometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // attach controls:
        textLine1 = (TextView) findViewById(R.id.textView_line1);
        textLine2 = (TextView) findViewById(R.id.textView_line2);
        textLine3 = (TextView) findViewById(R.id.textView_line3);
        textLine4 = (TextView) findViewById(R.id.textView_line4);
        textLine5 = (TextView) findViewById(R.id.textView_line5);
        textLine6 = (TextView) findViewById(R.id.textView_line6);

        takeButton = (Button) findViewById(R.id.btnCustPhotoTake);
        // pictureCallback is assigned only by chooseCamera or onResume, so a click relies on one
        // of them having run. The button's colour is only shown; it does not stop a picture being
        // taken.
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                camera.takePicture(null, null, pictureCallback);
            }
        });

        // In this mode the take button starts green and keeps that colour, because onSensorChanged
        // returns early here.
        if (app.latestRequest.prodType.equals("PhotoSet") && app.transitionState.stateCurrent == 420) {
            textLine6.setText("");

            textLine1.setTextColor(orangeColor);
            textLine1.setText("Photos / total:   " + app.latestRequest.taskPhsetNumPh);

            textLine2.setText("Photos / current: " + app.transitionState.photoNumber);
            textLine2.setTextColor(redColor);

            // Heap figures in MB, with each term divided separately. With max 256, total 64 and
            // free 16, avail is 256 - 64 + 16 = 208: the room the heap can still grow into, plus
            // what is free inside it.
            long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
            long availMem = maxMem - totalMem + Runtime.getRuntime().freeMemory() / 1024 / 1024;

            long disk = deviceInfo.getAvailableBytes(2) / 1024 / 1024;

            textLine3.setText("Memory / used:  " + totalMem + " Mb");
            textLine3.setTextColor(primaryColor);

            textLine4.setText("Memory / avail: " + availMem + " Mb");
            textLine4.setTextColor(primaryColor);

            textLine5.setText("Disk / avail:   " + disk + " Mb");
            textLine5.setTextColor(primaryColor);

            takeButton.setBackgroundColor(greenColor);

        }else {

            // Outside PhotoSet mode the lines show request targets. The current values are filled
            // in later by onConfigurationChanged and onSensorChanged.
            textLine1.setText("Orientation / request: " + app.latestRequest.taskOrientation);
            textLine2.setText("Orientation / current: ");
            textLine3.setText("Direction / request: " + app.latestRequest.taskDirection);
            textLine4.setText("Direction / current: ");
            textLine5.setText("Proximity / request: " + app.latestRequest.taskProximity + " m");
            textLine6.setText("Proximity / current: " + (app.requestDistance) + " m");

            // Without all three objects, no heading or distance is ever computed, because
            // onSensorChanged checks the same three values.
            if (sensorManager == null || accelerometer == null || magnetometer == null) {
                textLine4.setText("Direction / current: YouHave_NO_MagneticSensor");
            }
        }

        onConfigurationChanged(DeviceState.configuration);

        // Set true so that chooseCamera takes its back-camera branch, which also builds
        // pictureCallback and passes the camera to the preview.
        frontCamera = true;
        chooseCamera();
        camera.startPreview();
    }

    private Camera.PictureCallback createPictureCallback() {
        String tag = this.toString() + ":getPictCallback(): ";
        AppGlobals.logMessage(7, tag, " --- START ");

        return new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                String tag = this.toString() + ":picture(): ";
                AppGlobals.logMessage(7, tag, " --- START ");
                try {
                    AppGlobals.logMessage(9, tag, " --- try CAPTURE...");

                    // An inSampleSize of 1 or less means no downscaling, so the full-size JPEG is
                    // decoded.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inSampleSize = 0;
                    options.inDither = false;

                    app.photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                    // Records the values current at capture: directionLabel holds the direction from
                    // onSensorChanged, proximityLabel the distance, and orientationLabel the orientation
                    // from onConfigurationChanged.
                    app.latestRequest.prodDirection = deviceInfo.directionLabel;
                    app.latestRequest.prodProximity = deviceInfo.proximityLabel;
                    app.latestRequest.prodOrientation = deviceInfo.orientationLabel;

                    Intent intent = new Intent(actCustomPhotoTake.this, actCustomPhotoReview.class);
                    // The display rotation at the moment of capture. The review screen maps it to
                    // a bitmap turn and an orientation lock.
                    intent.putExtra("cam_rota", ((WindowManager) app.appContext.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation());
                    // The result arrives in onActivityResult, which either keeps this screen open
                    // for more shots or finishes it.
                    startActivityForResult(intent, 2020);

                    AppGlobals.logMessage(9, tag, " --- try CAPTURE ok:  bitMap=" + (app.photoBitmap == null ? "NULL" : "NOT null") + " inSampleSize=" + options.inSampleSize + "");

                } catch (OutOfMemoryError oom){
                    AppGlobals.logMessage(5, tag, " --- Except OutOfMem !!! " + oom);
                }catch (Exception e){
                    AppGlobals.logMessage(5, tag, " --- Except Capture !!! " + e);
                }
            }
        };
    }

    /**
     * Returns the index of the first front-facing camera and sets frontCamera, or returns -1
     * without changing the flag when there is none.
     */
    private int findFrontCamera() {
        String tag = this.toString() + ":findFrontCam(): ";
        AppGlobals.logMessage(7, tag, " --- START ");
        int cameraCount;
        cameraCount = Camera.getNumberOfCameras();

        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo ();
            Camera.getCameraInfo ( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                frontCamera = true;
                return camIdx;
            }
        }
        return -1;
    }

    /**
     * Same scan for the first back-facing camera, clearing frontCamera when one is found.
     */
    private int findBackCamera() {
        String tag = this.toString() + ":findBackCam(): ";
        AppGlobals.logMessage(7, tag, " --- START ");
        int cameraCount;
        cameraCount = Camera.getNumberOfCameras();

        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo ();
            Camera.getCameraInfo ( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                frontCamera = false;
                return camIdx;
            }
        }
        return -1;
    }

    /**
     * The preview is stopped and the callback removed before release. camera is then set to null,
     * which onResume uses as the sign to open a camera again.
     */
    private void releaseCamera() {
        String tag = this.toString() + ":releaseCam(): ";
        AppGlobals.logMessage(7, tag, " --- START ");
        if (camera != null){
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Switches to the camera facing the other way from what frontCamera says. If no such camera
     * exists, it returns early and leaves camera and pictureCallback as they were. If open throws,
     * the previous camera object is used for the rest of the method.
     */
    public void chooseCamera() {
        String tag = this.toString() + ":chooseCam(): ";
        AppGlobals.logMessage(7, tag, " --- START ");
        if ( frontCamera ) {
            int cameraId = findBackCamera();
            if ( cameraId < 0 )
                return;
            try { camera = Camera.open(cameraId); } catch ( Exception e ) { AppGlobals.logMessage(5, tag, " --- ERROR: " + e); }
        } else {
            int cameraId = findFrontCamera();
            if ( cameraId < 0 ) return;
            try { camera = Camera.open(cameraId); } catch ( Exception e ) { AppGlobals.logMessage(5, tag, " --- ERROR: " + e); }
        }
        camera.setDisplayOrientation(90);

        pictureCallback = createPictureCallback();
        preview.refreshCam(camera);
    }

    /**
     * The request code is not checked. On accept the review screen has already advanced
     * photoNumber, so with taskPhsetNumPh "3" the third accept gives 4 and ends shooting with
     * RESULT_OK. Outside PhotoSet mode any accept ends this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tag = this.toString() + " onActivityResult() ";
        AppGlobals.logMessage(7, tag, " --- START reqCode=" + requestCode + " res=" + resultCode);

        if (resultCode == RESULT_OK) {
            AppGlobals.logMessage(7, tag, " --- Return to MAIN: ");
            // With taskPhsetNumPh "3", accepting shots 1 and 2 leaves photoNumber at 2 and then 3,
            // and both pass this test and keep shooting. A RESULT_OK outside PhotoSet mode, or
            // after the last shot, goes to the else branch and finishes.
            if (app.latestRequest.prodType.equals("PhotoSet") && app.transitionState.stateCurrent == 420 && app.transitionState.photoNumber <= Integer.parseInt(app.latestRequest.taskPhsetNumPh)) {
                AppGlobals.logMessage(7, tag, " --- DO NEXT SHOOTING: " + app.transitionState.photoNumber);
                app.photoBitmap = null;

                textLine2.setText("Photos / current: " + app.transitionState.photoNumber);

                // Same memory and disk figures as in onCreate, refreshed because each saved shot
                // may change them.
                long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
                long availMem = maxMem - totalMem + Runtime.getRuntime().freeMemory() / 1024 / 1024;

                long disk = deviceInfo.getAvailableBytes(2) / 1024 / 1024;

                textLine3.setText("Memory / used:  " + totalMem + " Mb");
                textLine4.setText("Memory / avail: " + availMem + " Mb");
                textLine5.setText("Disk / avail:   " + disk + " Mb");

            }else {
                AppGlobals.logMessage(7, tag, " --- STOP SHOOTING: " + app.transitionState.photoNumber);
                setResult(RESULT_OK);
                finish();
            }

        }else{
            // A reject, or backing out of review (which also gives RESULT_CANCELED), drops the
            // bitmap and leaves photoNumber unchanged, so the same shot is taken again.
            AppGlobals.logMessage(7, tag, " --- RETRY current SHOOTING: " + app.transitionState.photoNumber);
            app.photoBitmap = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String tag = this.toString() + ":onConfigChanged(): ";
        AppGlobals.logMessage(7, tag, " --- START ori = " + newConfig.orientation );

        super.onConfigurationChanged(newConfig);

        // Stored globally so that onSensorChanged chooses its axis remapping from the same value.
        DeviceState.configuration = newConfig;

        // Any other orientation value matches no case and keeps the previous label.
        switch (DeviceState.configuration.orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                deviceInfo.orientationLabel = "undefined";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                deviceInfo.orientationLabel = "vertical";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                deviceInfo.orientationLabel = "horizontal";
                break;
        }

        AppGlobals.logMessage(9, tag, " --- ORIENT: " + deviceInfo.orientationLabel);


        // for PhotoSet Transaction don't react on change device orientation !!!
        if (app.latestRequest.prodType.equals("PhotoSet") && app.transitionState.stateCurrent == 420) {
            AppGlobals.logMessage(9, tag, " --- ORIENT: do nothing");
            return;
        }

        // In PhotoSet mode, textLine2 holds the shot count, which is why the method returns before
        // writing here.
        actCustomPhotoTake.textLine2.setText("Orientation / current: " + deviceInfo.orientationLabel);

        // Any non-portrait orientation, including undefined, counts as horizontal. For example,
        // landscape with taskOrientation "vertical" fails every test and turns the line red.
        if ((DeviceState.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) && (app.latestRequest.taskOrientation.equals("vertical"))) {
            // Seems that screen is vertical now
            actCustomPhotoTake.textLine2.setTextColor(greenColor);
        } else
            if ((DeviceState.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) && (app.latestRequest.taskOrientation.equals("horizontal"))) {
                actCustomPhotoTake.textLine2.setTextColor(greenColor);
            } else
                if (app.latestRequest.taskOrientation.equals("any")) {
                    actCustomPhotoTake.textLine2.setTextColor(greenColor);
                } else {
                    actCustomPhotoTake.textLine2.setTextColor(redColor);
                }

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        String tag = this.toString() + ":onSensorChanged(): ";

        // for PhotoSet Transaction don't react Accel/Mag !!!
        if (app.latestRequest.prodType.equals("PhotoSet") && app.transitionState.stateCurrent == 420) {
            return;
        }


        // Each event updates only the array for its own sensor type. The two are combined only
        // after both have arrived at least once.
        if ((sensorManager != null) && (accelerometer != null) && (magnetometer != null) ) {

            if (sensorEvent != null) {

                if (sensorEvent.sensor
                        .getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelValues = sensorEvent.values;
                }

                if (sensorEvent.sensor
                        .getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magValues = sensorEvent.values;
                }

                if ((accelValues != null) && (magValues != null)) {


                    float[] orientationAngles = new float[3];

                    // A 16-element array is a 4x4 matrix, which getRotationMatrix,
                    // remapCoordinateSystem and getOrientation all accept.
                    float[] rotationMatrix = new float[16];

                    SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);

                    // Axes are remapped by screen orientation before the angles are read. An
                    // undefined orientation or a null configuration leaves the matrix as computed.
                    if ( DeviceState.configuration != null) {
                        switch (DeviceState.configuration.orientation) {

                            case Configuration.ORIENTATION_PORTRAIT:
                                SensorManager.remapCoordinateSystem(rotationMatrix,
                                        SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z,
                                        rotationMatrix);
                                break;
                            case Configuration.ORIENTATION_LANDSCAPE:
                                SensorManager.remapCoordinateSystem(rotationMatrix,
                                        SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_MINUS_X,
                                        rotationMatrix);
                                break;

                        }
                    }

                    SensorManager.getOrientation(rotationMatrix, orientationAngles);

                    // orientationAngles[0] is in radians from -pi to pi, so this gives -180 to 180 degrees,
                    // and adding 180 gives 0 to 360. A raw value of 0 becomes 180, which reads as
                    // South.
                    double azimuth = (180 * orientationAngles[0] / Math.PI);

                    final float pitch = orientationAngles[1];
                    final float roll = orientationAngles[2];

                    // shift azimuth into the 0..360 degree range
                    azimuth = azimuth + 180;

                    // Eight 45-degree sectors, each centred on a compass point, together cover 0
                    // to 360. For example, an orientationAngles[0] of -pi/2 gives -90, then 90,
                    // which falls in 67.5 to 112.5 and reads East.
                    String direction = "?";

                    if  ((azimuth < 22.5) || (azimuth >= 337.5)) {
                        direction = "North";
                    }
                    if  ((azimuth >= 22.5) && (azimuth < 67.5)) {
                        direction = "North-East";
                    }

                    if  ((azimuth >= 67.5) && (azimuth < 112.5)) {
                        direction = "East";
                    }
                    if  ((azimuth >= 112.5) && (azimuth < 157.5)) {
                        direction = "South-East";
                    }

                    if  ((azimuth >= 157.5) && (azimuth < 202.5)) {
                        direction = "South";
                    }
                    if  ((azimuth >= 202.5) && (azimuth < 247.5)) {
                        direction = "South-West";
                    }

                    if  ((azimuth >= 247.5) && (azimuth < 292.5)) {
                        direction = "West";
                    }
                    if  ((azimuth >= 292.5) && (azimuth < 337.5)) {
                        direction = "North-West";
                    }

                    // Saved for the picture callback, which copies it into prodDirection at
                    // capture.
                    deviceInfo.directionLabel = direction;

                    actCustomPhotoTake.textLine4.setText("Direction / current: " + direction);

                    if ((app.latestRequest.taskDirection.equals(direction)) || (app.latestRequest.taskDirection.equals("any"))) {
                        actCustomPhotoTake.textLine4.setTextColor(greenColor);
                    } else {
                        actCustomPhotoTake.textLine4.setTextColor(redColor);
                    }


                    // Distance from deviceInfo.latLng to the request point, recomputed on every
                    // sensor event; the request coordinates are strings parsed each time.
                    app.requestDistance = AppGlobals.GeoDistance.distanceMeters(deviceInfo.latLng.latitude,  deviceInfo.latLng.longitude,
                            Double.parseDouble(app.latestRequest.taskLat), Double.parseDouble(app.latestRequest.taskLon));

                    deviceInfo.proximityLabel = String.valueOf(app.requestDistance);
                    actCustomPhotoTake.textLine6.setText("Proximity / current: " + ( app.requestDistance) + " m");

                    // taskProximity must be a whole number, or parseInt throws out of this
                    // handler. With a distance of 35.2 and taskProximity "50", the line turns
                    // green.
                    if (  app.requestDistance <= Integer.parseInt(app.latestRequest.taskProximity)) {
                        actCustomPhotoTake.textLine6.setTextColor(greenColor);
                    } else {
                        actCustomPhotoTake.textLine6.setTextColor(redColor);
                    }

                    // The button turns green only when orientation, direction and distance all
                    // match, using the same tests as the text lines. If any one fails, it turns
                    // red.
                    if (((DeviceState.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) && (app.latestRequest.taskOrientation.equals("vertical")))
                            || ((DeviceState.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) && (app.latestRequest.taskOrientation.equals("horizontal")))
                            || (app.latestRequest.taskOrientation.equals("any"))
                            ) {

                        if ( ((app.latestRequest.taskDirection.equals(direction)) || (app.latestRequest.taskDirection.equals("any")))
                                && (app.requestDistance <= Integer.parseInt(app.latestRequest.taskProximity)) ) {
                            takeButton.setBackgroundColor(greenColor);
                        } else {
                            takeButton.setBackgroundColor(redColor);
                        }
                    } else {
                        takeButton.setBackgroundColor(redColor);
                    }

                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onDestroy() {
        String tag = this.toString() + ":onDestroy(): ";
        AppGlobals.logMessage(7, tag, " --- START ");

        deviceInfo.cleanMemory();

        super.onDestroy();
        AppGlobals.logMessage(7, tag, " --- END ");
    }

    @Override
    protected void onPause() {
        AppGlobals.logMessage(7, this.toString() + ":onPause(): ", " --- START ");

        super.onPause();
        // The camera is released on every pause, and both sensor listeners are removed. onResume
        // reopens the camera and registers the listeners again.
        releaseCamera();

        sensorManager.unregisterListener(this,
                accelerometer);
        sensorManager.unregisterListener(this,
                magnetometer);
    }

    @Override
    public void onResume() {
        String tag = this.toString() + ":onResume(): ";
        AppGlobals.logMessage(7, tag, " --- START ");

        super.onResume();

        // Camera.open() with no index opens the first back-facing camera and gives null when there
        // is none, in which case the activity finishes. The preview view from onCreate is reused
        // through refreshCam.
        if (camera == null){

            try {
                camera = Camera.open();
            } catch (Exception e) {
                AppGlobals.logMessage(5, tag, " --- ERROR: " + e);
            }
            if (camera == null) {
                finish();
                return;
            }

            camera.setDisplayOrientation(90);

            pictureCallback = createPictureCallback();
            preview.refreshCam(camera);
        }

        // Both sensors report at UI rate. onSensorChanged ignores events until each sensor has
        // reported at least once.
        sensorManager.registerListener(this,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI);

        sensorManager.registerListener(this,
                magnetometer,
                SensorManager.SENSOR_DELAY_UI);

    }

}
