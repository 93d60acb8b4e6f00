/*
 * Shows the media of the request held in shared app state: a single photo, one photo of a photo
 * set, or a video file. The "mode" extra picks either view-only buttons or accept/reject buttons.
 * All inputs come from the AppGlobals singleton (selectedRequest, photoBitmap, photoBitmaps,
 * outputFile, transitionState.viewedPhotoNumber), not from the intent. The outcome goes back to
 * the caller through setResult, as RESULT_OK or RESULT_CANCELED. For a photo set the two side
 * buttons step through the photos and change the shared viewedPhotoNumber; they close the screen
 * only at the ends. Portrait orientation is applied again in every lifecycle callback, and the
 * activity finishes itself when stopped or when recreated from saved state.
 */
package com.LorreLia.CamerLender;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

//============================================================================================================
public class actViewMedia extends android.support.v7.app.AppCompatActivity {

    /**
     * Process-wide singletons; any change made here to appState, such as the viewed photo number,
     * stays visible after this activity closes.
     */
    AppGlobals   appState   = AppGlobals.getInstance();
    DeviceState  deviceInfo = DeviceState.getInstance();

    /**
     * Only read in onPrepared; while it is 0 the video starts playing as soon as it is prepared
     * instead of holding paused.
     */
    private int startPosition = 0;

    /**
     * Created lazily, only for the Video type, and reused if onCreate finds it already set.
     */
    private MediaController mediaController;

    /**
     * Colors are resolved in field initializers, which run when the activity is constructed, so
     * appState.appContext must already be set before this screen is launched.
     */
    private int redColor    = appState.appContext.getResources().getColor (R.color.holo_red_dark);
    private int greenColor  = appState.appContext.getResources().getColor (R.color.holo_green_dark);
    private int primaryColor= appState.appContext.getResources().getColor (R.color.colorPrimary);
    private int orangeColor = appState.appContext.getResources().getColor (R.color.holo_orange_dark);

    /**
     * Applied in onCreate and again in each lifecycle callback, so the screen stays locked to
     * portrait.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

//------------------------------------------------------------------------------------------------------------
@Override
protected void onCreate(Bundle savedInstanceState)  {
    String tag = this.toString()+" onCreate(): ";

    // This dereferences selectedRequest.prodType at once, so selectedRequest must be set before
    // launch or onCreate throws here.
    appState.logMessage (7, tag, " --- START: pType = " + appState.selectedRequest.prodType );
    super.onCreate(savedInstanceState);

    // A recreated instance closes immediately without building the UI or calling setResult, so the
    // caller sees the default RESULT_CANCELED.
    if (savedInstanceState != null) {
        finish();
        return;
    }

    setContentView (R.layout.layout_actviewmedia);
    this.setRequestedOrientation(screenOrientation);

    // extract extra passed from Intent
    // If the "mode" extra is missing, it defaults to -1, which gives the view-only layout. Only
    // 400 selects accept/reject.
    int mode = getIntent().getIntExtra("mode", -1);
    appState.logMessage (9, tag, " --- mode = " + mode);

    // normal display model: OK button, single photo
    Button btnOk = (Button) findViewById(R.id.button_media_OK);
    ImageView imageView = (ImageView) findViewById(R.id.imgView_viewMedia);
    VideoView videoView = (VideoView) findViewById(R.id.videoView);
    // determine from which call we came (400 = accept/reject)
    if (mode == 400) {

        appState.logMessage(9, tag, " --- mode = ACC_REJ = " + mode);
        this.setTitle("CamerLender: Accept/Reject" );
    } else {
        appState.logMessage(9, tag, " --- mode = ELSE = " + mode);
        this.setTitle("CamerLender: View Media" );
    }

    // determine which buttons to display, rename and set colors
    Button btnAccept = (Button) findViewById(R.id.button_Accept);
    Button btnReject = (Button) findViewById(R.id.button_Reject);

    // Accept/reject layout: the two side buttons replace OK.
    if (mode == 400) {  // both Accept & Reject buttons are enabled
        btnAccept.setVisibility(View.VISIBLE);
        btnReject.setVisibility(View.VISIBLE);
        btnOk.setVisibility(View.GONE);

        // actual text and action depend on media type

        if (appState.selectedRequest.prodType.equals("PhotoSet")) {       // PHOTOSET

            // For a PhotoSet, viewedPhotoNumber is 1-based and must stay within 1..taskPhsetNumPh. Reject acts
            // as "previous" and accept acts as "next". For example, with taskPhsetNumPh "3" and
            // viewedPhotoNumber 2, the buttons read "View #1" and "View #3".
            if (appState.transitionState.viewedPhotoNumber == 1) {                                    // first image
                btnReject.setText("REJECT ALL");
                btnAccept.setText("View #2");
                btnReject.setBackgroundColor(redColor);
                btnAccept.setBackgroundColor(primaryColor);
            } else if (appState.transitionState.viewedPhotoNumber == Integer.parseInt(appState.selectedRequest.taskPhsetNumPh)) {            // last image
                btnReject.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber - 1));
                btnReject.setBackgroundColor(primaryColor);
                btnAccept.setText("ACCEPT ALL");
                btnAccept.setBackgroundColor(greenColor);
            } else {
                btnReject.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber - 1));
                btnReject.setBackgroundColor(primaryColor);
                btnAccept.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber + 1));
                btnAccept.setBackgroundColor(primaryColor);
            }
        } else {    // other types
            // Non-set media: accept closes with RESULT_OK and reject with RESULT_CANCELED.
            btnAccept.setText("Accept & Save");
            btnReject.setText("Reject & Delete");
            btnReject.setBackgroundColor(redColor);
            btnAccept.setBackgroundColor(greenColor);
        }
    } else {        // view-only mode
        // View-only photo set: the side buttons act as previous and next, and the one shown as
        // "OK" at either end closes the screen with RESULT_CANCELED.
        if (appState.selectedRequest.prodType.equals("PhotoSet")) {     // show 2nd & next photos with left- & right-buttons

            btnOk.setVisibility(View.GONE);
            btnAccept.setVisibility(View.VISIBLE);
            btnReject.setVisibility(View.VISIBLE);

            btnReject.setBackgroundColor(primaryColor);
            btnAccept.setBackgroundColor(primaryColor);
            // actual text and action depend on number of photos
            if (appState.transitionState.viewedPhotoNumber == 1) {                                       // first image
                btnReject.setText("OK");
                btnAccept.setText("View #2");
            } else if (appState.transitionState.viewedPhotoNumber == Integer.parseInt(appState.selectedRequest.taskPhsetNumPh)) {  // last image
                btnReject.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber - 1));
                btnAccept.setText("OK");
            } else {
                btnReject.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber - 1));
                btnAccept.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber + 1));
            }
        } else {        // other types: hide left- & right-buttons, show only OK-button
            // View-only single photo or video: only OK is visible, so no accept path is reachable.
            btnAccept.setVisibility(View.GONE);
            btnReject.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setText("OK");
        }
    }

    // functions common for both layouts
    btnOk.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
            appState.logMessage (7, tag, " --- BTN_RESULT_CANCEL common");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    });

    // Reject steps back within a photo set while the number is above 1; otherwise it closes the
    // screen as a cancel.
    btnReject.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appState.logMessage (7, tag, " --- BTN_RESULT_CANCEL reject: counter = " + appState.transitionState.viewedPhotoNumber);

            // Guards only the click; onCreate has already dereferenced selectedRequest.
            if (appState.selectedRequest == null) return;
            // photo set: step back to the previous photo
            if ( (appState.selectedRequest.prodType.equals("PhotoSet")) && (appState.transitionState.viewedPhotoNumber > 1)) {
                // The number lives in shared app state, so stepping here also changes the
                // position that the rest of the app sees after this screen closes.
                appState.transitionState.viewedPhotoNumber--;
                // photoBitmaps is 0-based, so photo number n is at index n - 1.
                imageView.setImageBitmap(appState.photoBitmaps[appState.transitionState.viewedPhotoNumber -1]);
                btnAccept.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber + 1));
                btnAccept.setBackgroundColor(primaryColor);

                // Back at photo 1, this button takes on its end meaning again: a further press
                // reaches the else branch and cancels, shown as "REJECT ALL" in mode 400 or "OK"
                // otherwise.
                if (appState.transitionState.viewedPhotoNumber == 1) {
                    if (mode == 400) {
                        btnReject.setText("REJECT ALL");
                        btnReject.setBackgroundColor(redColor);
                    } else {
                        btnReject.setText("OK");
                        btnReject.setBackgroundColor(primaryColor);
                    }
                } else {
                    btnReject.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber - 1));
                    btnReject.setBackgroundColor(primaryColor);
                }
            } else {  // for all other number or single photo
                // Reached at photo 1 of a set or for any non-set type.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    } );

    // Accept steps forward within a photo set, closes at the last photo, or accepts non-set media
    // directly.
    btnAccept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appState.logMessage (7, tag, " --- BTN_RESULT_OK accept: counter = " + appState.transitionState.viewedPhotoNumber);
            if (appState.selectedRequest == null) return;
            // photo set: if more photos follow -> next
            if (appState.selectedRequest.prodType.equals("PhotoSet")) {
                // Example with taskPhsetNumPh "3" at photo 2: the number becomes 3, index 2 is
                // shown, reject reads "View #2", and accept turns into "ACCEPT ALL" (mode 400) or
                // "OK"; the next press takes the else branch.
                if (appState.transitionState.viewedPhotoNumber < Integer.parseInt(appState.selectedRequest.taskPhsetNumPh)) {
                    appState.transitionState.viewedPhotoNumber++;
                    imageView.setImageBitmap(appState.photoBitmaps[appState.transitionState.viewedPhotoNumber -1]);
                    btnReject.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber -1));
                    btnReject.setBackgroundColor(primaryColor);
                    if (appState.transitionState.viewedPhotoNumber == Integer.parseInt(appState.selectedRequest.taskPhsetNumPh)) {
                        if (mode == 400) {
                            btnAccept.setText("ACCEPT ALL");
                            btnAccept.setBackgroundColor(greenColor);
                        } else {
                            btnAccept.setText("OK");
                            btnAccept.setBackgroundColor(primaryColor);
                        }
                    } else {
                        btnAccept.setText("View #" + String.valueOf(appState.transitionState.viewedPhotoNumber + 1));
                        btnAccept.setBackgroundColor(primaryColor);
                    }
                } else {
                    // At the last photo, only the accept/reject mode reports RESULT_OK; in
                    // view-only mode the "OK" label closes as a cancel.
                    if (mode == 400) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                }
            } else {
                // Non-set types return RESULT_OK; this button is visible for them only in mode
                // 400.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    } );

    // Picks the view by prodType: "Photo" uses the single photoBitmap, and "PhotoSet" uses the
    // array entry for the current number.
    if (appState.selectedRequest.prodType.equals("Photo")) {  // here: single photo
        appState.logMessage(7, tag, " --- IF photo");
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(appState.photoBitmap);
    } else if (appState.selectedRequest.prodType.equals("PhotoSet")) {  // here: current photo of set
        appState.logMessage(7, tag, " --- IF PhotoSet: counter=" + appState.transitionState.viewedPhotoNumber);
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // viewedPhotoNumber must already be within 1..photoBitmaps.length on entry, or this index
        // is out of range.
        imageView.setImageBitmap(appState.photoBitmaps[appState.transitionState.viewedPhotoNumber - 1]);

    } else if (appState.selectedRequest.prodType.equals("Video")) {
        appState.logMessage(7, tag, " --- IF video");
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // Diagnostics only; playback below uses outputFile whether or not these checks pass.
        if (appState.outputFile != null) {
            appState.logMessage(9, tag, " --- imgFile = " + appState.outputFile.toString());
            appState.logMessage(9, tag, " --- exists  = " + appState.outputFile.exists());
            appState.logMessage(9, tag, " --- canRead = " + appState.outputFile.canRead());
        }

        if (mediaController == null) {
            // create an object of media controller class
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Bottom padding is half the screen height minus 100 px; for example, heightPixels
            // 1920 gives 960 - 100 = 860. The integer division truncates first, so 1921 also gives
            // 960.
            mediaController.setPadding(0, 0, 0, Math.round(metrics.heightPixels / 2) - 100);

        }
        // Any failure while attaching the controller or the URI is logged and swallowed, which
        // leaves the screen open with an empty video view.
        try {
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.fromFile(appState.outputFile));
        } catch (Exception e) {
            appState.logMessage(5, tag, " --- EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();

        // Runs once the video is prepared, asynchronously after setVideoURI.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // seek to the start position; play from the beginning, otherwise hold paused
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(startPosition);
                if (startPosition == 0) {
                    videoView.start();
                } else  {
                    videoView.pause();
                }
            }
        });
    } else {
        // An unknown type shows neither view, but the buttons configured above still work.
        appState.logMessage(5, tag, " --- ELSE unknown_media_type !!!");
    }

    appState.logMessage (7, tag, " --- END");
}

    @Override
    public void onDestroy() {
        appState.logMessage(7, this.toString(), " --- onDestroy");
        super.onDestroy();
        // Runs after super.onDestroy; like the callbacks below, it only applies the portrait lock
        // again.
        this.setRequestedOrientation(screenOrientation);
    }

    @Override
    public void onPause() {
        appState.logMessage(7, this.toString(), " --- onPause");
        super.onPause();
        // Applies portrait again each time the activity is paused.
        this.setRequestedOrientation(screenOrientation);
    }

    @Override
    public void onRestart() {
        appState.logMessage(7, this.toString(), " --- onRestart");
        super.onRestart();
        // Applies portrait again when returning from the stopped state.
        this.setRequestedOrientation(screenOrientation);
    }

    @Override
    public void onResume() {
        appState.logMessage(7, this.toString(), " --- onResume");
        super.onResume();
        // Applies portrait again each time the activity comes to the foreground.
        this.setRequestedOrientation(screenOrientation);
    }

    @Override
    public void onStart() {
        appState.logMessage(7, this.toString(), " --- onStart");
        super.onStart();
        // Applies portrait again each time the activity becomes visible.
        this.setRequestedOrientation(screenOrientation);
    }

    @Override
    public void onStop() {
        appState.logMessage(7, this.toString(), " --- onStop");
        super.onStop();
        this.setRequestedOrientation(screenOrientation);
        // Leaving the screen without a button, for example by pressing home, also closes it, so it
        // never stays in the back stack. The caller then gets whatever result was last set, which
        // defaults to RESULT_CANCELED.
        if (!this.isFinishing()){
            finish();
        }
    }

}
