/*
 * Shows a 17-page illustrated guide on a portrait-locked screen, one image per page, stepped
 * through with BACK and NEXT buttons. onCreate reads a start page and a mode value from the
 * launching intent, attaches both click listeners, and then shows the start page. The current page
 * number is kept in the shared appCore.transitionState.guidePage, which both listeners read to
 * pick the next image and write after each step. Pressing NEXT on page 17 returns RESULT_OK with
 * an intent that echoes the mode extra, and closes the activity. The lifecycle callbacks lock
 * portrait orientation while the screen is visible and release the lock when it leaves.
 */
package com.LorreLia.CamerLender;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Pages are numbered 1 to 17, and page n shows drawable guide_2xx with xx being n padded to two
 * digits, so page 5 shows guide_205x and page 17 shows guide_217x.
 */
public class actGuide extends android.support.v7.app.AppCompatActivity {

    /**
     * The current page lives in appCore.transitionState.guidePage, not in this activity. It therefore
     * outlasts this instance and is shared with any other code that holds the same singleton.
     */
    AppGlobals appCore = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    /**
     * These three views are assigned in onCreate before the listeners are attached. The listeners
     * change their text and image directly, so they must be set before any click can arrive.
     */
    Button nextButton = null;
    Button backButton = null;
    ImageView guideImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Declared final so the anonymous click listeners below can capture it and use it in their
        // log messages.
        final String logTag = this.toString() + " onCreate(): ";  appCore.logMessage(7, logTag, " --- START");
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating this activity from saved state. It
        // closes at once instead of rebuilding, so no layout, listeners or page are set up in that
        // instance.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.layout_actguide);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // allow only portrait

        this.setTitle("CamerLender: App Guide " + appCore.appVersion);

        // Both extras are optional. Without a mode the value is -1, and without a page the guide
        // opens on page 1. mode is only logged here and passed back in the result.
        int mode    = getIntent().getIntExtra("mode", -1);
        int startPage = getIntent().getIntExtra("page", 1);
        appCore.logMessage(9, logTag, " --- mode = " + mode);

        // Built once and captured by the NEXT listener, which returns it as the result data when
        // the guide is completed on page 17.
        final Intent  resultIntent = new Intent();
        resultIntent.putExtra("mode", mode);

        nextButton    = (Button)    findViewById(R.id.button_guiNext);
        backButton    = (Button)    findViewById(R.id.button_guiBack);
        guideImage    = (ImageView) findViewById(R.id.imageView_Guide);

// BUTTONS

        // Button: BACK
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // targetPage is clamped to at least 1 but is used only in the log message, and the
                // switch below sets the real page. For example, from page 1 the log shows 1 -> 1
                // and the page stays the same.
                int targetPage = Math.max(1, appCore.transitionState.guidePage - 1);
                appCore.logMessage(9, logTag, " --- BACK: from State " + appCore.transitionState.guidePage + " -> " + targetPage);

                // Each case moves one page back and shows that page's image. Only the 2-to-1 step
                // and the 17-to-16 step also change button text: the first blanks BACK on the
                // first page, and the second restores the NEXT label once the last page is left.
                switch (appCore.transitionState.guidePage) {
                    case 1:
                        // Page 1 is the lower bound, so BACK only logs here and leaves the page,
                        // image and labels unchanged.
                        appCore.logMessage(9, logTag, " --- BACK: IGNORE from state " + appCore.transitionState.guidePage);
                        break;

                    case 2:
                        appCore.transitionState.guidePage = 1;
                        guideImage.setImageResource(R.drawable.guide_201x);
                        backButton.setText(" ");
                    break;

                    case 3:
                        appCore.transitionState.guidePage = 2;
                        guideImage.setImageResource(R.drawable.guide_202x);
                        break;

                    case 4:
                        appCore.transitionState.guidePage = 3;
                        guideImage.setImageResource(R.drawable.guide_203x);
                        break;

                    case 5:
                        appCore.transitionState.guidePage = 4;
                        guideImage.setImageResource(R.drawable.guide_204x);
                        break;

                    case 6:
                        appCore.transitionState.guidePage = 5;
                        guideImage.setImageResource(R.drawable.guide_205x);
                        break;

                    case 7:
                        appCore.transitionState.guidePage = 6;
                        guideImage.setImageResource(R.drawable.guide_206x);
                        break;

                    case 8:
                        appCore.transitionState.guidePage = 7;
                        guideImage.setImageResource(R.drawable.guide_207x);
                        break;

                    case 9:
                        appCore.transitionState.guidePage = 8;
                        guideImage.setImageResource(R.drawable.guide_208x);
                        break;

                    case 10:
                        appCore.transitionState.guidePage = 9;
                        guideImage.setImageResource(R.drawable.guide_209x);
                        break;

                    case 11:
                        appCore.transitionState.guidePage = 10;
                        guideImage.setImageResource(R.drawable.guide_210x);
                        break;

                    case 12:
                        appCore.transitionState.guidePage = 11;
                        guideImage.setImageResource(R.drawable.guide_211x);
                        break;

                    case 13:
                        appCore.transitionState.guidePage = 12;
                        guideImage.setImageResource(R.drawable.guide_212x);
                        break;

                    case 14:
                        appCore.transitionState.guidePage = 13;
                        guideImage.setImageResource(R.drawable.guide_213x);
                        break;

                    case 15:
                        appCore.transitionState.guidePage = 14;
                        guideImage.setImageResource(R.drawable.guide_214x);
                        break;

                    case 16:
                        appCore.transitionState.guidePage = 15;
                        guideImage.setImageResource(R.drawable.guide_215x);
                        break;

                    case 17:
                        appCore.transitionState.guidePage = 16;
                        guideImage.setImageResource(R.drawable.guide_216x);
                        nextButton.setText("NEXT");
                        break;

                    default:
                        // Page values outside 1 to 17, which the start-page default branch in
                        // onCreate can store, are only logged here and leave the page and image
                        // unchanged.
                        appCore.logMessage(5, logTag, " --- BACK: from WRONG State " + appCore.transitionState.guidePage);
                        break;
                }
            }
        });

        // Button: NEXT
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped to at most 17 and, as in BACK, used only for logging, so the logged
                // target can differ from what the switch does.
                int targetPage = Math.min(17, appCore.transitionState.guidePage + 1);
                appCore.logMessage(9, logTag, " --- NEXT: from state " + appCore.transitionState.guidePage + " -> " + targetPage);

                // Each case advances one page. Leaving page 1 restores the BACK label, reaching 17
                // relabels NEXT as DONE, and pressing it again on 17 completes the guide instead
                // of advancing.
                switch (appCore.transitionState.guidePage) {
                    case 1:
                        appCore.transitionState.guidePage = 2;
                        guideImage.setImageResource(R.drawable.guide_202x);
                        backButton.setText("BACK");
                    break;

                    case 2:
                        appCore.transitionState.guidePage = 3;
                        guideImage.setImageResource(R.drawable.guide_203x);
                        break;

                    case 3:
                        appCore.transitionState.guidePage = 4;
                        guideImage.setImageResource(R.drawable.guide_204x);
                        break;

                    case 4:
                        appCore.transitionState.guidePage = 5;
                        guideImage.setImageResource(R.drawable.guide_205x);
                        break;

                    case 5:
                        appCore.transitionState.guidePage = 6;
                        guideImage.setImageResource(R.drawable.guide_206x);
                        break;

                    case 6:
                        appCore.transitionState.guidePage = 7;
                        guideImage.setImageResource(R.drawable.guide_207x);
                        break;

                    case 7:
                        appCore.transitionState.guidePage = 8;
                        guideImage.setImageResource(R.drawable.guide_208x);
                        break;

                    case 8:
                        appCore.transitionState.guidePage = 9;
                        guideImage.setImageResource(R.drawable.guide_209x);
                        break;

                    case 9:
                        appCore.transitionState.guidePage = 10;
                        guideImage.setImageResource(R.drawable.guide_210x);
                        break;

                    case 10:
                        appCore.transitionState.guidePage = 11;
                        guideImage.setImageResource(R.drawable.guide_211x);
                        break;

                    case 11:
                        appCore.transitionState.guidePage = 12;
                        guideImage.setImageResource(R.drawable.guide_212x);
                        break;

                    case 12:
                        appCore.transitionState.guidePage = 13;
                        guideImage.setImageResource(R.drawable.guide_213x);
                        break;

                    case 13:
                        appCore.transitionState.guidePage = 14;
                        guideImage.setImageResource(R.drawable.guide_214x);
                        break;

                    case 14:
                        appCore.transitionState.guidePage = 15;
                        guideImage.setImageResource(R.drawable.guide_215x);
                        break;

                    case 15:
                        appCore.transitionState.guidePage = 16;
                        guideImage.setImageResource(R.drawable.guide_216x);
                        break;

                    case 16:
                        appCore.transitionState.guidePage = 17;
                        guideImage.setImageResource(R.drawable.guide_217x);
                        nextButton.setText("DONE");
                        break;

                    case 17:
                        // The result carries the mode extra read in onCreate. The shared page
                        // value stays at 17 after finish(), because nothing here resets it.
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                        break;

                    default:
                        // Out-of-range page values are only logged, with no page change, mirroring
                        // the BACK default branch.
                        appCore.logMessage(5, logTag, " --- NEXT: from WRONG State " + appCore.transitionState.guidePage);
                        break;
                }
            }
        });

        // set Guide image from the "page" intent extra
        switch(startPage) {
            // Each start case sets the BACK label itself, blank only on page 1. Only page 17 also
            // sets NEXT to DONE, so on every other start page NEXT shows whatever text the layout
            // gives it.
            case 1:
                appCore.transitionState.guidePage = 1;
                guideImage.setImageResource(R.drawable.guide_201x);
                backButton.setText(" ");
                break;

            case 2:
                appCore.transitionState.guidePage = 2;
                guideImage.setImageResource(R.drawable.guide_202x);
                backButton.setText("BACK");
                break;

            case 3:
                appCore.transitionState.guidePage = 3;
                guideImage.setImageResource(R.drawable.guide_203x);
                backButton.setText("BACK");
                break;

            case 4:
                appCore.transitionState.guidePage = 4;
                guideImage.setImageResource(R.drawable.guide_204x);
                backButton.setText("BACK");
                break;

            case 5:
                appCore.transitionState.guidePage = 5;
                guideImage.setImageResource(R.drawable.guide_205x);
                backButton.setText("BACK");
                break;

            case 6:
                appCore.transitionState.guidePage = 6;
                guideImage.setImageResource(R.drawable.guide_206x);
                backButton.setText("BACK");
                break;

            case 7:
                appCore.transitionState.guidePage = 7;
                guideImage.setImageResource(R.drawable.guide_207x);
                backButton.setText("BACK");
                break;

            case 8:
                appCore.transitionState.guidePage = 8;
                guideImage.setImageResource(R.drawable.guide_208x);
                backButton.setText("BACK");
                break;

            case 9:
                appCore.transitionState.guidePage = 9;
                guideImage.setImageResource(R.drawable.guide_209x);
                backButton.setText("BACK");
                break;

            case 10:
                appCore.transitionState.guidePage = 10;
                guideImage.setImageResource(R.drawable.guide_210x);
                backButton.setText("BACK");
                break;

            case 11:
                appCore.transitionState.guidePage = 11;
                guideImage.setImageResource(R.drawable.guide_211x);
                backButton.setText("BACK");
                break;

            case 12:
                appCore.transitionState.guidePage = 12;
                guideImage.setImageResource(R.drawable.guide_212x);
                backButton.setText("BACK");
                break;

            case 13:
                appCore.transitionState.guidePage = 13;
                guideImage.setImageResource(R.drawable.guide_213x);
                backButton.setText("BACK");
                break;

            case 14:
                appCore.transitionState.guidePage = 14;
                guideImage.setImageResource(R.drawable.guide_214x);
                backButton.setText("BACK");
                break;

            case 15:
                appCore.transitionState.guidePage = 15;
                guideImage.setImageResource(R.drawable.guide_215x);
                backButton.setText("BACK");
                break;

            case 16:
                appCore.transitionState.guidePage = 16;
                guideImage.setImageResource(R.drawable.guide_216x);
                backButton.setText("BACK");
                break;

            case 17:
                appCore.transitionState.guidePage = 17;
                guideImage.setImageResource(R.drawable.guide_217x);
                backButton.setText("BACK");
                nextButton.setText("DONE");
                break;

            default:
                // Any other value, such as 0 or 20, is stored as the page unchanged, with no image
                // set and BACK labelled. Both listeners then reach their default branches on every
                // click and only log.
                appCore.transitionState.guidePage = startPage;
                backButton.setText("BACK");
                break;
        }

        // GUIDE - END
        appCore.logMessage(7, logTag, " --- END");
    }

    @Override
    public void onDestroy() {
        // The orientation lock is released after super.onDestroy(). finish() is called only when
        // the activity is being destroyed without having been asked to finish.
        appCore.logMessage(7, this.toString(), " --- onDestroy");
        super.onDestroy();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // release lock of allowed device orientation
        if(!isFinishing()) {
            finish();
        }
    }
    /**
     * Portrait is requested in onStart, onRestart and onResume and released in onPause, onStop and
     * onDestroy, so the lock holds only while this screen is in the foreground.
     */
    @Override
    public void onPause()   {
        appCore.logMessage(7, this.toString(), " --- onPause");
        super.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // release lock of allowed device orientation
    }
    @Override
    public void onRestart() {
        appCore.logMessage(7, this.toString(), " --- onRestart");
        super.onRestart();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // allow only portrait
    }
    @Override
    public void onResume()  {
        appCore.logMessage(7, this.toString(), " --- onResume");
        super.onResume();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // allow only portrait
    }
    @Override
    public void onStart()   {
        appCore.logMessage(7, this.toString(), " --- onStart");
        super.onStart();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // allow only portrait
    }
    @Override
    public void onStop()    {
        appCore.logMessage(7, this.toString(), " --- onStop");
        super.onStop();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // release lock of allowed device orientation
    }

} // END - actGuide CLASS
