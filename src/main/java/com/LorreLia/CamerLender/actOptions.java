/*
 * Lets the user edit reward display and sharing settings stored in the SharedPreferences held by
 * the shared AppGlobals instance. onCreate fills six show checkboxes, three share checkboxes and
 * six minimum-reward fields from saved values, then attaches SAVE and CANCEL handlers. SAVE checks
 * that at least one reward type is shown, writes every control back under the same key it was read
 * from, and finishes with RESULT_OK. CANCEL finishes with RESULT_CANCELED and writes nothing. The
 * lifecycle callbacks hold portrait orientation only while the screen is visible.
 */
package com.LorreLia.CamerLender;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class actOptions extends android.support.v7.app.AppCompatActivity {

    AppGlobals appCore = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    /**
     * Created when the instance is constructed, before onCreate runs, so appCore.prefs must
     * already be set at that point; the null check in onCreate does not cover this line. All puts
     * made by SAVE go through this single editor.
     */
    SharedPreferences.Editor prefsEditor = appCore.prefs.edit(); // edit persistent preferences storage

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String logTag = this.toString() + " onCreate(): ";  appCore.logMessage(7, logTag, " --- START");
        super.onCreate(savedInstanceState);

        // A recreated instance closes immediately, so nothing is read into the controls and
        // nothing can be saved from it.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.layout_actoptions);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // allow only portrait

        this.setTitle("CamerLender: App Settings");


        // Read and logged only. It is -1 when the launching intent has no mode extra.
        final int mode = getIntent().getIntExtra("mode", -1);
        appCore.logMessage(9, logTag, " --- mode = " + mode);


// DEFINITIONS & DECLARATIONS

// CFG - Preferences Variables

// Checkbox - Reward Types - to be shown
        final CheckBox  showVp                  = (CheckBox) findViewById(R.id.checkBox_ShowVpV);
        final CheckBox  showPpUsd               = (CheckBox) findViewById(R.id.checkBox_ShowPpUsdV);
        final CheckBox  showPpEur               = (CheckBox) findViewById(R.id.checkBox_ShowPpEurV);
        final CheckBox  showBtc                 = (CheckBox) findViewById(R.id.checkBox_ShowBtcV);
        final CheckBox  showLtc                 = (CheckBox) findViewById(R.id.checkBox_ShowLtcV);
        final CheckBox  showEth                 = (CheckBox) findViewById(R.id.checkBox_ShowEthV);

// Checkbox - Reward Types - to be shared
        final CheckBox  shareNewTask            = (CheckBox) findViewById(R.id.checkBox_ShareNewTaskV);
        final CheckBox  shareCaptured           = (CheckBox) findViewById(R.id.checkBox_ShareCapturedV);
        final CheckBox  shareAccepted           = (CheckBox) findViewById(R.id.checkBox_ShareAcceptedV);

// Minimum Rewards - Edit Texts
        final EditText  minRewardVpV            = (EditText) findViewById(R.id.editText_MinRewardVpV);
        final EditText  minRewardPpUsdV         = (EditText) findViewById(R.id.editText_MinRewardPpUsdV);
        final EditText  minRewardPpEurV         = (EditText) findViewById(R.id.editText_MinRewardPpEurV);
        final EditText  minRewardBtcV           = (EditText) findViewById(R.id.editText_MinRewardBtcV);
        final EditText  minRewardLtcV           = (EditText) findViewById(R.id.editText_MinRewardLtcV);
        final EditText  minRewardEthV           = (EditText) findViewById(R.id.editText_MinRewardEthV);

// END - DEFINITIONS & DECLARATIONS



// PREFERENCES
// fill UI with Preferences values

        if (appCore.prefs != null) {
            // Keys and defaults here must match the ones written by SAVE. With no saved values,
            // every box starts unchecked and every field shows 0 or 0.0, since
            // String.valueOf(0.0f) gives "0.0". If prefs is null, the controls keep their layout
            // state.
            shareNewTask.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShareNewTaskV", false)));
            shareCaptured.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShareCapturedV", false)));
            shareAccepted.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShareAcceptedV", false)));

            showVp.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShowVpV", false)));
            showPpUsd.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShowPpUsdV", false)));
            showPpEur.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShowPpEurV", false)));
            showBtc.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShowBtcV", false)));
            showLtc.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShowLtcV", false)));
            showEth.setChecked((appCore.prefs.getBoolean("pref_checkBox_ShowEthV", false)));

            // The VP minimum is read as an int and the other five as floats. SharedPreferences
            // throws ClassCastException when a key is read with a different type than it was
            // stored, so the put calls in SAVE must keep these same types.
            minRewardVpV.setText(String.valueOf(appCore.prefs.getInt("pref_editText_MinRewardVpV", 0)));
            minRewardPpUsdV.setText(String.valueOf(appCore.prefs.getFloat("pref_editText_MinRewardPpUsdV", 0.0f)));
            minRewardPpEurV.setText(String.valueOf(appCore.prefs.getFloat("pref_editText_MinRewardPpEurV", 0.0f)));
            minRewardBtcV.setText(String.valueOf(appCore.prefs.getFloat("pref_editText_MinRewardBtcV", 0.0f)));
            minRewardLtcV.setText(String.valueOf(appCore.prefs.getFloat("pref_editText_MinRewardLtcV", 0.0f)));
            minRewardEthV.setText(String.valueOf(appCore.prefs.getFloat("pref_editText_MinRewardEthV", 0.0f)));
        }


// BUTTONS

// Button: SAVE
        Button optSaveButton = (Button)    findViewById(R.id.button_OptSave);
        optSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appCore.logMessage(9, logTag, " --- Options / SAVE button");

// safety: accept only valid state
                if (!showVp.isChecked() && !showPpUsd.isChecked() && !showPpEur.isChecked() && !showBtc.isChecked() && !showLtc.isChecked() && !showEth.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please select at least one type reward to show!", Toast.LENGTH_LONG).show();
                    return;
                }

// update "Reward Types to Share" from UI settings to Preferences
                prefsEditor.putBoolean("pref_checkBox_ShareNewTaskV", shareNewTask.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShareCapturedV", shareCaptured.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShareAcceptedV", shareAccepted.isChecked());

// update "Reward Types to Show" from UI settings to Preferences
                prefsEditor.putBoolean("pref_checkBox_ShowVpV", showVp.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShowPpUsdV", showPpUsd.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShowPpEurV", showPpEur.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShowBtcV", showBtc.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShowLtcV", showLtc.isChecked());
                prefsEditor.putBoolean("pref_checkBox_ShowEthV", showEth.isChecked());

                // String.valueOf on each field's Editable yields its current text, which may be
                // empty.
                String minRewardVpV_str     = String.valueOf(minRewardVpV.getText());
                String minRewardPpUsdV_str  = String.valueOf(minRewardPpUsdV.getText());
                String minRewardPpEurV_str  = String.valueOf(minRewardPpEurV.getText());
                String minRewardBtcV_str    = String.valueOf(minRewardBtcV.getText());
                String minRewardLtcV_str    = String.valueOf(minRewardLtcV.getText());
                String minRewardEthV_str    = String.valueOf(minRewardEthV.getText());

// SAFETY: check for empty strings as Reward Values
                if (minRewardVpV_str.equals(""))        minRewardVpV_str = "0";
                if (minRewardPpUsdV_str.equals(""))     minRewardPpUsdV_str = "0.0";
                if (minRewardPpEurV_str.equals(""))     minRewardPpEurV_str = "0.0";
                if (minRewardBtcV_str.equals(""))       minRewardBtcV_str = "0.0";
                if (minRewardLtcV_str.equals(""))       minRewardLtcV_str = "0.0";
                if (minRewardEthV_str.equals(""))       minRewardEthV_str = "0.0";

// minimum rewards
                prefsEditor.putInt("pref_editText_MinRewardVpV", Integer.parseInt(minRewardVpV_str));
                prefsEditor.putFloat("pref_editText_MinRewardPpUsdV", Float.parseFloat(minRewardPpUsdV_str));
                prefsEditor.putFloat("pref_editText_MinRewardPpEurV", Float.parseFloat(minRewardPpEurV_str));
                prefsEditor.putFloat("pref_editText_MinRewardBtcV", Float.parseFloat(minRewardBtcV_str));
                prefsEditor.putFloat("pref_editText_MinRewardLtcV", Float.parseFloat(minRewardLtcV_str));
                prefsEditor.putFloat("pref_editText_MinRewardEthV", Float.parseFloat(minRewardEthV_str));
                prefsEditor.apply();
                prefsEditor.commit();

                // The preferences are written before RESULT_OK is set and the activity finishes.
                setResult(RESULT_OK);
                finish();
            }
        });

// Button: CANCEL
        Button optCancelButton = (Button)  findViewById(R.id.button_OptCancel);
        optCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appCore.logMessage(9, logTag, " --- Options / CANCEL button");
                // No put call runs on this path, so the saved preferences keep their earlier
                // values.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

// END - BUTTONS
        appCore.logMessage(7, logTag, " --- END");
    }

    /**
     * The orientation lock is released after super.onDestroy(). finish() is called only when the
     * activity is being destroyed without having been asked to finish.
     */
    @Override
    public void onDestroy() {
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

} // END - actOptions CLASS
