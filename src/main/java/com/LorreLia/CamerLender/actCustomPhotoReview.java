/*
 * Lets the user keep or discard the photo the capture screen just placed in the shared
 * app.photoBitmap. onCreate turns that bitmap by an amount chosen from the display rotation passed
 * in the "cam_rota" extra, and locks the screen orientation to match. It then shows the bitmap and
 * labels both buttons for the current shot. The chosen button's result goes back to the capture
 * screen, which reads the same shared transitionState and photo fields to decide whether to keep
 * shooting.
 */
package com.LorreLia.CamerLender;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Shows the captured app.photoBitmap for approval. Reject returns RESULT_CANCELED. Accept returns
 * RESULT_OK, except in PhotoSet mode with transitionState.stateCurrent 420, where it first saves the shot and
 * advances photoNumber.
 */
public class actCustomPhotoReview extends AppCompatActivity {

    /**
     * Both are process-wide singletons. The capture screen fills photoBitmap and latestRequest
     * before starting this activity, and reads transitionState again once this activity finishes.
     */
    AppGlobals app = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    private Button acceptButton, rejectButton;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String tag = this.toString() + ":onCreate(): ";
        AppGlobals.logMessage(7, tag, " --- START: PhotoSet_count = " + app.transitionState.photoNumber);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_actviewmedia);

        setTitle("CamerLender: Review Photo");

        photoView = (ImageView) findViewById(R.id.imgView_viewMedia);

        // Gives -1 when the extra is missing. That value matches no case below, so the bitmap is
        // still turned 90 degrees and the screen orientation is not locked.
        int captureRotation = getIntent().getIntExtra("cam_rota", -1);

        Matrix matrix = new Matrix();
        int rotationDegrees = 90;

        // Each case pairs a turn of the bitmap with an orientation lock. For example, ROTATION_90
        // leaves the image unrotated and locks landscape, while ROTATION_270 turns it 180 degrees
        // and also locks landscape.
        switch (captureRotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 90;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 0;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 180;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                rotationDegrees = -90;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }

        try {
            AppGlobals.logMessage(9, tag, " --- try to rotate: count = " + app.transitionState.photoNumber);
            AppGlobals.logMessage(9, tag, " --- try to rotate: bitMap = " + (app.photoBitmap == null ? "NULL" : "NOT null"));

            // The rotated copy replaces app.photoBitmap, so a later save writes the rotated image.
            // If photoBitmap is null, getWidth throws, the error is only logged, and the view
            // below is given null.
            matrix.postRotate(rotationDegrees);
            app.photoBitmap = Bitmap.createBitmap(app.photoBitmap, 0, 0, app.photoBitmap.getWidth(), app.photoBitmap.getHeight(), matrix, true);

            AppGlobals.logMessage(9, tag, " --- rotate Bitmap OK: wid=" + app.photoBitmap.getWidth() + " hei=" + app.photoBitmap.getHeight());
        }catch (Exception e){
            AppGlobals.logMessage(5, tag, " --- ERROR: " + e);

        }

        photoView.setImageBitmap(app.photoBitmap);

        rejectButton = (Button) findViewById(R.id.button_Reject);

        acceptButton = (Button) findViewById(R.id.button_Accept);

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // photoBitmap and photoNumber are left as they are. The capture screen drops the
                // bitmap on this result and shoots the same number again.
                setResult(RESULT_CANCELED);
                actCustomPhotoReview.this.finish();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean doFinish = true;

                if (app.latestRequest.prodType.equals("PhotoSet") && app.transitionState.stateCurrent == 420) {
                    AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE #" + app.transitionState.photoNumber);
                    // Stays false unless the save completes, so a failed save keeps this screen
                    // open and photoNumber where it is, for the same shot to be saved again.
                    doFinish = false;
                    try {
                        // The name is built for the current shot number. The switch copies it into
                        // the request field for slots 1 to 9; any other photoNumber matches no
                        // case and leaves those fields unchanged.
                        String filename = app.createMediaFileName(2, app.latestRequest.requestId, app.dbUser.id, app.transitionState.photoNumber);

                        switch (app.transitionState.photoNumber) {
                            case 1:
                                app.latestRequest.prodPhsetFile1 = filename;
                                break;
                            case 2:
                                app.latestRequest.prodPhsetFile2 = filename;
                                break;
                            case 3:
                                app.latestRequest.prodPhsetFile3 = filename;
                                break;
                            case 4:
                                app.latestRequest.prodPhsetFile4 = filename;
                                break;
                            case 5:
                                app.latestRequest.prodPhsetFile5 = filename;
                                break;
                            case 6:
                                app.latestRequest.prodPhsetFile6 = filename;
                                break;
                            case 7:
                                app.latestRequest.prodPhsetFile7 = filename;
                                break;
                            case 8:
                                app.latestRequest.prodPhsetFile8 = filename;
                                break;
                            case 9:
                                app.latestRequest.prodPhsetFile9 = filename;
                                break;
                        }

                        // The file goes to app.mediaFile. Only after the save returns is that file
                        // stored in slot photoNumber - 1 (shot 1 in slot 0), and then it is
                        // cleared together with the bitmap so the next shot starts empty.
                        app.saveBitmapToFile(app.photoBitmap, app.mediaFile);

                        app.photoFileNames[app.transitionState.photoNumber - 1] = filename;
                        app.photoSetFiles[app.transitionState.photoNumber - 1] = app.mediaFile;
                        app.mediaFile = null;
                        app.photoBitmap = null;
                        doFinish = true;

                        AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE: OK: " + filename);
                        AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE: OK: file exists? " + app.photoSetFiles[app.transitionState.photoNumber - 1].exists());

                    } catch (Exception e) {
                        AppGlobals.logMessage(5, tag, " --- SAVING CustCameraPhoto to FILE: ERROR: " + e);
                    }

                    // This is outside the try, so a non-numeric taskPhsetNumPh throws out of onClick.
                    if (doFinish && app.transitionState.photoNumber == Integer.parseInt(app.latestRequest.taskPhsetNumPh)) {
                        app.ready = true;
                    }

                    // Advanced after the comparison. With taskPhsetNumPh "3", ready is set while
                    // photoNumber is 3, and then it becomes 4.
                    if (doFinish) {
                        app.transitionState.photoNumber++;
                    }

                }

                if (doFinish) {
                    setResult(RESULT_OK);
                    actCustomPhotoReview.this.finish();
                }

            }
        });

        // The labels name the current shot and the next one. With taskPhsetNumPh "3" and
        // photoNumber 2, the buttons read RETRY #2 and Shoot #3. At photoNumber 3 accept reads
        // Upload ALL, matching the accept that sets app.ready.
        if (app.latestRequest.prodType.equals("PhotoSet") && app.transitionState.stateCurrent == 420) {
            rejectButton.setText(" RETRY #" + app.transitionState.photoNumber + " ");

            if (app.transitionState.photoNumber < Integer.parseInt(app.latestRequest.taskPhsetNumPh)) {
                acceptButton.setText(" Shoot #" + String.valueOf(app.transitionState.photoNumber + 1) + " ");
            }else{
                acceptButton.setText(" Upload ALL ");
            }
        }else{
            rejectButton.setText(" RETRY ");
            acceptButton.setText(" UPLOAD ");
        }

    }

    @Override
    protected void onPause() {
        AppGlobals.logMessage(7, this.toString() + ":onPause(): ", " --- START ");

        super.onPause();

        // Releases the orientation lock set in onCreate, so the screen may rotate again once this
        // activity leaves the foreground.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onResume() {

        AppGlobals.logMessage(7, this.toString()+ ":onResume(): ", " --- START ");

        super.onResume();
    }

}
