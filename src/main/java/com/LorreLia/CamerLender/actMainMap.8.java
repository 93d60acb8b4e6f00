package com.LorreLia.CamerLender;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;

/**
 * Main map screen. It routes menu choices and activity results by request code, tracks location
 * updates, and holds the screen in portrait while it is active.
 */
public class actMainMap extends android.support.v7.app.c_2
        implements LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.e,
        com.google.android.gms.maps.e, com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
        com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {

    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();
    private com.google.maps.android.a.c_2<MarkerItem> clusterManager;

    void handleViewPublicResult(int par_reqCode, int par_ResCode, Intent par_Intent) {
        String TAG = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7,TAG," --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7,TAG," --- START: par_ResCode  = " + par_ResCode);
        AppGlobals.logMessage(7,TAG," --- ACT_RESULT_VIEW_PUBLIC: " + par_ResCode);
        // The server report must run before currentMedia is cleared, because the same object is
        // sent as a parameter. Only then does the stage move on to 250.
        runServerAction(appState.transitionState.stage, appState.dbUser.userId, deviceInfo.deviceId,
                deviceInfo.deviceAccount, appState.dbUser.userNumber, "viewPubMedia", appState.currentMedia,
                0, 0.0F, 0.0F, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
        // Cleared so a later public-media action cannot reuse the media just reported.
        appState.currentMedia = null;
        appState.setStage(TAG, 250);
        AppGlobals.logMessage(7,TAG," --- END_code");
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resCode, final Intent data) {
        String TAG = this.toString() + " onActivityResult() ";
        AppGlobals.logMessage(7, TAG, " --- START: req=" + reqCode + "  res=" + resCode);
        // Results are routed only by request code. Each code must match the one passed to
        // startActivityForResult: 700 for settings, 1050 for user data, 760 for network settings.
        // Codes 920 to 927 inclusive all go to the purchase flow. Guide results under 875 fall
        // through every branch and are only logged.
        if (reqCode == 1010 || reqCode == 1020 ||
                reqCode == 1030 || reqCode == 1040) {
            handleActivityResult(reqCode, resCode, data);
        } else if (reqCode == 900) {
            handlePurchaseResult(reqCode, resCode, data);
        } else if (reqCode >= 920 && reqCode <= 927) {
            onPurchaseActivityResult(reqCode, resCode, data);
        } else if (reqCode == 600) {
            onLoginActivityResult(reqCode, resCode, data);
        } else if (reqCode == 300) {
            handleNewRequestResult(reqCode, resCode, data);
        } else if (reqCode == 350) {
            handleShareMediaMapResult(reqCode, resCode, data);
        } else if (reqCode == 100 || reqCode == 200 ||
                reqCode == 2010) {
            onCaptureResult(reqCode, resCode, data);
        } else if (reqCode == 400) {
            onReviewResult(reqCode, resCode, data);
        } else if (reqCode == 450) { // View Public Media
            handleViewPublicResult(reqCode, resCode, data);
        } else if (reqCode == 1050) {
            handleActResult(reqCode, resCode, data);
        } else if (reqCode == 700) {
            AppGlobals.logMessage(7,TAG," --- ACT_RESULT_SETTINGS: par_ResCode  = " + resCode);
            AppGlobals.logMessage(9,TAG," --- ACT_RESULT_SETTINGS: shaNewTask   = " + AppGlobals.prefs.getBoolean("pref_checkBox_ShareNewTaskV",true));
            AppGlobals.logMessage(9,TAG," --- ACT_RESULT_SETTINGS: shaCaptMedia = " + AppGlobals.prefs.getBoolean("pref_checkBox_ShareCapturedV",true));
            AppGlobals.logMessage(9,TAG," --- ACT_RESULT_SETTINGS: shaAccMedia  = " + AppGlobals.prefs.getBoolean("pref_checkBox_ShareAcceptedV",true));
            // The task list is reloaded only when settings returned RESULT_OK. Cancelling keeps
            // the current list.
            if (resCode == RESULT_OK) {
                new com.LorreLia.CamerLender.RequestListLoader().execute();
            }
        } else if (reqCode == 750) {
            AppGlobals.logMessage(7, TAG, " --- ACT_RESULT_SETTINGS_ANDRO_GPS: par_ResCode  = " + resCode);
            // Re-checks after the GPS settings screen closes, whatever result code came back. The
            // user may have changed the setting without confirming.
            checkLocationSettings(true);
        } else if (reqCode == 760) {
            AppGlobals.logMessage(7, TAG, " --- ACT_RESULT_SETTINGS_ANDRO_NET: par_ResCode  = " + resCode);
            // This re-runs the same check after the Wi-Fi settings screen. Without a network, the
            // dialog appears again until a network is active or the user refuses.
            checkNetwork();
        }
        AppGlobals.logMessage(7,TAG," --- END");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String TAG = this.toString() + " onCreate()";

        AppGlobals.logMessage(7,TAG," --- START: savedInsta = " + (savedInstanceState == null ? "NULL" : "NotNull"));
        AppGlobals.logMessage(9,TAG," --- START: isTaskRoot: "   + this.isTaskRoot());
        AppGlobals.logMessage(9,TAG," --- START: Launcher:   "   + this.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        AppGlobals.logMessage(9,TAG," --- START: getAction:  "   + (this.getIntent().getAction() == null ? "NULL" : "NOT null"));
        AppGlobals.logMessage(9,TAG," --- START: MAIN:       "   + (Intent.ACTION_MAIN.equals(this.getIntent().getAction())));

        // A launcher tap that reaches a task already holding this activity would stack a second
        // copy on top. This copy finishes before any setup, so the instance already running stays
        // the only map.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            AppGlobals.logMessage(7,TAG," %%%%%%%%%%%%%%%%%% actMainMap::onCreate() = BAD_CALL -> RETURN %%%%%%%%%%%%%%%%%%");
            finish();
            return;
        }
        AppGlobals.logMessage(7,TAG," %%%%%%%%%%%%%%%%%% actMainMap::onCreate() = GOOD_CALL %%%%%%%%%%%%%%%%%%");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_actmainmap);

        // Portrait is locked in onCreate, onStart, onRestart and onResume and released to
        // unspecified in onPause, onStop and onDestroy. Keep the pairs together so the lock only
        // holds while this screen is active.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("CamerLender: Tasks / ALL");
        // Globals are set up with the application context and this activity before device state is
        // initialised and the terms check runs.
        appState.initGlobals(getApplicationContext(),this);
        deviceInfo.initDevice();
        // Filter index for the map content: 0 is Tasks/ALL, 2 Pending, 3 My tasks, 4 My media, 5
        // Public media. Index 1 is never set here.
        appState.selectedIndex = 0;
        checkTerms();
        AppGlobals.logMessage(7,TAG," --- END");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu par_menu) {
        String TAG = this.toString() + " onCreateOptMenu()";
        AppGlobals.logMessage(7,TAG," --- START");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, par_menu);
        AppGlobals.logMessage(7,TAG," --- END");
        return true;
    }

    @Override
    public void onDestroy() {
        AppGlobals.logMessage(3,this.toString(), " --- onDestroy");
        super.onDestroy();
        AppGlobals.logMessage(9,this.toString(), " --- onDestroy AAA");

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        AppGlobals.logMessage(9,this.toString(), " --- onDestroy BBB");

        disposePayment();
        AppGlobals.logMessage(9,this.toString(), " --- onDestroy CCC - killing");
    }

    @Override public void onLocationChanged(Location location) {
        String TAG = this.toString() + "onLocationChanged():";
        AppGlobals.logMessage(10,TAG," --- START: new.Loc = " + location.toString());

        // Updates are ignored until the device already has a location and GPS is marked ready.
        if (location == null) {
            AppGlobals.logMessage(5,TAG," --- START: new.Loc = NULL, return...");
        } else if (deviceInfo.location == null) {
            AppGlobals.logMessage(5,TAG," --- START: gpsCurrDevLocation = NULL, return...");
        } else if (deviceInfo.gpsReady == false) {
            AppGlobals.logMessage(5,TAG," --- START: devReady_GPS = false, return...");
        } else {
            // Exact double comparison: only identical coordinates skip the redraw. Any change,
            // however small, refreshes the last best location and the marker.
            if (deviceInfo.latitude == location.getLatitude() &&
                deviceInfo.longitude == location.getLongitude()) {
                AppGlobals.logMessage(9,TAG," --- START: new.Loc == curr.Loc = [ "
                        + location.getLongitude() + " / " + location.getLatitude() + "] --> RETURN !!!");
            } else {
                AppGlobals.logMessage(9,TAG," --- START: new.Loc != curr.Loc = [ "
                        + location.getLongitude() + " / " + location.getLatitude() + "] --> now calling svsLocation_getLastBestLocation()");
                updateLastBestLocation();
                drawCurrentLocationMarker();
            }
            AppGlobals.logMessage(10,TAG," --- END");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String TAG = this.toString() + " onOptionsItemSelected(): ";
        AppGlobals.logMessage(7,TAG," --- START");
        switch (item.getItemId()) {
            case R.id.menu_settings: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: APP SETTINGS");
                Intent settingsActivity = new Intent(appState.packageName + ".actOptions");
                settingsActivity.putExtra("mode", 700);
                startActivityForResult(settingsActivity, 700);
                break;
            }
            case R.id.menu_refresh: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: REFRESH");
                refreshMapAndDraw();
                break;
            }
            case R.id.menu_MapRequAll: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Tasks / ALL");
                appState.selectedIndex = 0;
                setTitle("CamerLender: Tasks / ALL");
                startConsumption(appState.pendingEvent);
                break;
            }
            case R.id.menu_MapRequTakeable: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Tasks / Pending");
                appState.selectedIndex = 2;
                setTitle("CamerLender: Tasks / Pending");
                startConsumption(appState.pendingEvent);
                break;
            }
            case R.id.menu_MapRequMy: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Tasks / MY");
                // The "My" lists need both an account and an active login. Otherwise only the
                // prompt is shown, and the filter index and title stay as they were.
                if (appState.appUserState.hasAccount && appState.appUserState.loggedIn) {
                    appState.selectedIndex = 3;
                    setTitle("CamerLender: Tasks / My");
                    startConsumption(appState.pendingEvent);
                } else {
                    showLoginPrompt("Not logged in", "Please login to see YOUR Tasks", false);
                }
                break;
            }
            case R.id.menu_MapProdMy: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Media / MY");
                if (appState.appUserState.hasAccount && appState.appUserState.loggedIn) {
                    appState.selectedIndex = 4;
                    setTitle("CamerLender: Media / My");
                    startConsumption(appState.pendingEvent);
                } else {
                    showLoginPrompt("Not logged in", "Please login to see YOUR Media", false);
                }
                break;
            }
            case R.id.menu_MapProdAllPub: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Media / Public");
                appState.selectedIndex = 5;
                setTitle("CamerLender: Media / Public");
                startConsumption(appState.pendingEvent);
                break;
            }
            case R.id.menu_ListMyActivities: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: MY Activities");
                if (appState.appUserState.hasAccount && appState.appUserState.loggedIn) {
                    new MyActivitiesTask().execute();
                } else {
                    showLoginPrompt("List Actions ?", "Please login to list YOUR actions", false);
                }
                break;
            }
            case R.id.menu_Logins: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: User Logins");
                startLoginActivity();
                break;
            }
            case R.id.menu_UserData: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: User Data");
                if (appState.appUserState.hasAccount && appState.appUserState.loggedIn) {
                    Intent userData = new Intent(appState.packageName + ".actUserData");
                    userData.putExtra("mode", 1050);
                    startActivityForResult(userData, 1050);
                } else {
                    showLoginPrompt("Not logged in", "Please login to access your UserData menu", false);
                }
                break;
            }
            case R.id.menu_CreateNewTask: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: CreateNewTask");
                Intent actGuide = new Intent(appState.packageName + ".actGuide");
                actGuide.putExtra("mode", 875);
                // Page index handed to the guide. 8 opens it on the create-task page and 1 on its
                // start, both under request code 875.
                final int ITEM_CREATE_NEW_TASK = 8;
                actGuide.putExtra("page", ITEM_CREATE_NEW_TASK);
                startActivityForResult(actGuide, 875);
                break;
            }
            case R.id.menu_Guide: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: Guide");
                Intent actGuide = new Intent(appState.packageName + ".actGuide");
                actGuide.putExtra("mode", 875);
                final int ITEM_GUIDE = 1;
                actGuide.putExtra("page", ITEM_GUIDE);

                startActivityForResult(actGuide, 875);
                break;
            }
        }
        AppGlobals.logMessage(7,TAG," --- after_SWITCH: END");

        // Items handled above still go to the superclass, and its return value is what gets
        // reported.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppGlobals.logMessage(3,this.toString(), " --- onPause");
        super.onPause();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override public void onProviderDisabled(String provider) {}

    @Override public void onProviderEnabled(String provider) {}

    @Override
    public void onRequestPermissionsResult(int par_reqCode, String[] par_permits, int[] par_grant) {
        String TAG = this.toString() + " onReqPermissionsResult(MAIN): ";
        System.out.print(TAG + " --- START: reqCode  = " + par_reqCode);
        System.out.print(TAG + " --- START: reqCode  = " + par_reqCode);
        System.out.print(TAG + " --- START: perm.len = " + par_permits.length);
        System.out.print(TAG + " --- START: gran.len = " + par_grant.length);
        System.out.print(TAG + " --- GRANTED ? Phone: " + (android.support.v4.content.b_2.b(AppGlobals.appContext,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Accou: " + (android.support.v4.content.b_2.b(AppGlobals.appContext,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Netwo: " + (android.support.v4.content.b_2.b(AppGlobals.appContext,
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Locat: " + (android.support.v4.content.b_2.b(AppGlobals.appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? SdCar: " + (android.support.v4.content.b_2.b(AppGlobals.appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Camer: " + (android.support.v4.content.b_2.b(AppGlobals.appContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
        // The full check runs again whatever the grant array holds. The prints above only log the
        // current state of each permission.
        checkAllPermissions();
        AppGlobals.logMessage(7,TAG," --- END");
    }

    @Override
    public void onRestart() {
        AppGlobals.logMessage(3,this.toString(), " --- onRestart");
        super.onRestart();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String TAG = this.toString() + " onRestoreInstState: ";
        AppGlobals.logMessage(3,TAG," --- START");
        super.onRestoreInstanceState(savedInstanceState);
        // The db user is read back from preferences, matching the save in onSaveInstanceState, so
        // the user survives the activity being recreated.
        appState.restoreDbUserFromPrefs();
        AppGlobals.logMessage(3,TAG," --- END");
    }

    @Override
    public void onResume() {
        AppGlobals.logMessage(3,this.toString(), " --- onResume");
        super.onResume();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Singleton references are fetched again if they were lost.
        if (appState == null)  appState = AppGlobals.getInstance();
        if (deviceInfo == null)  deviceInfo = DeviceState.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        String TAG = this.toString() + " onSaveInstState: ";
        AppGlobals.logMessage(3,TAG," --- START");
        super.onSaveInstanceState(savedInstanceState);
        // Persisted to preferences rather than the Bundle, so the user data is also there for
        // restoreDbUserFromPrefs.
        appState.saveDbUserToPrefs();
        AppGlobals.logMessage(3,TAG," --- END");
    }

    @Override
    public void onStart() {
        AppGlobals.logMessage(3,this.toString(), " --- onStart");
        String TAG = this.toString();
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onStop() {
        AppGlobals.logMessage(3,this.toString(), " --- onStop");
        super.onStop();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    void checkNetwork() {
        String TAG = this.toString() + " myCheckEnabled_Net_getNetInfo_onCreate2(): ";
        AppGlobals.logMessage(7,TAG," --- START");
        AppGlobals.logMessage(9,TAG," --- myConMgr = " + AppGlobals.connectivityManager.toString());
        // A null result means no active network, and this decides which branch runs below.
        deviceInfo.networkInfo = AppGlobals.connectivityManager.getActiveNetworkInfo();
        AppGlobals.logMessage(3,TAG," --- svsDev.netInfo = " + deviceInfo.networkInfo);
        if (deviceInfo.networkInfo != null) {
            AppGlobals.logMessage(9,TAG," --- Net: HAVE permission: call FUN");
            deviceInfo.fillNetworkData();
            // The map is initialised only once the device is ready. Both this check and
            // checkStorage try it, so whichever completes readiness triggers it. The string passed
            // says which caller did.
            if (deviceInfo.isReady()) {
                initMapState("main.myCheckLocaEnabled_GetLastBest(3)net");
            }
        } else {
            // No active network: offer to open the Wi-Fi settings
            AppGlobals.logMessage(3,TAG," --- Net: NOT enabled - popUp");
            new AlertDialog.Builder(this)
                    .setMessage("This App needs network connectivity. Would you please allow it in Android Settings ?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9,TAG," --- Net_SETTINGS agreed -> launching Settings");
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            intent.putExtra("mode", 760);
                            // The result comes back under code 760, which calls checkNetwork
                            // again.
                            startActivityForResult(intent,760);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9,TAG," --- Net_SETTINGS refused !");
                            // Refusing closes the activity only while the stage is at most 110.
                            // Later stages stay open without a network.
                            if (appState.transitionState.stage <= 110) {
                                closeActivity();
                            }
                        }})
                    .show();
        }
        AppGlobals.logMessage(7,TAG," --- END");
    }

    // --------------------------- CUSTOM METHODS - --------------------------------------------------------------------
    void checkStorage() {
        String TAG = this.toString() + " myCheckEnabled_Storage_Mkdir_onCreate2(): ";
        AppGlobals.logMessage(7,TAG," --- START");
        // Creating the media directory may be the last step that makes the device ready. The map
        // is initialised right after in that case.
        deviceInfo.createMediaStorageDir();
        if (deviceInfo.isReady()) {
            initMapState("main.myCheckLocaEnabled_GetLastBest(4)");
        }
        AppGlobals.logMessage(7,TAG," --- END");
    }

// InnerClass:

    public class MarkerItem implements com.google.maps.android.a.b_2 {
        private final LatLng position;
        private final String title;
        private final String snippet;

        public MarkerItem(double lat, double lng, String titl, String snip) {
            position = new LatLng(lat, lng);
            title = titl;
            snippet = snip;
        }

        @Override
        public LatLng a() {
            return position;
        }

        @Override
        public String b() {
            return title;
        }

        @Override
        public String c() {
            return snippet;
        }
    }
}
