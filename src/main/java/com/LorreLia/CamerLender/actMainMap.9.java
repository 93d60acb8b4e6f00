package com.LorreLia.CamerLender;

import static com.LorreLia.CamerLender.AppGlobals.getStringIfHas;
import static com.LorreLia.CamerLender.AppGlobals.logMessage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class actMainMap extends AppCompatActivity implements
        LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2, com.google.android.gms.maps.c_2.c_3,
        com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>, com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {

    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();


    private com.google.maps.android.a.c_2<MarkerItem> clusterManager;

  /**
   * The fields are final, so an item's position, title and snippet never change after it is
   * created. a(), b() and c() return them to the cluster manager.
   */
  public class MarkerItem implements com.google.maps.android.a.b_2
  {
      private final LatLng position;
      private final String title;
      private final String snippet;
      public MarkerItem(double lat, double lng, String tit, String sni)
      { position = new LatLng(lat, lng);    title = tit;    snippet = sni;  }
      @Override    public LatLng a() { return position;    }
      @Override    public String b() {  return title;  }
      @Override    public String c() {  return snippet;  }
  }

// ACTIVITY RESULT ----------------------------------------------------------------
   void handleActResult(int par_reqCode, int par_ResCode, Intent data)
    {
        String mix0 = this.toString() + " onActResult_: ";      logMessage(7, mix0, " --- START: par_reqCode  = " + String.valueOf(par_reqCode));    logMessage(7, mix0, " --- START: par_ResCode  = " + String.valueOf(par_ResCode));

        // Only the result code is checked, so any RESULT_OK updates the user and logs the action,
        // whatever the request code.
        if (par_ResCode == RESULT_OK)
        {
                // 250 is passed as the LastCode, together with the current longitude and latitude.
                // The five trailing string fields are sent empty.
                putUserUpdate(
                        this.appState.dbUser.id,
                        this.appState.dbUser.state,

                        false,
                        this.appState.dbUser.balance,

                        250,                        // LastCode
                        this.deviceInfo.location.getLongitude(),
                        this.deviceInfo.location.getLatitude(),

                        false,

                        "",
                        "",
                        "",
                        "",
                        "" );

                postLogAction(this.appState.transitionState.code, this.appState.dbUser.id, this.deviceInfo.carrierText,
                        this.deviceInfo.androidId,
                        this.appState.dbUser.balance, "saveUserData", this.appState.pendingRequest, 0, 0.0F, 0.0F, 0,
                        this.deviceInfo.lastLongitude, this.deviceInfo.lastLatitude,
                        this.appState.dbUser.payAddrPPal,   //  "u_pay_addr_PPal"
                        this.appState.dbUser.payAddrBtc,    //  "u_pay_addr_BTC"
                        this.appState.dbUser.payAddrLtc,    //  "u_pay_addr_LTC"
                        this.appState.dbUser.payAddrEth);   //  "u_pay_addr_ETH"
        }

        logMessage(7, mix0, " --- END_code");
    }


// CAMERA PERMISSION ------------------------------------------------------------------------------------------
    void checkCameraPermission()
    {       String mix2 = this.toString() + " myCheckEnabled_CAMERA_onCreate2(): ";         logMessage(7, mix2, " --- START");

            // The camera flag is set here, and the map is initialised only when every other
            // readiness flag is set as well.
            this.deviceInfo.cameraReady = true;
            if (this.deviceInfo.isReady())      //  CHECKING if all permissions are granted
                initMapState("main.myCheckLocaEnabled_Camera(5)");

        logMessage(7, mix2, " --- END");
    }

// CHECK PERMISSIONS LOOP: NET, GPS, STORAGE, CAMERA -----------------------------------------------------------------------------------
void checkAllPermissions()
{
    String mix1 = this.toString() + " myCheckPerm_NetGpsStorageCamera_Loop(MAIN): ";
        logMessage(7, mix1, " --- START");
        logMessage(9, mix1, " --- SDK_INT = " + String.valueOf(Build.VERSION.SDK_INT));
        logMessage(9, mix1, " --- ver_M   = " + String.valueOf(Build.VERSION_CODES.M));

        List<String> permissionList = new ArrayList<>();

    // Below API 23 (M) permissions are granted at install, so every check takes the granted branch
    // and runs its own check function.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.b_2.b(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, mix1, " --- GPS: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            this.appState.changeState(mix1, 100);
    }
    else
    {       logMessage(9, mix1, " --- GPS: HAVE permission: call myCheckEnabled_Gps_getLocation_onCreate2");
            checkLocationSettings(true);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.b_2.b(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, mix1, " --- NETWORK: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
            this.appState.changeState(mix1, 100);
    }
    else {       logMessage(9, mix1, " --- NETWORK: HAVE permission: call FUN");   checkNetwork();    }


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.b_2.b(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, mix1, " --- STORAGE: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            this.appState.changeState(mix1, 100);
    }
    else {       logMessage(9, mix1, " --- STORAGE: HAVE permission: call FUN");   checkStorage();    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.b_2.b(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, mix1, " --- CAMERA: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.CAMERA);
            this.appState.changeState(mix1, 100);
    }
    else {       logMessage(9, mix1, " --- CAMERA: HAVE permission: call FUN");   checkCameraPermission();    }

    // The map is initialised here only when nothing is missing and deviceInfo reports ready.
    if (permissionList.isEmpty()) { logMessage(9, mix1, " --- have ALL permissions, NOTHING to request");

                if (this.deviceInfo.isReady())      //  CHECKING if all permissions are granted
                    {    this.appState.changeState(mix1, 110);
                        initMapState("main.myCheckPerm_NetGpsStorageCamera_Loop(1)"); }
                } else { logMessage(9, mix1, " --- NEED permissions: len = " + String.valueOf(permissionList.size()));

                    // All missing permissions go in one request with request code 0.
                    ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 0); }

                logMessage(7, mix1, " --- END");
}


// CLOSE ACTIVITY -----------------------------------------------------------------------------------
void closeActivity()
{
        // finishAndRemoveTask exists only from API 21 (LOLLIPOP), so older versions just call
        // finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.finishAndRemoveTask();
        else this.finish();
}



// camera became idle: reload requests when the visible map left the loaded area, else just re-cluster
@Override
public void t()
{       String mix2 = this.toString() + " onCameraIdle(): ";       logMessage(7, mix2, " --- START");

        // The current visible bounds must be refreshed before they are compared with the loaded
        // bounds below.
        this.appState.fillCurrentMapCoords();
        logMessage(7, mix2, " --- filled MAP coords: " + this.appState.currentLatLng.toString());
        logMessage(9, mix2, " --- tmp_zoom = " + this.appState.googleMap.a().b );



        // Reload when nothing has been loaded yet (all four loaded bounds are still 0), or when
        // any visible edge lies outside the loaded bounds. When mapLonL3 > mapLonR3, the loaded
        // longitude span crosses ±180. A visible left or right edge then counts as inside only if
        // it is east of mapLonL3 and positive, or west of mapLonR3 and negative.
        if (this.appState.mapLatT3 == 0d && this.appState.mapLatB3 == 0d && this.appState.mapLonR3 == 0d && this.appState.mapLonL3 == 0d ||
                this.appState.mapLatT > this.appState.mapLatT3 ||
                this.appState.mapLatB < this.appState.mapLatB3 ||
                this.appState.mapLonR > this.appState.mapLonR3 ||
                this.appState.mapLonL < this.appState.mapLonL3
                || !(  (  (this.appState.mapLonL3 < this.appState.mapLonR3) && (this.appState.mapLonL3 < this.appState.mapLonL) && (this.appState.mapLonL < this.appState.mapLonR3)  )
                    || (  (this.appState.mapLonL3 > this.appState.mapLonR3) && (this.appState.mapLonL3 < this.appState.mapLonL) && (this.appState.mapLonL > 0)  )
                    || (  (this.appState.mapLonL3 > this.appState.mapLonR3) && (0d > this.appState.mapLonL) && (this.appState.mapLonL < this.appState.mapLonR3)  )  )
                || !(  (  (this.appState.mapLonL3 < this.appState.mapLonR3) && (this.appState.mapLonL3 < this.appState.mapLonR) && (this.appState.mapLonR < this.appState.mapLonR3)  )
                    || (  (this.appState.mapLonL3 > this.appState.mapLonR3) && (this.appState.mapLonL3 < this.appState.mapLonR) && (this.appState.mapLonR > 0)  )
                    || (  (this.appState.mapLonL3 > this.appState.mapLonR3) && (0d > this.appState.mapLonR) && (this.appState.mapLonR < this.appState.mapLonR3)  )  )
                ) {

            logMessage(9, mix2, " --- Condition_MATCHED__GetDB: calling myMapRefresh_getDbRequList_Draw()");
            refreshMapAndDraw();
        }
        else {
                logMessage(9, mix2, " --- Condition_NOT_matched__GetDB: just draw clusters");
                // Here the visible area is still inside the loaded area, so there is no reload.
                // State 250 is also what drawCurrentLocationMarker requires before drawing.
                this.appState.changeState(mix2, 250);
                this.clusterManager.e();
        }



   logMessage(7, mix2, " --- END");
}

    void refreshMapAndDraw()
    {       String mix3 = this.toString() + " myMapRefresh_getDbRequList_Draw()";
            logMessage(7, mix3, " --- START");

        logMessage(7, mix3, " --- calling getDbUser_byId");
        // The user refresh runs on its own thread, so it may finish after the request loading
        // below has started.
        updateUserFromDb();


        this.appState.fillCurrentMapCoords();

        float tmp_zoom = this.appState.googleMap.a().b;
        logMessage(9, mix3, " --- curr_zoom = " + String.valueOf(tmp_zoom));

        // Below minDbZoom the server is not asked. The cached requests are redrawn and the user is
        // told to zoom in.
        if (tmp_zoom >= this.appState.mapConfig.minDbZoom)
        {
            logMessage(9, mix3, " --- curr_zoom >= " + String.valueOf(this.appState.mapConfig.minDbZoom) + ":  getDBrequ");

            // extend the loaded area around the map centre
            this.appState.mapLatT3 = this.appState.currentLatLng.a + 2d * (this.appState.mapLatT - this.appState.mapLatB);
            this.appState.mapLatB3 = this.appState.currentLatLng.a - 2d * (this.appState.mapLatT - this.appState.mapLatB);

            this.appState.mapLonR3 = this.appState.currentLatLng.b + 2d * (this.appState.mapLonR - this.appState.mapLonL);
            this.appState.mapLonL3 = this.appState.currentLatLng.b - 2d * (this.appState.mapLonR - this.appState.mapLonL);

            // Longitude wraps by 360 rather than clamping. Example: centre 179 with a span of 2
            // gives mapLonR3 183, stored as -177, and mapLonL3 175. That leaves mapLonL3 >
            // mapLonR3, which marks a span crossing ±180.
            if (this.appState.mapLonR3 > 180d) { this.appState.mapLonR3 = this.appState.mapLonR3 - 180d + -180d; }
            if (this.appState.mapLonL3 < -180d) { this.appState.mapLonL3 = this.appState.mapLonL3 + 180d + 180d; }
            // Latitude does not wrap, so the loaded bounds are clamped at the poles.
            if (this.appState.mapLatT3 > 90d) this.appState.mapLatT3 = 90d;
            if (this.appState.mapLatB3 < -90d) this.appState.mapLatB3 = -90;

            logMessage(9, mix3, " --- calculating MAP: mapLatT = " + String.valueOf(this.appState.mapLatT) + " mapLatT3 = " + String.valueOf(this.appState.mapLatT3));
            logMessage(9, mix3, " --- calculating MAP: mapLatB = " + String.valueOf(this.appState.mapLatB) + " mapLatB3 = " + String.valueOf(this.appState.mapLatB3));
            logMessage(9, mix3, " --- calculating MAP: mapLonR = " + String.valueOf(this.appState.mapLonR) + " mapLonR3 = " + String.valueOf(this.appState.mapLonR3));
            logMessage(9, mix3, " --- calculating MAP: mapLonL = " + String.valueOf(this.appState.mapLonL) + " mapLonL3 = " + String.valueOf(this.appState.mapLonL3));

            logMessage(7, mix3, " --- calling getDbRequ_AsyncTask_Draw");
            // The extended bounds are stored before the loader starts. The reload check in t()
            // compares against these stored bounds.
            new RequestListLoader().execute();
        }
        else
        {
            logMessage(9, mix3, " --- curr_zoom <  " + String.valueOf(this.appState.mapConfig.minDbZoom) + ":  skip getDBrequ");

            drawRequestMarkers(this.appState.cachedRequests);


            Toast.makeText(getApplicationContext(), "ZOOM IN CLOSER to update Task list", Toast.LENGTH_SHORT).show();
        }

        logMessage(7, mix3, " --- END");
    }



    class FileDownloadTask extends AsyncTask {
        private ProgressDialog dialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }
    }




    //  MY_LOCATION -----------------------------------------------------------------------------------
    void drawCurrentLocationMarker() {
        String mix2 = this.toString() + " myMap_DrawMarker_CurrentLocation(): ";     logMessage(7, mix2, " --- START");

        // The location marker is drawn only in state 250 and only once the cluster manager exists.
        // Otherwise the call does nothing.
        if (this.clusterManager == null || this.appState.transitionState.code != 250) {
            logMessage(7, mix2, " --- myMapCluster_Manager = NULL || appState != 250  --> return !!!");
        } else {

            // The previous marker is removed first, so at most one location marker is on the map.
            if (this.appState.markerOther != null) {
                logMessage(7, mix2, " --- removing OLD location marker...");
                this.appState.markerOther.a();
            }

            this.appState.markerOther = this.appState.googleMap.a(
                    new MarkerOptions().a(new LatLng(this.deviceInfo.latLng.a, this.deviceInfo.latLng.b))
                            .a("You are HERE").b("Your current location\nfrom GPS or Network")
                            .a(com.google.android.gms.maps.model.b_2.a(R.drawable.icon_gps_marker_064))
            );
            logMessage(7, mix2, " --- END");
        }
    }




    //SWITCH ACTIVITIES --------------------------------------actLogins.class --------------------
    void startLoginActivity()
    {
        final Intent i_SLA;

        {i_SLA = new Intent(this.appState.packageName + ".actLogins");
         i_SLA.putExtra("mode", 600);
        }

        // Request code 600 matches the "mode" extra sent to the login screen.
        startActivityForResult(i_SLA, 600);
    }



    //SHOW MESSAGE ----------------------------------------------------------------------------------------
    void showPromoDialog()
    {
        new android.app.AlertDialog.Builder(this)
                .setTitle("New CamerLender account created for you!")
                .setMessage("Within the ongoing PROMO period you have been AWARDED with " +
                        this.appState.dbUser.balance +
                        " virtual Tokens BONUS which you may spend posting new photo/video requests!")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    String getPaymentMessage()
    {
            String result_msg = "";

        // No message is built when the debtor address is null, the text "null", or empty.
        if (this.appState.dbUser.debtorPayAddr == null || this.appState.dbUser.debtorPayAddr.equals("null") || this.appState.dbUser.debtorPayAddr.equals("")) {}
        else result_msg = " You have to pay " + this.appState.dbUser.debtorPayAmount + " " +
                    this.appState.dbUser.debtorPayUnits.replace("pUSD", "USD").replace("pEUR", "EUR")
                    + " to the Worker address " + this.appState.dbUser.debtorPayAddr;


        return result_msg;
    }



  //USER AND DEBTOR DATA --------------------------------------------------------------------------------------
   void updateUserFromDb()
   {    String mix0 = this.toString() + " myDbUser_GetById_Thread_Progress(): ";       logMessage(7, mix0, " --- START");

        // Returns before any network call when there is no id, the id is the "NO_DB_USER_AUTH"
        // placeholder, login is not done, the user was not found in the database, or the user is
        // banned.
        if (this.appState.dbUser.id == null || this.appState.dbUser.id.equals("NO_DB_USER_AUTH") || !this.appState.appUserState.isLoggedDone || !this.appState.appUserState.isFoundInDb || this.appState.dbUser.state.equals("banned"))
                            { logMessage(5, mix0, " --- dbUserId = null / NoAuth / notLogged / banned !!!  ---  RETURN"); return; }

        this.appState.changeState(mix0, 210);

        // A balance of -1 marks a user never loaded before. Only then is the progress dialog kept
        // visible, and the funding notification is skipped, so the -1 baseline is never reported
        // as a gain.
        final boolean wasNeverLogged    = ( this.appState.dbUser.balance == -1 );
        final int     balance_was       = this.appState.dbUser.balance;
        final ProgressDialog pd = createProgressDialog(10, 0, "Updating user data...");
                                if (wasNeverLogged)  logMessage(9, mix0, " --- pd.start");
                                  else pd.hide();


        // This runs on a separate thread, so the dbUser fields are written off the UI thread while
        // other code may be reading them.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try
                {
                    logMessage(7, mix0, " --- calling API: USER / GET");
                    final String res1 = actMainMap.this.appState.callApi("USER/get/id", "https://api.appserver.example:9903/v01/user/"+actMainMap.this.appState.dbUser.id, "GET", "signa=YOUR_API_SIGNATURE");

                    // A response of two characters or fewer, such as "{}", is treated as no user,
                    // and dbUser stays unchanged.
                    if (res1 != null && res1.length() > 2)
                    {
                        logMessage(1, mix0, " --- USER / GET: res1 = " + res1);
                        final JSONObject jsonUserObj = new JSONObject(res1);

                        actMainMap.this.appState.dbUser.id = getStringIfHas(jsonUserObj, "_id");
                        // If u_has_vTok is not a number, parseInt throws and the generic catch
                        // handles it. The id assigned just above is then kept, but the remaining
                        // fields keep their old values.
                        actMainMap.this.appState.dbUser.balance = Integer.parseInt(getStringIfHas(jsonUserObj, "u_has_vTok"));
                        actMainMap.this.appState.dbUser.state = getStringIfHas(jsonUserObj, "u_state");
                        actMainMap.this.appState.dbUser.shared = getStringIfHas(jsonUserObj, "u_shared");

                        actMainMap.this.appState.dbUser.payAddrPPal = getStringIfHas(jsonUserObj, "u_pay_addr_PPal");
                        actMainMap.this.appState.dbUser.payAddrBtc = getStringIfHas(jsonUserObj, "u_pay_addr_BTC");
                        actMainMap.this.appState.dbUser.payAddrLtc = getStringIfHas(jsonUserObj, "u_pay_addr_LTC");
                        actMainMap.this.appState.dbUser.payAddrEth = getStringIfHas(jsonUserObj, "u_pay_addr_ETH");
                        actMainMap.this.appState.dbUser.nick = getStringIfHas(jsonUserObj, "u_nick");

                            actMainMap.this.appState.dbUser.debtorRequId = getStringIfHas(jsonUserObj, "u_debtor_requ_id");
                            actMainMap.this.appState.dbUser.debtorWorkerId = getStringIfHas(jsonUserObj, "u_debtor_worker_id");
                            actMainMap.this.appState.dbUser.debtorPayAmount = getStringIfHas(jsonUserObj, "u_debtor_pay_amount");


                            actMainMap.this.appState.dbUser.debtorPayUnits = getStringIfHas(jsonUserObj, "u_debtor_pay_units");
                            actMainMap.this.appState.dbUser.debtorPayAddr = getStringIfHas(jsonUserObj, "u_debtor_pay_addr");

                        logMessage(1, mix0, " --- user EXISTS: uid = " + actMainMap.this.appState.dbUser.id);
                        logMessage(1, mix0, " --- user EXISTS: poi = " + String.valueOf(actMainMap.this.appState.dbUser.balance));
                        logMessage(1, mix0, " --- user EXISTS: was = " + String.valueOf(balance_was));
                        logMessage(1, mix0, " --- user EXISTS: sha = " + actMainMap.this.appState.dbUser.shared);
                        logMessage(1, mix0, " --- user EXISTS: sta = " + actMainMap.this.appState.dbUser.state);

                        logMessage(1, mix0, " --- user EXISTS: PPal= " + actMainMap.this.appState.dbUser.payAddrPPal);
                        logMessage(1, mix0, " --- user EXISTS: BTC = " + actMainMap.this.appState.dbUser.payAddrBtc);
                        logMessage(1, mix0, " --- user EXISTS: LTC = " + actMainMap.this.appState.dbUser.payAddrLtc);
                        logMessage(1, mix0, " --- user EXISTS: ETH = " + actMainMap.this.appState.dbUser.payAddrEth);

                        logMessage(1, mix0, " --- user EXISTS: Nick= " + actMainMap.this.appState.dbUser.nick);



                        // A banned user is logged off locally, so the guard at the top of this
                        // method returns early on the next call.
                        if (actMainMap.this.appState.dbUser.state.equals("banned")) { actMainMap.this.appState.appUserState.isLoggedDone = false; actMainMap.this.appState.appUserState.isFoundInDb = false; logMessage(1, mix0, " --- user EXISTS: BANNED: loggedOFF !!! "); }

                    }


                    // balance     IS  GREATER     than was
                    if (!wasNeverLogged && actMainMap.this.appState.dbUser.balance > balance_was)
                    {
                        logMessage(7, mix0, " --- dbUserBalance UPDATED: was: " + String.valueOf(balance_was) + " now: " + String.valueOf(actMainMap.this.appState.dbUser.balance));
                        // Example: the balance was 100 and is now 150, so the notification says
                        // "50 virtual credits funded". Notification id 1 is reused, so a newer
                        // notice replaces the older one.
                        int balance_diff = actMainMap.this.appState.dbUser.balance - balance_was;
                        AppGlobals.notificationBuilder.b(balance_diff + " virtual credits funded");
                        AppGlobals.notificationManager.notify(1, AppGlobals.notificationBuilder.a());      // Issue the notification

                    }
                }
                catch (JSONException e) { logMessage(5, mix0, " --- EXCEPTION: not valid JSON: " + e.getMessage());  ; }
                catch (Exception e) { logMessage(5, mix0, " --- EXCEPTION: " + e.getMessage()); e.printStackTrace(); }

                // This runs after both catch blocks, so the dialog that was shown on first load is
                // dismissed even when parsing fails.
                if (wasNeverLogged)
                {
                    pd.dismiss();
                    logMessage(9, mix0, " --- pd.dismiss");
                }

            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();
        logMessage(7, mix0, " --- END");
    }



}
