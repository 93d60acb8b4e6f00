/*
 * Runs a sign-in screen for Google, Facebook and Twitter and stores the outcome in
 * appController.appUserState, which lives on the AppGlobals singleton and so outlasts this
 * activity. onCreate sets up the Twitter and Facebook SDKs, wires visible wrapper buttons to the
 * SDK buttons or to the Google sign-in intent, and picks which login or logout controls to show
 * from the stored flags. Results arrive asynchronously: Google through onActivityResult with
 * request code 610, Twitter and Facebook through SDK callbacks that onActivityResult forwards to.
 * Each login callback that closes the screen calls setResult(RESULT_OK, resultIntent), so callers
 * tell failure apart by an "err_code" extra, not by the result code.
 */
package com.LorreLia.CamerLender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// Login screen for the Facebook, Twitter and Google sign-in providers


public class actLogins extends AppCompatActivity {

    // login_wind.components
    SignInButton  googleSignInButton                              = null;
    /**
     * Kept as a field because onActivityResult forwards Twitter results to this button, which then
     * calls the Callback set on it in onCreate.
     */
    TwitterLoginButton twitterLoginButton                         = null;
    /**
     * Hidden SDK button; facebookInButton clicks it programmatically, and its registered callback
     * receives results through callbackManager.
     */
    LoginButton   facebookLoginButton                             = null;

    // lib.objects & more
    CallbackManager callbackManager                               = null;
    /**
     * Created only in the Facebook success callback and dismissed when the profile request
     * completes, just before the screen finishes.
     */
    ProgressDialog                progressDialog                  = null;

    // buttons
    Button facebookInButton                                         = null;
    /**
     * The "In" buttons are the visible login controls. The Facebook and Twitter ones forward their
     * clicks to the SDK buttons; the Google one builds and starts the sign-in intent itself.
     */
    Button twitterInButton                                          = null;
    Button googleInButton                                           = null;
    /**
     * Logout controls. At most one of them is made visible, by the logged-in checks at the end of
     * onCreate.
     */
    Button facebookOutButton                                        = null;
    Button twitterOutButton                                         = null;
    Button googleOutButton                                          = null;

    /**
     * Provider images. The one matching the logged-in provider is shown, and all three are hidden
     * in the logged-out state.
     */
    ImageView googleImage                                           = null;
    ImageView twitterImage                                          = null;
    ImageView facebookImage                                         = null;

    /**
     * Shown only by showLoggedOutState; every logged-in branch in onCreate hides it.
     */
    ImageView logoutImage                                           = null;
    /**
     * Read-only text that shows who is logged in. onCreate makes it non-focusable and
     * non-clickable.
     */
    EditText  statusText                                            = null;

    /**
     * Created in onCreate with the caller's "mode". Failure callbacks add "err_code" to it, and
     * every login outcome returns it through setResult. It is null until onCreate runs, and all
     * callbacks that use it are registered after it is created.
     */
    Intent      resultIntent                                        = null;


    // singletons
    AppGlobals      appController                                   = AppGlobals.getInstance();
    DeviceState     deviceInfo                                      = DeviceState.getInstance();


    //# ############################################################################
    //#    INTERNAL SUPPORT methods.MNG.
    //# ############################################################################


    //--------------------------------------------------------------------------------------------
    // FACEBOOK PARSE DATA
    // Copies the fields of the Facebook user JSON object into a Bundle; null on failure
    //--------------------------------------------------------------------------------------------

    private Bundle parseFacebookUser(JSONObject par_JSONobj) {
        // Reads the Graph "me" JSON into a Bundle of strings. "id" is required: if it is missing,
        // getString throws JSONException and the method returns null. Each other field is copied
        // only when present. For example, {"id":"42","first_name":"Ann"} gives profile_pic,
        // idFacebook "42" and first_name "Ann", and no other keys.
        String  tag = this.toString() + " svsFbook_getData() ";
        // Calls toString on the argument, so a null object would throw here. The only caller
        // checks for null before calling.
        appController.logMessage( 7,
                tag, " --- START: par_JSONobj = "+ par_JSONobj.toString() );


        // init and READ data from Fbook object
        try {
            // The Bundle is built inside the try, so a failure part-way returns null rather than a
            // half-filled bundle.
            Bundle bundle = new Bundle();

            // facebook userID - to get picture
            String id = par_JSONobj.getString("id");
            // get user picture
            URL            profile_pic      = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=150");
            // The URL object is only turned back into text. If building it throws
            // MalformedURLException, the method returns null through the catch below.
            bundle.putString("profile_pic", profile_pic.toString());
            bundle.putString("idFacebook", id);

            // has() keeps absent keys out of the bundle, so a later Bundle.getString returns null
            // for them instead of the lookup throwing here.
            if ( par_JSONobj.has("first_name") )
                bundle.putString("first_name",  par_JSONobj.getString("first_name"));

            if ( par_JSONobj.has("last_name") )
                bundle.putString("last_name",   par_JSONobj.getString("last_name"));

            if ( par_JSONobj.has("email") )
                bundle.putString("email",       par_JSONobj.getString("email"));

            if ( par_JSONobj.has("gender") )
                bundle.putString("gender",      par_JSONobj.getString("gender"));

            if ( par_JSONobj.has("birthday") )
                bundle.putString("birthday",    par_JSONobj.getString("birthday"));

            // Location is a nested object and only its "name" is kept; a location without a name
            // gives "".
            if ( par_JSONobj.has("location") )
                bundle.putString("location",    par_JSONobj.getJSONObject("location").optString("name"));


            // The only successful exit. Both catch blocks fall through to the null return below.
            return bundle;                              // -------------- RETURN EARLY -----------------
        }

        catch (MalformedURLException e) {
            // A URL or JSON failure is logged at level 5 with its stack trace and is not rethrown.
            appController.logMessage( 5, tag,
                    " --- EXCEPTION: badURL: " + e.getMessage() );
            e.printStackTrace();
        }
        catch (JSONException e) {
            appController.logMessage( 5, tag,
                    " --- EXCEPTION: JSONexc: " + e.getMessage() );
            e.printStackTrace();
        }

        // Reached only after one of the exceptions above has been caught.
        appController.logMessage( 7,
                tag, " --- END (should not come here)" );

        // The Facebook profile callback replaces a null result with an empty Bundle, so the login
        // still completes.
        return null;                                    // ------------- RETURN if FAIL ----------------
    }



    /**
     * Clears the stored login through appController.clearAppUserLogin and switches every widget to
     * the logged-out layout: provider images and logout buttons hidden, the logout image and all
     * three login buttons shown. It uses the views looked up in onCreate, so it must not run
     * before those findViewById calls. Both the logout handlers and the end of onCreate satisfy
     * this.
     */
    void showLoggedOutState() {

            // cleanup login-state-vars
            appController.clearAppUserLogin();

        // All three provider images are hidden whichever provider was active.
        googleImage.setVisibility(View.GONE);
        twitterImage.setVisibility(View.GONE);
        facebookImage.setVisibility(View.GONE);
        // The logout image is the only image left visible in this state.
        logoutImage.setVisibility(View.VISIBLE);
            // The text is cleared as well as hidden. A later logged-in branch sets its own text
            // before showing it.
            statusText.setText      ( "" );
            statusText.setVisibility(View.GONE);


        // logout buttons: INVISIBLE
        twitterOutButton.setVisibility(View.GONE);
        // All three logout buttons are hidden, not just the one that was clicked.
        googleOutButton.setVisibility(View.GONE);
        facebookOutButton.setVisibility(View.GONE);

        // login buttons: VISIBLE
        twitterInButton.setVisibility(View.VISIBLE);
        // The login buttons become visible again so a new sign-in can start from this screen.
        googleInButton.setVisibility(View.VISIBLE);
        facebookInButton.setVisibility(View.VISIBLE);
    }



    //# ############################################################################
    //#     OVERRIDDEN LIFECYCLE methods.ACT
    //# ############################################################################

    @Override
    protected void onActivityResult(int req_code, int res_code, Intent result_intent) {
        // Log prefix for this call; the request and result codes are logged next.
        String  tag = this.toString() + " ActLogins::onActivityResult() ";
        appController.logMessage( 7,
                tag, " --- START: req=" +req_code+ "  res="+res_code);

        // The base class is called first, then one of the three branches below handles the result.
        super.onActivityResult(req_code, res_code, result_intent);

        //--------------------------------------------------------------------------------------------
        // Check the request code to see which login returned a result:
        // 610 == Google, 140 == Twitter, anything else goes to Facebook
        //--------------------------------------------------------------------------------------------

        if (req_code == 610) {
            // Request code 610 is the one used by the Google login button's startActivityForResult
            // in onCreate.
            appController.logMessage( 7,
                    tag, " --- LOGINS_ACT_RESULT__GPLUS: res=" + res_code);


            // The Google SDK decodes the returned intent; the outcome is read with isSuccess
            // below.
            GoogleSignInResult result =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(result_intent);

            // On success, each Google field is copied from the same account object, and then the
            // shared "logged" fields are filled from those copies.
            if (true == result.isSuccess()) {
                appController.logMessage( 7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: SUCCESS: acc = "+result.toString());

                // Stored first because the next five lines all read from this account.
                appController.appUserState.googleAccount    = result.getSignInAccount();

                appController.appUserState.googleUserId     = appController.appUserState.googleAccount.getId();
                appController.appUserState.googleName       = appController.appUserState.googleAccount.getDisplayName();
                appController.appUserState.googleEmail      = appController.appUserState.googleAccount.getEmail();
                appController.appUserState.googleAuthCode   = appController.appUserState.googleAccount.getServerAuthCode();
                // The id token is requested in the sign-in options with the web client id
                // resource.
                appController.appUserState.googleToken      = appController.appUserState.googleAccount.getIdToken();

                // The global flag, the provider flag and loggedType are all set together. onCreate
                // reads them to choose which logout button to show.
                appController.appUserState.loggedIn     = true;
                appController.appUserState.isLoggedGoogle = true;
                appController.appUserState.loggedType= "goog";

                // The provider fields are copied into the shared login fields so callers read one
                // set whatever the provider. loggedType ("goog", "fb" or "twi") tells which
                // provider filled them.
                appController.appUserState.loggedUserId    = appController.appUserState.googleUserId;
                appController.appUserState.userName  = appController.appUserState.googleName;
                appController.appUserState.loggedEmail = appController.appUserState.googleEmail;
                appController.appUserState.loggedToken = appController.appUserState.googleToken;

                // This overwrites any secret left in the shared state with an empty string.
                appController.appUserState.loggedSecret  = "";


                appController.logMessage(7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: SUCCESS: uID   = " + appController.appUserState.googleUserId);
                appController.logMessage(7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: SUCCESS: name  = " + appController.appUserState.googleName);
                appController.logMessage(7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: SUCCESS: email = " + appController.appUserState.googleEmail);
                // The auth code and token are never written to the log; only placeholders are.
                appController.logMessage(7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: SUCCESS: auth  = <hidden>");
                appController.logMessage(7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: SUCCESS: token = <hidden>");

                // The intent carries only "mode" here. On this path success shows as the absence
                // of "err_code", because the failure branch also sends RESULT_OK.
                setResult( Activity.RESULT_OK, resultIntent );
            }
            else {
                // Failure branch: the SDK reported no successful sign-in.
                appController.logMessage( 7,
                        tag, " --- LOGINS_ACT_RESULT__GPLUS: ERRROR");
                // err_code = 101

                appController.appUserState.loggedIn         = false;

                // Only loggedIn is cleared; isLoggedGoogle and the earlier Google fields keep
                // their values. The caller learns of the failure from "err_code" 101.
                resultIntent.putExtra(       "err_code", 101 );
                setResult( Activity.RESULT_OK, resultIntent );
            }

            // Both Google outcomes close the screen here. The Twitter and Facebook paths close it
            // from their own callbacks instead.
            finish();
        }

        else if (req_code == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            // Twitter uses its SDK's default request code. The forwarded result ends in the
            // success or failure Callback set on twitterLoginButton in onCreate.
            appController.logMessage( 7,
                    tag, " --- LOGINS_ACT_RESULT__TWITTER: res=" + res_code);

            // hand the result to the Twitter login button to be parsed
            twitterLoginButton.onActivityResult(req_code, res_code, result_intent);

        }
        else {
            // Any request code other than 610 and the Twitter one reaches this branch.
            // callbackManager passes it to the FacebookCallback registered in onCreate.
            appController.logMessage( 7,
                    tag, " --- LOGINS_ACT_RESULT__Fbook: req=" + req_code);
            appController.logMessage( 7,
                    tag, " --- LOGINS_ACT_RESULT__Fbook: res=" + res_code);

            // hand the result to the Facebook callback manager to be parsed
            callbackManager.onActivityResult(req_code, res_code, result_intent);
        }

        // Reached after all three branches; the Google branch has already called finish by this
        // point.
        appController.logMessage( 7,
                tag, " --- END");
    }


    //--------------------------------------------------------------------------------------------
    // configure components for every Login-Option / login_method;
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK setup, layout and listeners below run only on a fresh start.
        super.onCreate(savedInstanceState);


        // A non-null saved state means the activity is being re-created. It closes at once without
        // calling setResult, so the caller receives the platform default of RESULT_CANCELED.
        if (savedInstanceState != null) {
            finish();

            return;                             // -------------- RETURN EARLY -----------------
        }

        // Declared final because the anonymous callbacks and click listeners below use it for
        // their log lines.
        final String tag = this.toString() + " ActLogins::onCreate(): ";
        // These start-up logs record the stored login flags that decide the layout at the end of
        // onCreate.
        appController.logMessage( 7,
                tag," --- START: savedInstanceState =    " + (savedInstanceState == null
                        ? "NULL" : "NotNull") );

        appController.logMessage( 7,
                tag," --- START: appUser_isLogged_DONE ? " + appController.appUserState.loggedIn);
        appController.logMessage( 7,
                tag," --- START: appUser_isLogged_Twi ? " + appController.appUserState.isLoggedTwitter);
        appController.logMessage( 7,
                tag," --- START: appUser_isLogged_Goo ? " + appController.appUserState.isLoggedGoogle);
        appController.logMessage( 7,
                tag," --- START: appUser_isLogged_Fbo ? " + appController.appUserState.isLoggedFbook);

        appController.logMessage( 7,
                tag," --- START: appUser_isFound_inDB ? " + appController.appUserState.isFoundInDb);
        //--------------------------------------------------------------------------------------------

        // initial setup

        setTitle("CamerLender: User Login");
        // Reset on every fresh start; each login button handler sets it to true when the user
        // begins a sign-in.
        appController.appUserState.isLoggedStarted = false;

        // get the requested login mode from the calling intent

        int mode = this.getIntent().getIntExtra( "mode", -1 );

        // A caller that sent no "mode" extra gets -1 here, and that value is returned unchanged.
        appController.logMessage(9,
                tag, " --- mode = " + mode );

        // Created before any callback is registered, because every callback writes to it or
        // returns it.
        resultIntent = new Intent();
        resultIntent.putExtra("mode", mode);           // send the mode back to the calling ACT


        //--------------------------------------------------------------------------------------------
        // SETUP TWITTER
        //--------------------------------------------------------------------------------------------

        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                appController.appConfig.twitterConsumerKey,
                appController.appConfig.twitterConsumerSecret);

        // Builds the Twitter configuration from the consumer key and secret in appConfig, with
        // debug logging on.
        TwitterConfig    twitterConfig = new TwitterConfig.Builder ( this )
                .logger       ( new DefaultLogger(Log.DEBUG) )
                .twitterAuthConfig ( authConfig )
                .debug        ( true )
                .build();

        // Runs before setContentView, so the Twitter SDK is initialized before the layout's
        // Twitter login button is inflated.
        Twitter.initialize ( twitterConfig );

        appController.logMessage( 9,
                tag, " --- Twi init passed" );

        //--------------------------------------------------------------------------------------------
        // SETUP FACEBOOK
        //--------------------------------------------------------------------------------------------

        FacebookSdk.setApplicationId( appController.appConfig.facebookAppId );
        // The app id is set before sdkInitialize, and both run before the layout's Facebook
        // LoginButton is inflated.
        FacebookSdk.sdkInitialize( this.getApplicationContext() );

        //initialize the Callback Manager = responsible for handling the callback
        callbackManager = CallbackManager.Factory.create();

        // From here callbackManager is ready; onActivityResult forwards Facebook results to it.
        appController.logMessage( 9,
                tag, " --- Fbook init passed" );
        //--------------------------------------------------------------------------------------------


        setContentView( R.layout.layout_actlogins );

        // Portrait is requested here and again in onStart, onRestart and onResume, and released in
        // onPause, onStop and onDestroy.
        this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );




        //--------------------------------------------------------------------------------------------
        // _FACEBOOK LOGIN button SETUP
        //--------------------------------------------------------------------------------------------

        facebookLoginButton = (LoginButton) findViewById  ( R.id.btn_Login_Fbook );

        //Permissions requested from the user
        facebookLoginButton.setReadPermissions( "email" );

        //--------------------------------------------------------------------------------------------
        // Register a __Fbook Callback with the Login Button;   reqData for obtaining UserProfile details
        //--------------------------------------------------------------------------------------------
        facebookLoginButton.registerCallback ( callbackManager, new FacebookCallback<LoginResult>() {

            // The user backed out of Facebook login. "err_code" 301 is returned and the screen
            // closes.
            @Override
            public void onCancel() {
                appController.logMessage( 7, tag,
                        " --- Fbook_Login_Callback / CANCEL");

                // err_code = 301

                resultIntent.putExtra(       "err_code", 301 );
                // Only the global flag is cleared; isLoggedFbook keeps its value.
                appController.appUserState.loggedIn =    false;

                setResult( Activity.RESULT_OK, resultIntent );
                finish();
            }


            // The Facebook SDK reported an error. "err_code" 302 is returned and the screen
            // closes.
            @Override
            public void onError(FacebookException exception) {
                appController.logMessage( 5, tag,
                        " --- Fbook_Login_Callback / EXCEPTION");

                // err_code = 302

                resultIntent.putExtra(       "err_code", 302 );
                appController.appUserState.loggedIn =    false;

                setResult( Activity.RESULT_OK, resultIntent );
                finish();
            }


            // On success the id and token are stored and the login counts as done right away. The
            // screen stays open until the profile request below completes.
            @Override
            public void onSuccess(LoginResult loginResult) {
                appController.logMessage( 7, tag,
                        " --- Fbook_Login_Callback / success: " +loginResult.getAccessToken().toString());

                // The id and token come from the access token, not from the profile, so they are
                // set even if the profile request later fails.
                appController.appUserState.facebookUserId  = loginResult.getAccessToken()
                        .getUserId();
                appController.appUserState.facebookToken   = loginResult.getAccessToken()
                        .getToken();

                // These flags are set before the profile request, so they already hold when the
                // profile callback runs.
                appController.appUserState.loggedIn        = true;
                appController.appUserState.isLoggedFbook  = true;
                appController.appUserState.loggedType   = "fb";
                // The shared fields are filled from the Facebook copies. loggedEmail and userName
                // are set later, from the profile.
                appController.appUserState.loggedUserId          = appController.appUserState.facebookUserId;
                appController.appUserState.loggedToken       = appController.appUserState.facebookToken;

                // This overwrites any secret left in the shared state with an empty string.
                appController.appUserState.loggedSecret        = "";

                // The token is never written to the log; only a placeholder is.
                appController.logMessage( 9, tag,
                        " --- Fbook_Login_Callback / success: userId = "+appController.appUserState.facebookUserId );
                appController.logMessage( 9, tag,
                        " --- Fbook_Login_Callback / success: token  = <hidden>" );



                // progress dialog shown while the asynchronous profile request runs
                progressDialog = new ProgressDialog(actLogins.this);
                // Only dismissed in onCompleted below, so the dialog stays up for as long as the
                // request runs.
                progressDialog.setMessage("Processing...");
                // Shown on the activity's window while the Graph request runs.
                progressDialog.show();

                // asynchronous request for the user profile
                GraphRequest    request = GraphRequest.newMeRequest( loginResult.getAccessToken(),

                        new GraphRequest.GraphJSONObjectCallback() {

                            // Runs once the Graph request finishes, whether it succeeded or not,
                            // and always ends by closing the screen.
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                                // The whole response, error included, is logged before it is
                                // parsed.
                                appController.logMessage( 7, tag,
                                        " --- Fbook_Login_Callback / req_onComplete: " +response.toString() );

                                // Every field is read from the bundle built from the profile JSON. A
                                // failed request gives no JSON; then, as when the parse fails, the
                                // fields stay empty and the login stands.
                                Bundle fb_Data_bundle = jsonObject == null ? null : parseFacebookUser(jsonObject);
                                if (fb_Data_bundle == null) {
                                    fb_Data_bundle = new Bundle();
                                }

                                // Bundle.getString returns null for a key the profile did not
                                // supply, so any of these four fields can be null.
                                appController.appUserState.facebookFirstName = fb_Data_bundle.getString("first_name");
                                appController.appUserState.facebookLastName = fb_Data_bundle.getString("last_name");
                                appController.appUserState.facebookBirthday = fb_Data_bundle.getString("birthday");
                                appController.appUserState.facebookEmail   = fb_Data_bundle.getString("email");

                                // loggedEmail comes from the profile. When the profile has no
                                // email, loggedEmail is null, and the Facebook branch in onCreate
                                // shows userName instead.
                                appController.appUserState.loggedEmail       = appController.appUserState.facebookEmail;
                                // First and last name are joined with an underscore: "Ann" and
                                // "Lee" give "Ann_Lee".
                                appController.appUserState.userName        = appController.appUserState.facebookFirstName + "_" +
                                        appController.appUserState.facebookLastName;

                                appController.logMessage( 9,
                                        tag, " --- Fbook_Login_Callback / req_onComplete: email = "+appController.appUserState.facebookEmail);
                                appController.logMessage( 9,
                                        tag, " --- Fbook_Login_Callback / req_onComplete: nameF = "+appController.appUserState.facebookFirstName);
                                appController.logMessage( 9,
                                        tag, " --- Fbook_Login_Callback / req_onComplete: nameL = "+appController.appUserState.facebookLastName);
                                appController.logMessage( 9,
                                        tag, " --- Fbook_Login_Callback / req_onComplete: Bday  = "+appController.appUserState.facebookBirthday);

                                // The dialog is dismissed before finish so it is not left attached
                                // to the closing activity.
                                progressDialog.dismiss();

                                // No "err_code" is added, so the caller sees a successful login
                                // even when the profile could not be read.
                                setResult(Activity.RESULT_OK, resultIntent );
                                // This is the only place the Facebook success path closes the
                                // screen.
                                finish();
                            }
                        }
                );

                // the fields to get from the Facebook account

                Bundle parameters = new Bundle();
                // A comma-separated field list for the Graph "me" request. These are the keys
                // parseFacebookUser reads.
                parameters.putString( "fields", "id, " +
                        "first_name, " +
                        "last_name, " +
                        "email, " +
                        "gender, " +
                        "birthday, " +
                        "location" );

                // The fields must be set before executeAsync, because the request is sent with the
                // parameters it holds at that point.
                request.setParameters (parameters);
                // Returns at once. onSuccess ends here, and the result is set later from
                // onCompleted.
                request.executeAsync();         // ----------- TRIGGER ASYNC request
            }
            // ===============================================================================
            // Callback registration END
            // ===============================================================================
        });


        //--------------------------------------------------------------------------------------------
        // _END FACEBOOK
        //--------------------------------------------------------------------------------------------






        //--------------------------------------------------------------------------------------------
        // _TWITTER LOGIN button SETUP
        //--------------------------------------------------------------------------------------------
        twitterLoginButton = (TwitterLoginButton) findViewById( R.id.btn_Login_Twitter );

        // Register a Callback with the Login Button
        twitterLoginButton.setCallback( new Callback<TwitterSession>() {
            // Twitter authorization succeeded. The session, token, secret and user data are
            // stored, then an email request runs before the screen closes.
            @Override
            public void success(Result<TwitterSession> result) {

                appController.logMessage( 7, tag,
                        " --- Twitter_Login_Callback / success" );

                // The session is taken from the SDK's session manager, not from result.data, which
                // supplies the user id and name below.
                appController.appUserState.twitterSession  = TwitterCore.getInstance()
                        .getSessionManager()
                        .getActiveSession();


                // Both the token and the secret are read from this auth token object.
                appController.appUserState.twitterAuthToken= appController.appUserState.twitterSession.getAuthToken();

                // The token and secret are copied into plain fields so they can later be written
                // into the shared logged fields.
                appController.appUserState.twitterToken    = appController.appUserState.twitterAuthToken.token;
                appController.appUserState.twitterSecret   = appController.appUserState.twitterAuthToken.secret;

                // The user id and screen name come from the session in the callback result.
                appController.appUserState.twitterUserId   = result.data.getUserId();
                appController.appUserState.twitterUserName = result.data.getUserName();

                // The flags are set before the email request, so the login stands however that
                // request ends.
                appController.appUserState.loggedIn        = true;
                appController.appUserState.isLoggedTwitter   = true;
                appController.appUserState.loggedType   = "twi";

                // The Twitter screen name becomes userName; onCreate later shows it with an "@"
                // prefix.
                appController.appUserState.userName        = appController.appUserState.twitterUserName;
                // loggedUserId is kept as text for every provider, so the Twitter id is converted with
                // String.valueOf.
                appController.appUserState.loggedUserId          = String.valueOf( appController.appUserState.twitterUserId );
                // The Twitter token goes into the shared token field, as the Google and Facebook
                // tokens do on their paths.
                appController.appUserState.loggedToken       = appController.appUserState.twitterToken;

                // loggedSecret holds the Twitter secret. The Google and Facebook paths set it to "",
                // so it is non-empty only for Twitter logins.
                appController.appUserState.loggedSecret        = appController.appUserState.twitterSecret;


                // The token, secret and auth values are never written to the log; only
                // placeholders are.
                appController.logMessage( 9, tag,
                        " --- Twitter_Login_Callback / success2: Twi_userId = "+appController.appUserState.twitterUserId );
                appController.logMessage( 9, tag,
                        " --- Twitter_Login_Callback / success2: Twi_userNa = "+appController.appUserState.twitterUserName );
                appController.logMessage( 9, tag,
                        " --- Twitter_Login_Callback / success2: Twi_token  = <hidden>" );
                appController.logMessage( 9, tag,
                        " --- Twitter_Login_Callback / success2: Twi_secret = <hidden>" );
                appController.logMessage( 9, tag,
                        " --- Twitter_Login_Callback / success2: Twi_auth   = <hidden>" );


                // === ADDITIONAL CODE to load  userEmail =================================================
                //        Add the extra request for email to an anonymous callback.
                //
                TwitterAuthClient authClient = new TwitterAuthClient();
                // Uses the active session again. Both outcomes of this request close the screen,
                // so a Twitter login finishes only after the request returns.
                authClient.requestEmail ( TwitterCore.getInstance().getSessionManager().getActiveSession(), new Callback<String> () {
                    // The email request succeeded. The email is stored, copied into loggedEmail,
                    // and the screen closes.
                    @Override
                    public void success ( Result<String> result )  {
                        appController.logMessage( 7, tag,
                                " --- Twitter_Login_Callback / reqEmail / success: obj  = "+result.toString() );

                        // Defaults to "unknown" when the result or its payload is null. The
                        // failure path below stores "unKnown" instead and does not copy it into
                        // loggedEmail.
                        appController.appUserState.twitterEmail    = "unknown";
                        if (null != result && null != result.data) {
                            appController.logMessage( 7, tag,
                                    " --- Twitter_Login_Callback / reqEmail / success: data = "+ result.data  );
                            appController.logMessage( 7, tag,
                                    " --- Twitter_Login_Callback / reqEmail / success: resp = "+result.response);

                            // Replaces the default only when the result and its data are both
                            // non-null.
                            appController.appUserState.twitterEmail= result.data;
                        }
                        // loggedEmail is set on every run of this success callback, to the email
                        // or to the default.
                        appController.appUserState.loggedEmail   = appController.appUserState.twitterEmail;

                        // No "err_code" is added, so the caller sees a successful login.
                        setResult(Activity.RESULT_OK, resultIntent );
                        finish();
                    }

                    // Losing the email does not undo the login: loggedIn stays true and no
                    // "err_code" is added.
                    @Override
                    public void failure (TwitterException exc) {
                        appController.logMessage( 7, tag,
                                " --- Twitter_Login_Callback / reqEmail / failure: "+exc.getMessage() );

                        // loggedEmail is not touched here and keeps whatever value it held before.
                        appController.appUserState.twitterEmail    = "unKnown";

                        // The result is the same as on the email success path.
                        setResult(Activity.RESULT_OK, resultIntent );
                        finish();
                    }
                });
                //    END: case of Twitter authorization SUCCESS     ========================================
            }

            // Twitter authorization failed. "err_code" 201 is returned and the screen closes.
            @Override
            public void failure(TwitterException exception) {
                appController.logMessage( 5, tag,
                        " --- Twitter_Login_Callback / failure: "+exception.getMessage() );

                // err_code = 201

                resultIntent.putExtra(       "err_code", 201 );
                // Only the global flag is cleared; isLoggedTwitter keeps its value.
                appController.appUserState.loggedIn =    false;

                // RESULT_OK is used here as well; "err_code" is the only sign of failure.
                setResult( Activity.RESULT_OK, resultIntent );
                finish();
            }
            // END: case of Twitter authorization FAILURE     ========================================
        });
        //--------------------------------------------------------------------------------------------
        // _END TWITTER LOGIN
        //--------------------------------------------------------------------------------------------










        //    RunTIME initializations:  ================================================================================
        // setup components: find building blocks for each button & status
        googleSignInButton      = (SignInButton)    findViewById(R.id.btn_Login_Gplus);

        // These lookups come after all the SDK wiring and before any listener or visibility code
        // that uses the views.
        googleImage             = (ImageView)       findViewById(R.id.img_login_goog);
        twitterImage            = (ImageView)       findViewById(R.id.img_login_twi);
        facebookImage           = (ImageView)       findViewById(R.id.img_login_fb);
        logoutImage             = (ImageView)       findViewById(R.id.img_login_out);


        // These wrapper buttons get their listeners below and are shown or hidden by the
        // login-state checks.
        facebookInButton        = (Button)          findViewById(R.id.btn_Login_wrap_Fbook_IN);
        twitterInButton         = (Button)          findViewById(R.id.btn_Login_wrap_Twitter_IN);
        googleInButton          = (Button)          findViewById(R.id.btn_Login_wrap_Gplus_IN);

        // Visible only in the logged-in layout for their provider.
        facebookOutButton       = (Button)          findViewById(R.id.btn_Login_wrap_Fbook_OUT);
        twitterOutButton        = (Button)          findViewById(R.id.btn_Login_wrap_Twitter_OUT);
        googleOutButton         = (Button)          findViewById(R.id.btn_Login_wrap_Gplus_OUT);

        // The text starts hidden. The logged-in branches below show it with a name or email.
        statusText              = (EditText)        findViewById(R.id.editText_logins);
        statusText.setVisibility( View.GONE        );
        // It cannot take focus or clicks, so the user cannot edit the text.
        statusText.setFocusable( false              );
        statusText.setClickable( false              );
        //    END: RunTIME initializations:  ============================================================================








        //    BUTTON Management: do onClick PROCESSING    ================================================================
        // _GOOGLE LOGIN


        googleInButton .setOnClickListener( new View.OnClickListener() {

            // Starts Google sign-in. A new API client is built each time, and the result comes
            // back to onActivityResult with code 610.
            @Override
            public void onClick(View view) {
                appController.logMessage( 7, tag,
                        " --- wrapper_btn_onClick_Gplus_LogIN");

                // Set before the sign-in intent starts, so the flag is already true while the
                // sign-in UI is showing.
                appController.appUserState.isLoggedStarted = true;

                // A client left from an earlier attempt is disconnected before a new one replaces
                // it in the shared field.
                if ( null != appController.googleApiClient ) {
                    appController.logMessage( 9, tag,
                            " --- actLogins::Gplus_wrap::onClick2(): NOT_NULL");
                    appController.googleApiClient.disconnect();
                }

                // Asks for the email and an id token issued for the app's web client id.
                GoogleSignInOptions gso =
                        new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
                                .requestEmail()
                                .requestIdToken( actLogins.this.getString(R.string.default_web_client_id) )
                                .build();


                // Stored on appController so the Google logout handler can reach it, including
                // from a later instance of this screen.
                appController.googleApiClient = new GoogleApiClient.Builder(actLogins.this)
                        .addApi( Auth.GOOGLE_SIGN_IN_API, gso )
                        .build();

                appController.logMessage( 9, tag,
                        " --- actLogins::Gplus_wrap::onClick2(): starting_Gplus_intent" );

                // The sign-in intent is built from the client just stored.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent( appController.googleApiClient );
                // Must match the 610 checked in onActivityResult, or the result would go to the
                // Facebook branch.
                startActivityForResult( signInIntent,  610 );
                // result arrives in onActivityResult()

                appController.logMessage( 9, tag,
                        " --- actLogins::Gplus_wrap::onClick2(): END" );
            }
        });


        // _FBOOK LOGIN
        // redirect this button's click event to the original one:

        facebookInButton.setOnClickListener( new View.OnClickListener() {

            // Starts Facebook login by clicking the hidden SDK button. The result returns through
            // onActivityResult to callbackManager.
            @Override
            public void onClick(View view) {
                appController.logMessage( 7, tag,
                        " --- wrapper_btn_onClick_Fbook_logIN");

                // Set before the SDK click, as in the Google handler.
                appController.appUserState.isLoggedStarted = true;

                // performClick runs the SDK button's own login flow with the "email" read
                // permission set on it.
                facebookLoginButton.performClick();
            }
        });


        // _TWITTER  LOGIN
        twitterInButton.setOnClickListener( new View.OnClickListener() {

            // Starts Twitter login by clicking the hidden SDK button. The result returns through
            // onActivityResult to twitterLoginButton.
            @Override
            public void onClick(View view) {
                appController.logMessage( 7, tag,
                    " --- wrapper_btn_onClick_Twi_LogIN");

                // Set before the SDK click, as in the other login handlers.
                appController.appUserState.isLoggedStarted = true;

                // The SDK button's Callback set earlier in onCreate receives the outcome.
                twitterLoginButton.performClick();
            }
        });


        //--------------------------------------------------------------------------------------------
        // _GOOGLE LOGOUT (signOut)
        //--------------------------------------------------------------------------------------------
        googleOutButton.setOnClickListener( new View.OnClickListener() {
            // Signs out of Google when a connected client exists, then resets the screen at once
            // without waiting for the sign-out result.
            @Override
            public void onClick(View view) {
                appController.logMessage( 7, tag,
                        " --- wrapper_btn_onClick_Gplus_LogOUT: myGoogApiClient = "+appController.googleApiClient);

                // With no client, or a client that is not connected, only the local state is
                // cleared.
                if ( null != appController  &&  null != appController.googleApiClient
                        && true == appController.googleApiClient.isConnected() ) {

                    // The result callback only logs; nothing else waits on it.
                    Auth.GoogleSignInApi.signOut( appController.googleApiClient)
                            .setResultCallback( new ResultCallback<Status>() {
                                @Override
                                public void onResult( Status status ) {
                                    appController.logMessage(7,
                                            tag, " --- wrapper_btn_onClick_Gplus: Callback onSignedOUT");
                                }});
                }

                // Cleared before showLoggedOutState, which also clears the rest of the stored
                // login.
                appController.appUserState.isLoggedGoogle = false;
                showLoggedOutState();
            }
        });


        //--------------------------------------------------------------------------------------------
        // _TWITTER LogOut
        //--------------------------------------------------------------------------------------------
        twitterOutButton.setOnClickListener( new View.OnClickListener() {
            // Clears the Twitter SDK's active session, then resets the local flag and the screen.
            @Override
            public void onClick(View view) {
                appController.logMessage( 7, tag,
                        " --- wrapper_btn_onClick_Twi_logOUT");

                // Removes the active session that the login success callback read.
                TwitterCore.getInstance().getSessionManager().clearActiveSession();

                appController.appUserState.isLoggedTwitter = false;
                showLoggedOutState();
            }
        });


        //--------------------------------------------------------------------------------------------
        // _FACEBOOK LogOut
        //--------------------------------------------------------------------------------------------
        facebookOutButton.setOnClickListener( new View.OnClickListener() {
            // Logs out of the Facebook SDK, then resets the local flag and the screen.
            @Override
            public void onClick(View view) {
                appController.logMessage( 7, tag,
                        " --- wrapper_btn_onClick_Fbook_logOUT" );

                // Logs the Facebook SDK session out.
                LoginManager.getInstance().logOut();

                appController.appUserState.isLoggedFbook = false;
                showLoggedOutState();
            }
        });



        //--------------------------------------------------------------------------------------------
        // GENERAL __Fbook LOGOUT chk
        //--------------------------------------------------------------------------------------------

        // IF NOT loggedGLOBAL && NOT loggedFB -> log out of Facebook
        if ( false == appController.appUserState.loggedIn )  {

            // When nothing is logged in and the Facebook flag is false, any Facebook SDK session
            // still present is logged out so it cannot stand for a login.
            if ( false == appController.appUserState.isLoggedFbook) {
                appController.logMessage( 7, tag,
                        " ****** GENERAL_FBOOK_CHECK: NOT logged in FB: do Logout");


                // Any exception from the SDK is logged and ignored, so start-up continues.
                try {
                    LoginManager.getInstance().logOut();
                }
                catch (Exception e) {
                    appController.logMessage( 5, tag,
                            " ****** GENERAL_FBOOK_CHECK: EXCEPTION: " +e.getMessage());
                    e.printStackTrace();
                }

                // This sets the flag again to the false it already held.
                appController.appUserState.isLoggedFbook = false;
                appController.logMessage( 7, tag,
                        " ****** GENERAL_FBOOK_CHECK: NOT logged in FB: END");
            }
        }


        //--------------------------------------------------------------------------------------------
        // CHECK for logged_in state of EACH login MECHANISM;   IF found -> show the matching logout button
        //--------------------------------------------------------------------------------------------

        if ( appController.appUserState.isLoggedTwitter )  {

            // The three checks run in order Twitter, Google, Facebook, and each sets every
            // button's visibility. If more than one flag is true, the last matching block wins;
            // with Twitter and Facebook both true, the Facebook layout is shown.
            appController.logMessage( 7, tag,
                " --- Twitter: IS logged / set listener for LogOut" );

            // Only the Twitter logout button is shown; all login buttons are hidden.
            twitterOutButton.setVisibility( View.VISIBLE );
            googleOutButton.setVisibility ( View.GONE    );
            facebookOutButton.setVisibility( View.GONE    );
            twitterInButton.setVisibility ( View.GONE    );
            googleInButton.setVisibility  ( View.GONE    );
            facebookInButton.setVisibility( View.GONE    );

            // The logout button's label is replaced with a fixed prompt.
            twitterOutButton.setText("PRESS TO LOGOUT");

            // Set USER_NAME on top of Button
            statusText.setVisibility   ( View.VISIBLE    );
            // With userName "ann" this shows "Logged in as: @ann"; with a null name it shows the
            // generic text.
            statusText.setText         ( appController.appUserState.userName == null
                ? "You are logged in"
                : "Logged in as: @" + appController.appUserState.userName
            );

            // Only the Twitter image is shown, and the logged-out image is hidden.
            googleImage.setVisibility (View.GONE);
            twitterImage.setVisibility(View.VISIBLE);
            facebookImage.setVisibility(View.GONE);
            logoutImage.setVisibility(View.GONE);
        }

        // Google layout: only the Google logout button and image are shown.
        if ( appController.appUserState.isLoggedGoogle )  {

            appController.logMessage( 7, tag,
                    " --- Google: IS logged / set listener for LogOut" );

            // Every logout and login button is set here, so this block overrides anything the
            // Twitter block set.
            twitterOutButton.setVisibility( View.GONE    );
            googleOutButton.setVisibility ( View.VISIBLE );
            facebookOutButton.setVisibility( View.GONE      );
            twitterInButton.setVisibility ( View.GONE    );
            googleInButton.setVisibility  ( View.GONE    );
            facebookInButton.setVisibility( View.GONE    );

            // The same fixed prompt as the other providers' logout buttons.
            googleOutButton.setText("PRESS TO LOGOUT");


            statusText.setVisibility(View.VISIBLE);
            // Unlike the other two branches, the Google branch shows loggedEmail rather than
            // userName.
            statusText.setText(appController.appUserState.loggedEmail == null
                    ? "You are logged in"
                    : "Logged in as: " + appController.appUserState.loggedEmail );

            // Only the Google image is shown, and the logged-out image is hidden.
            googleImage.setVisibility (View.VISIBLE);
            twitterImage.setVisibility(View.GONE);
            facebookImage.setVisibility(View.GONE);
            logoutImage.setVisibility(View.GONE);
        }

        // Facebook layout: only the Facebook logout button and image are shown.
        if ( appController.appUserState.isLoggedFbook )  {

            appController.logMessage( 7, tag,
                    " --- Fbook: IS logged / set listener for LogOut" );

            // As the last of the three blocks, this one decides the layout whenever isLoggedFbook
            // is true.
            twitterOutButton.setVisibility( View.GONE    );
            googleOutButton.setVisibility ( View.GONE    );
            facebookOutButton.setVisibility( View.VISIBLE   );
            twitterInButton.setVisibility( View.GONE    );
            googleInButton.setVisibility ( View.GONE    );
            facebookInButton.setVisibility( View.GONE   );

            // The same fixed prompt as the other providers' logout buttons.
            facebookOutButton.setText("PRESS TO LOGOUT");

            statusText.setVisibility(View.VISIBLE);
            // For Facebook, userName is the joined form, such as "Ann_Lee", and has no "@" prefix.
            statusText.setText(appController.appUserState.userName == null
                    ? "You are logged in"
                    : "Logged in as: "+ appController.appUserState.userName );

            // Only the Facebook image is shown, and the logged-out image is hidden.
            googleImage.setVisibility (View.GONE);
            twitterImage.setVisibility(View.GONE);
            facebookImage.setVisibility(View.VISIBLE);
            logoutImage.setVisibility(View.GONE);
        }

        // not logged in or not found in the DB -> show the logged-out state

        if ( ( false == appController.appUserState.loggedIn)
                ||  ( false == appController.appUserState.isFoundInDb ) )  {

            // This check runs last and overrides the three blocks above. When loggedIn is false or
            // isFoundInDb is false, the stored login is cleared and the logged-out layout is
            // shown, even if a provider flag is true.
            appController.logMessage( 7, tag,
                " --- $$$ --- NOT isLogged_DONE  OR  NOT isFoundInDB -> calling svsReset2LoggedOut() " );

            // showLoggedOutState also calls clearAppUserLogin, so this clears the stored login as
            // well as the widgets.
            showLoggedOutState();               // reset all vars
        }


        // From here the screen waits for a button click; logins complete in the callbacks wired
        // above.
        appController.logMessage( 7, tag,
            " --- END");
    }


    //--------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Logged before the base class call, as in the other lifecycle methods below.
        appController.logMessage( 7,
                this.toString(), " --- onDestroy");

        // After the base call, the orientation request is released.
        super.onDestroy();
        // Releases the portrait lock requested in onCreate and onStart.
        this.setRequestedOrientation  ( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

        // An instance destroyed while not already finishing is told to finish. A re-created
        // instance also finishes at once in onCreate.
        if ( ! this.isFinishing() )
            this.finish();
    }


    @Override
    public void onPause() {
        // The portrait lock is released while the screen is paused.
        appController.logMessage( 7,
                this.toString(), " --- onPause");

        super.onPause();
        // onResume requests portrait again.
        this.setRequestedOrientation   ( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
        }


    @Override
    public void onRestart() {
        // Portrait is requested again when the activity restarts from the stopped state.
        appController.logMessage( 7,
                this.toString(), " --- onRestart");

        super.onRestart();
        this.setRequestedOrientation  ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }


    @Override
    public void onResume() {
        // Portrait is requested again each time the screen returns to the foreground.
        appController.logMessage( 7,
                this.toString(), " --- onResume");

        super.onResume();
        this.setRequestedOrientation  ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }


    @Override
    public void onStart() {
        // Portrait is requested on every start, in step with onStop releasing it.
        appController.logMessage( 7,
                this.toString(), " --- onStart");

        super.onStart();
        this.setRequestedOrientation  ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }


    @Override
    public void onStop() {
        // The portrait lock is released when the screen stops.
        appController.logMessage( 7,
                this.toString(), " --- onStop");

        super.onStop();
        this.setRequestedOrientation  ( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
    }

}
