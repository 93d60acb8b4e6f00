/*
 * Shows the user's token balance and a radio list of up to seven store products plus a one-time
 * sharing offer, then hands the chosen option back to the calling activity. onCreate fills the
 * labels and radio buttons from the shared AppGlobals state (pendingLists and dbUser). It picks
 * between the full offer list and a reduced one when the product data is incomplete. The purchase
 * button maps the checked radio button to an index and returns it in a result Intent together with
 * the incoming mode. The lifecycle overrides log and switch between a portrait lock and an
 * unspecified orientation.
 */
package com.LorreLia.CamerLender;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class actPurcha extends android.support.v7.app.AppCompatActivity {

    /**
     * Kept as a field rather than a local so the click listener can read the checked button when
     * the purchase button is tapped.
     */
    RadioGroup radioGroup = null;

    /**
     * Process-wide singleton holding the product lists and the user record; this screen only reads
     * them.
     */
    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo   = DeviceState.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String logTag = this.toString() + " onCreate(): ";
        AppGlobals.logMessage( 7, logTag, " --- START" );
        super.onCreate(savedInstanceState);

        // A restored instance closes at once without setting a result, so the caller gets
        // RESULT_CANCELED instead of a screen rebuilt from state that may be stale.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.layout_actpurcha);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle( "CamerLender: User Credits" );

        // The mode extra defaults to -1 when absent and is copied unchanged into the result, so
        // the caller can tell which request this answer belongs to.
        int mode = getIntent().getIntExtra("mode", -1);
        AppGlobals.logMessage( 9, logTag, " --- mode = " + mode);

        final Intent resultIntent = new Intent();
        resultIntent.putExtra("mode", mode);

        TextView userInfoLabel1 = (TextView) findViewById(R.id.textView_Bala1);
        TextView userInfoLabel2 = (TextView) findViewById(R.id.textView_Bala2);

        Button button_Purcha = (Button) findViewById(R.id.button_purcha);

        radioGroup      = (RadioGroup)  findViewById(R.id.radio_grp_purcha);
        RadioButton rb0 = (RadioButton) findViewById(R.id.radioButton0);
        RadioButton rb1 = (RadioButton) findViewById(R.id.radioButton1);
        RadioButton rb2 = (RadioButton) findViewById(R.id.radioButton2);
        RadioButton rb3 = (RadioButton) findViewById(R.id.radioButton3);
        RadioButton rb4 = (RadioButton) findViewById(R.id.radioButton4);
        RadioButton rb5 = (RadioButton) findViewById(R.id.radioButton5);
        RadioButton rb6 = (RadioButton) findViewById(R.id.radioButton6);
        RadioButton rb7 = (RadioButton) findViewById(R.id.radioButton7);

        // The full offer list needs all three lists present with at least seven entries each,
        // because rb1..rb7 read indices 0 to 6, and a balance that is not negative. For example,
        // six SKUs or a balance of -1 falls into the reduced branch.
        if ((appState.pendingLists.skuList != null) &&
            (appState.pendingLists.descriptionList != null) &&
            (appState.pendingLists.titleList != null) &&
            (appState.pendingLists.skuList.size() >= 7) &&
            (appState.pendingLists.descriptionList.size() >= 7) &&
            (appState.pendingLists.titleList.size() >= 7) && (appState.dbUser.balance >= 0)) {
            AppGlobals.logMessage(9, logTag, " --- HAVE Google Prices OK");
            userInfoLabel1.setText( "Your current balance: " + appState.dbUser.balance + " vTok" );
            userInfoLabel2.setText( "Here you can add: " );

            Resources res = getResources();
            String[] tokensarray = res.getStringArray(R.array.array_Tokens);
            String[] pricesarray = res.getStringArray(R.array.array_Prices);
            // Button rbN shows the title and price at list index N-1, and the click handler below
            // relies on this same mapping.
            rb1.setText( " " + appState.pendingLists.titleList.get(0) + " for " + appState.pendingLists.priceList.get(0) );
            rb2.setText( " " + appState.pendingLists.titleList.get(1) + " for " + appState.pendingLists.priceList.get(1) );
            rb3.setText( " " + appState.pendingLists.titleList.get(2) + " for " + appState.pendingLists.priceList.get(2) );
            rb4.setText( " " + appState.pendingLists.titleList.get(3) + " for " + appState.pendingLists.priceList.get(3) );
            rb5.setText( " " + appState.pendingLists.titleList.get(4) + " for " + appState.pendingLists.priceList.get(4) );
            rb6.setText( " " + appState.pendingLists.titleList.get(5) + " for " + appState.pendingLists.priceList.get(5) );
            rb7.setText( " " + appState.pendingLists.titleList.get(6) + " for " + appState.pendingLists.priceList.get(6) );
            // A dbUser.shared of "1" hides the sharing offer, so it can be taken only once.
            if (appState.dbUser.shared.equals("1")) {
                rb0.setVisibility(View.GONE);
            } else {
                rb0.setText(" 100 virtual TOKENS for App sharing");
            }
        } else {
            AppGlobals.logMessage( 5, logTag, "--- NO Google Billing ---" );
            rb1.setVisibility(View.GONE);
            rb2.setVisibility(View.GONE);
            rb3.setVisibility(View.GONE);
            rb4.setVisibility(View.GONE);
            rb5.setVisibility(View.GONE);
            rb6.setVisibility(View.GONE);
            rb7.setVisibility(View.GONE);
            // Without product data the screen shows only the sharing offer. If that offer was
            // already taken or the balance is negative, it hides every option and the button,
            // leaving nothing that can be returned.
            if (appState.dbUser.shared.equals("1") || (appState.dbUser.balance < 0)) {
                userInfoLabel1.setText("Sorry, the Google Billing Service is not available...");
                userInfoLabel2.setText("Please try again later");
                rb0.setVisibility(View.GONE);
                button_Purcha.setVisibility(View.GONE);
            } else {
                userInfoLabel1.setText("Your current balance: " + appState.dbUser.balance + " vTok");
                userInfoLabel2.setText("Here you can add: ");
                rb0.setText(" 100 virtual Tokens for App sharing");
            }
        }

        button_Purcha.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppGlobals.logMessage( 9, logTag, " --- PURCHA");
                // getCheckedRadioButtonId returns -1 when nothing is checked, which falls into the
                // default case.
                int btnId = radioGroup.getCheckedRadioButtonId();
                int purchaIndex = -1;
                // Maps the selection to the result index: -9 for the sharing offer, 0 to 6 for the
                // product lists entry shown on rb1 to rb7, and -1 for no selection. For example,
                // checking rb4 returns 3.
                switch (btnId) {
                    case R.id.radioButton0:
                        purchaIndex = -9;
                        break;
                    case R.id.radioButton1:
                        purchaIndex = 0;
                        break;
                    case R.id.radioButton2:
                        purchaIndex = 1;
                        break;
                    case R.id.radioButton3:
                        purchaIndex = 2;
                        break;
                    case R.id.radioButton4:
                        purchaIndex = 3;
                        break;
                    case R.id.radioButton5:
                        purchaIndex = 4;
                        break;
                    case R.id.radioButton6:
                        purchaIndex = 5;
                        break;
                    case R.id.radioButton7:
                        purchaIndex = 6;
                        break;
                    default:
                        purchaIndex = -1;
                        break;
                }
                AppGlobals.logMessage(9, logTag, " --- PURCHA_IDX: " + purchaIndex);
                resultIntent.putExtra("purcha_index", purchaIndex);
                // RESULT_OK is sent even for index -1, so the caller has to check purcha_index
                // itself.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        AppGlobals.logMessage( 7, logTag, " --- END" );
    }

    /**
     * Orientation goes back to unspecified on pause, stop and destroy and is locked to portrait
     * again on start, restart and resume. If the activity is destroyed while not already
     * finishing, finish() is still called here.
     */
    @Override
    public void onDestroy() {
        AppGlobals.logMessage( 7, this.toString(), " --- onDestroy" );
        super.onDestroy();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (!this.isFinishing()) {
            this.finish();
        }
    }
    @Override
    public void onPause() {
        AppGlobals.logMessage( 7, this.toString(), " --- onPause" );
        super.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    @Override
    public void onRestart() {
        AppGlobals.logMessage( 7, this.toString(), " --- onRestart" );
        super.onRestart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public void onResume() {
        AppGlobals.logMessage( 7, this.toString(), " --- onResume" );
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public void onStart() {
        AppGlobals.logMessage( 7, this.toString(), " --- onStart" );
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public void onStop() {
        AppGlobals.logMessage( 7, this.toString(), " --- onStop" );
        super.onStop();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
