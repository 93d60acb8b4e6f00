/*
 * Lets the signed-in user see their login provider and account state, and edit a PayPal email,
 * BTC, LTC and ETH payout addresses and a nickname. onCreate makes the login and state fields
 * read-only, fills every field from the shared AppGlobals user record and session flags, and wires
 * the Save and Cancel buttons. Save checks each non-empty address and writes all five editable
 * values into appState.dbUser only when every check passes, then returns RESULT_OK; otherwise it
 * shows a toast and stays open. Cancel returns RESULT_CANCELED and leaves the record untouched.
 */
package com.LorreLia.CamerLender;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class actUserData extends android.support.v7.app.AppCompatActivity {

    /**
     * Process-wide singleton whose dbUser record supplies the starting field values and receives
     * them back on a successful save.
     */
    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo   = DeviceState.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String logTag = this.toString() + " onCreate(): ";
        AppGlobals.logMessage( 7, logTag, " --- START" );
        super.onCreate(savedInstanceState);

        // A restored instance closes at once without a result, so the caller sees RESULT_CANCELED
        // and any edits are not rebuilt.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.layout_actuserdata);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle( "CamerLender: User Data" );

        // The mode extra defaults to -1 when absent and is only logged here.
        int mode = getIntent().getIntExtra("mode", -1);
        AppGlobals.logMessage( 9, logTag, " --- mode = " + mode);

        Button button_UserData_Save7    = (Button) findViewById(R.id.button_UserData_Save7);
        Button button_UserData_Cancel7  = (Button) findViewById(R.id.button_UserData_Cancel7);

        final EditText editText_UserLogged2  = (EditText) findViewById(R.id.editText_UserLogged2);
        final EditText editText_UserLogged2T = (EditText) findViewById(R.id.editText_UserLogged2T);
        final EditText editText_UserLoggedAs = (EditText) findViewById(R.id.editText_UserLoggedAs);
        final EditText editText_UserLoggedAsT= (EditText) findViewById(R.id.editText_UserLoggedAsT);
        final EditText editText_UserState    = (EditText) findViewById(R.id.editText_UserState );
        final EditText editText_UserStateT   = (EditText) findViewById(R.id.editText_UserStateT);
        final EditText editText_UserAddrPPal = (EditText) findViewById(R.id.editText_UserAddrPPal);
        final EditText editText_UserAddrPPalT= (EditText) findViewById(R.id.editText_UserAddrPPalT);
        final EditText editText_UserAddrBtc  = (EditText) findViewById(R.id.editText_UserAddrBtc);
        final EditText editText_UserAddrBtcT = (EditText) findViewById(R.id.editText_UserAddrBtcT);
        final EditText editText_UserAddrLtc  = (EditText) findViewById(R.id.editText_UserAddrLtc);
        final EditText editText_UserAddrLtcT = (EditText) findViewById(R.id.editText_UserAddrLtcT);
        final EditText editText_UserAddrEth  = (EditText) findViewById(R.id.editText_UserAddrEth);
        final EditText editText_UserAddrEthT = (EditText) findViewById(R.id.editText_UserAddrEthT);
        final EditText editText_UserNickName = (EditText) findViewById(R.id.editText_UserNickName);
        final EditText editText_UserNickNameT= (EditText) findViewById(R.id.editText_UserNickNameT);

        // The provider, logged-in-as and state fields are for display only; making them neither
        // focusable nor clickable keeps the user from editing them.
        editText_UserLogged2.setFocusable(false);
        editText_UserLogged2T.setFocusable(false);
        editText_UserLoggedAs.setFocusable(false);
        editText_UserLoggedAsT.setFocusable(false);
        editText_UserState.setFocusable(false);
        editText_UserStateT.setFocusable(false);
        editText_UserLogged2.setClickable(false);
        editText_UserLogged2T.setClickable(false);
        editText_UserLoggedAs.setClickable(false);
        editText_UserLoggedAsT.setClickable(false);
        editText_UserState.setClickable(false);
        editText_UserStateT.setClickable(false);
        editText_UserNickName.setSelected(true);

        // A null value in the user record leaves its box empty instead of showing the text null.
        if (appState.dbUser.payAddrPPal != null) {
            editText_UserAddrPPal.setText(appState.dbUser.payAddrPPal);
        }
        if (appState.dbUser.addrBtc != null) {
            editText_UserAddrBtc.setText(appState.dbUser.addrBtc);
        }
        if (appState.dbUser.addrLtc != null) {
            editText_UserAddrLtc.setText(appState.dbUser.addrLtc);
        }
        if (appState.dbUser.addrEth != null) {
            editText_UserAddrEth.setText(appState.dbUser.addrEth);
        }
        if (appState.dbUser.nick != null) {
            editText_UserNickName.setText(appState.dbUser.nick);
        }
        // These checks run in order and each one overwrites the one before. If several flags are
        // set, Google wins over Facebook, which wins over Twitter. With no flag set the provider
        // fields stay empty.
        if (appState.appUserState.isLoggedTwitter) {
            editText_UserLogged2.setText("Twitter");
            editText_UserLoggedAs.setText("@" + appState.appUserState.userName);
        }
        if (appState.appUserState.isLoggedFbook) {
            editText_UserLogged2.setText("Facebook");
            editText_UserLoggedAs.setText(appState.appUserState.userName);
        }
        if (appState.appUserState.isLoggedGoogle) {
            editText_UserLogged2.setText("Google+");
            editText_UserLoggedAs.setText(appState.appUserState.loggedEmail);
        }
        // The account state is filled in only while the session is logged in.
        if (appState.appUserState.loggedIn) {
            editText_UserState.setText(appState.dbUser.state);
        }

        button_UserData_Save7.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppGlobals.logMessage( 7, logTag, " --- BTN_RESULT_SAVE");
                // valid gathers the outcome of every check. err_msg keeps only the message of the
                // last failing check, because each later failure overwrites it.
                Boolean valid=true;
                String err_msg="";

                String userAddrPPal = String.valueOf(editText_UserAddrPPal.getText());
                String userAddrBTC  = String.valueOf(editText_UserAddrBtc.getText());
                String userAddrLTC  = String.valueOf(editText_UserAddrLtc.getText());
                String userAddrETH  = String.valueOf(editText_UserAddrEth.getText());
                AppGlobals.logMessage( 9, logTag, " --- userAddrPPal= " + userAddrPPal);
                AppGlobals.logMessage( 9, logTag, " --- userAddrBTC = " + userAddrBTC);
                AppGlobals.logMessage( 9, logTag, " --- userAddrLTC = " + userAddrLTC);
                AppGlobals.logMessage( 9, logTag, " --- userAddrETH = " + userAddrETH);

                // An empty field skips its check, so clearing a box is allowed and saves an empty
                // string.
                if (! userAddrETH.equals("")) {
                    Boolean ethAddrValid  = AppGlobals.Base58Codec.isEthAddress(userAddrETH);
                    AppGlobals.logMessage( 9, logTag, " --- userAddrET.valid = " + ethAddrValid);
                    if (! ethAddrValid ) {
                        valid=false;
                        err_msg="Invalid ETH address !";
                    }
                }

                // LTC input is checked with the same isBitcoinAddress call used for BTC.
                if (! userAddrLTC.equals("")) {
                    Boolean ltcAddrValid  = AppGlobals.Base58Codec.isBitcoinAddress(userAddrLTC);
                    AppGlobals.logMessage( 9, logTag, " --- userAddrLTC.valid = " + ltcAddrValid);
                    if (! ltcAddrValid ) {
                        valid=false;
                        err_msg="Invalid LTC address !";
                    }
                }

                if (! userAddrBTC.equals("")) {
                    Boolean btcAddrValid  = AppGlobals.Base58Codec.isBitcoinAddress(userAddrBTC);
                    AppGlobals.logMessage( 9, logTag, " --- userAddrBTC.valid = " + btcAddrValid);
                    if (! btcAddrValid ) {
                        valid=false;
                        err_msg="Invalid BTC address !";
                    }
                }

                // The PayPal check runs last. For example, if both the ETH address and the PayPal
                // email are invalid, the toast shows only the PayPal message.
                if (! userAddrPPal.equals("")) {
                    Boolean ppalAddrValid = Patterns.EMAIL_ADDRESS.matcher(userAddrPPal).matches();
                    AppGlobals.logMessage( 9, logTag, " --- userAddrPPal.matches = " + ppalAddrValid);
                    if (! ppalAddrValid ) {
                        valid=false;
                        err_msg="PayPal address should be a VALID email !";
                    }
                }

                // Values are read again from the views, which still hold the text that was just
                // checked. The nickname is saved without any check.
                if (valid) {
                    appState.dbUser.payAddrPPal = String.valueOf(editText_UserAddrPPal.getText());
                    appState.dbUser.addrBtc = String.valueOf(editText_UserAddrBtc.getText());
                    appState.dbUser.addrLtc = String.valueOf(editText_UserAddrLtc.getText());
                    appState.dbUser.addrEth = String.valueOf(editText_UserAddrEth.getText());
                    appState.dbUser.nick = String.valueOf(editText_UserNickName.getText());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // On failure nothing is written and the activity stays open so the user can
                    // correct the input.
                    Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                }
            }
        } );

        button_UserData_Cancel7.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppGlobals.logMessage( 7, logTag, " --- BTN_RESULT_CANCEL");
                // Cancel drops every edit, since dbUser is written only on the Save path.
                setResult(RESULT_CANCELED);
                finish();
            }
        } );
        AppGlobals.logMessage( 7, logTag, " --- END" );
    }

    /**
     * Every lifecycle override locks portrait again, so this screen never leaves portrait while it
     * is alive.
     */
    @Override
    public void onDestroy() {
        AppGlobals.logMessage( 7, this.toString(), " --- onDestroy" );
        super.onDestroy();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public void onPause() {
        AppGlobals.logMessage( 7, this.toString(), " --- onPause" );
        super.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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
    /**
     * Leaving the screen without Save or Cancel, for example by switching away, closes it. Unsaved
     * edits are lost, and no result is set on this path.
     */
    @Override
    public void onStop() {
        AppGlobals.logMessage( 7, this.toString(), " --- onStop" );
        super.onStop();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (!this.isFinishing()) {
            this.finish();
        }
    }
}
