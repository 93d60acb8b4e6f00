package com.LorreLia.CamerLender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;
import com.LorreLia.CamerLender.billing.BillingHelper;
import com.LorreLia.CamerLender.billing.BillingResult;
import com.LorreLia.CamerLender.billing.Event;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class actMainMap
        extends android.support.v7.app.c_2
        implements
        LocationListener,
        com.google.android.gms.maps.c_2.a_2,
        com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3,
        com.google.android.gms.maps.c_2.d_2,
        com.google.android.gms.maps.c_2.e,
        com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
        com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem>
    {

    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    private com.google.maps.android.a.c_2<MarkerItem> clusterManager;

    public class MarkerItem implements com.google.maps.android.a.b_2 {
        private final LatLng position;
        private final String title;
        private final String snippet;

        public MarkerItem(double lat, double lng, String title, String snippet) {
            position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
        }

        @Override
        public LatLng a() {
            return position;
        }

        @Override
        public String b() { return title; }

        @Override
        public String c() {
            return snippet;
        }
    }

    /** Checks that a location provider is enabled; otherwise asks the user to enable one in the settings. */
    void checkLocationSettings(boolean parCallbackLastBest) {
        final String myTag = this.toString() + " myCheckEnabled_Gps_getLocation_onCreate2(): ";
        AppGlobals.logMessage( 7, myTag, " --- START");

        AppGlobals.logMessage( 9, myTag, " --- myLocMgr = " +AppGlobals.locationManager.toString());
        Boolean isGpsProvEnab = AppGlobals.locationManager.
                isProviderEnabled( LocationManager.GPS_PROVIDER );
        Boolean isNetProvEnab = AppGlobals.locationManager.
                isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        AppGlobals.logMessage(3, myTag, " --- GPS: isEnabled ? "+ isGpsProvEnab);
        AppGlobals.logMessage(3, myTag, " --- NET: isEnabled ? "+ isNetProvEnab);

        if (!isGpsProvEnab && !isNetProvEnab ) {
            AppGlobals.logMessage(3, myTag, " --- GPS: NOT enabled - popUp");
            new AlertDialog.Builder(this)
                    .setMessage("This App needs Location Service (GPS). Would you please allow it in Android Settings ?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9, myTag, " --- GPS_SETTINGS agreed -> launching Settings");
                            int loipci = 750;
                            Intent i = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            i.putExtra("mode", loipci);
                            startActivityForResult(i, loipci);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9, myTag, " --- GPS_SETTINGS refused !! -> exit !!");
                            // only close when refused at start
                            if (appState.transitionState.sessionId<=110 ) {
                                closeActivity();
                            }
                        }
                    })
                    .show();
        }
        else {
            AppGlobals.logMessage(9, myTag, " --- LOCATION: HAVE permission: call FUN");
            updateLastBestLocation();

            if ( deviceInfo.isReady() && parCallbackLastBest) {
                initMapState("main.myCheckLocaEnabled_GetLastBest(3)gps");
            }

        }
        AppGlobals.logMessage( 7, myTag, " --- END");
    }

    /** Markers: only remember the clicked marker */
    @Override
    public boolean b(final com.google.android.gms.maps.model.c_2 marker) {
        String myTag = this.toString()+ " onMarkerClick(): ";
        AppGlobals.logMessage( 7, myTag, " --- START");

        appState.markerTarget = marker;

        AppGlobals.logMessage( 7, myTag, " --- END");
        return true;

    }


    void startPurchase( int par_idx) {
        AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                "--- START: idx=" + par_idx);

        if( ! appState.appConfig.gpsEnabled )  //Use_Google_Play = FALSE
        {
            AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                    "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }
        if(! appState.appConfig.offlineMode ) //isReady_Google_Play = FALSE
        {
            AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                    "****** isReady_Google_Play = FALSE: return !!! ******");
            return;
        }
        try {
            AppGlobals.logMessage(9, "myOplataNachatPokupku ############### ",
                    "--- flagEndAsync: Helher == NULL ? " +
                            ((appState.pendingLists.billingHelper == null) ? "aga" : "nea") ) ;
            if (appState.pendingLists.billingHelper != null
                    ) {
                appState.pendingLists.billingHelper.dispose();
                AppGlobals.logMessage( 9, "myOplataNachatPokupku ############### ",
                        "--- flagEndAsync: DONE" );
            }
        }
        catch (IllegalStateException excepState) {
            AppGlobals.logMessage(5, "myOplataNachatPokupku ############### ",
                    "flagEndAsync: EXCEPTION/state: " + excepState.getMessage());
            excepState.printStackTrace();

        }
        catch (Exception anyEx) {
            AppGlobals.logMessage( 5, "myOplataNachatPokupku ############### ",
                    "flagEndAsync: EXCEPTION/anyEx: " + anyEx.getMessage());
            anyEx.printStackTrace();
        }

    // purchase request codes are 920 + sku index
    int loipci = 920;
        // called asynchronously when the purchase flow finishes
    final BillingHelper.PurchaseListener wantedListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult par_resu, Event par_pokup) {
            AppGlobals.logMessage( 9, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                    " --- par_resu = " + par_resu.toString());
            AppGlobals.logMessage( 9, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                    " --- ListPechenki = NULL ? " +   ((appState.pendingLists.skuList == null) ? "da" : "net"));
            AppGlobals.logMessage(9, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                    " --- par_pokup    = NULL ? " +  ((par_pokup       == null) ? "da" : "net") );
            if(par_resu.isSuccess() && par_pokup != null )
            {
                AppGlobals.logMessage( 3, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                        "par_resu = OK:   " + par_resu.toString());
                // for managing virtual currency, I have to know which sku transaction was
                int local_idx = 0;
                for( int i = 0; i < appState.pendingLists.skuList.size(); i++) {
                    if (par_pokup.getSku().equals(appState.pendingLists.skuList.get(i)) ) {
                        local_idx = i;
                    }
                }
                AppGlobals.logMessage( 9, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                        " --- local_idx = " + local_idx);
                appState.dbUser.credits += appState.pendingLists.priceList.get(local_idx);
                appState.notificationBuilder.showMessage(
                        String.valueOf(appState.pendingLists.priceList.get(local_idx))
                                + " virtual credits purchased");

                putUserUpdate(appState.dbUser.userId
                        , appState.dbUser.userAndroidId
                        , false
                        , appState.dbUser.credits
                        , 250
                        , deviceInfo.location.getLongitude()
                        , deviceInfo.location.getLatitude()
                        , false, "", "", "", "", "") ;

                // log action
                postLogAction(
                        appState.transitionState.sessionId, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.credits,
                        "buyTokens",
                        appState.pendingRequest,
                        appState.pendingLists.priceList.get(local_idx),
                        0,0,0,
                        deviceInfo.latitude, deviceInfo.longitude
                        , "","","",""
                );
            }
            else {
                AppGlobals.logMessage(5, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                        " par_resu = FAIL: " + par_resu.toString());
                Toast.makeText(appState.appContext, "Transaction FAILED / error =  -140" + par_resu.toString() ,
                                Toast.LENGTH_SHORT).show();

                // log action
                postLogAction(
                        appState.transitionState.sessionId, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.credits,
                        "oplataTransFail",
                        appState.pendingRequest,
                        -140,
                        0,0,0,
                        deviceInfo.latitude, deviceInfo.longitude
                        , "","","",""
                );
            }

            startConsumption(par_pokup);
        }
    };

    // order id: userId/timestamp/sku
    SimpleDateFormat dfDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss_Z", Locale.getDefault());
    String strDateTime = dfDateTime.format( new Date());
    String strOderId = appState.dbUser.userId + "/" + strDateTime.replace("+", "p").replace("-", "m") + "/"
            + appState.pendingLists.skuList.get(par_idx);

        boolean intercGoogle = false;
            try {
                AppGlobals.logMessage( 3, "myOplataNachatPokupku ############### ",
                        "svsPomoshnik.ZapuskPokupki: NACHINAEM dlya: " + strOderId);
                appState.pendingLists.billingHelper.launchPurchaseFlow(
                        this,
                        appState.pendingLists.skuList.get(par_idx),
                        loipci + par_idx,
                        wantedListener,
                        strOderId
                );

            }
            catch (IllegalStateException excepState) {
                AppGlobals.logMessage(5, "myOplataNachatPokupku ############### ",
                        "svsPomoshnik.ZapuskPokupki: EXCEPTION/state: " + excepState.getMessage());
                excepState.printStackTrace();
                intercGoogle = true;
            }
            catch (BillingHelper.BillingException excepProgr) {
                AppGlobals.logMessage( 5, "myOplataNachatPokupku ############### ",
                        "svsPomoshnik.ZapuskPokupki: EXCEPTION/progr: " + excepProgr.getMessage());
                excepProgr.printStackTrace();
                intercGoogle = true;
            }
            catch (Exception anyEx) {
                AppGlobals.logMessage( 5, "myOplataNachatPokupku ############### ",
                        "svsPomoshnik.ZapuskPokupki: EXCEPTION/anyEx: " + anyEx.getMessage());
                anyEx.printStackTrace();
                intercGoogle = true;
            }

        if(intercGoogle) {
            Toast.makeText(appState.appContext, "Transaction FAILED / error =  -160" ,
                            Toast.LENGTH_SHORT).show();
            postLogAction(
                    appState.transitionState.sessionId, appState.dbUser.userId,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.credits,
                    "oplataTransFail",
                    appState.pendingRequest,
                    -160 - par_idx,
                    0,0,0,
            deviceInfo.latitude, deviceInfo.longitude
            , "","","",""
        );
        }

        AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                "--- END: ");
    }


    // result of the purchase flow started by startPurchase()
    void onPurchaseActivityResult
    (int  par_reqCode, int  par_ResCode, Intent  par_data) {
        String myTag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage( 7, myTag, " --- START: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage( 7, myTag," --- START: par_ResCode  = "+ par_ResCode);

        AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: par_ResCode  = "+ par_ResCode);

        if ( appState.pendingLists.billingHelper != null
                && !appState.pendingLists.billingHelper.handleActivityResult(par_reqCode, par_ResCode, par_data)) {
            AppGlobals.logMessage(7, myTag, " #########  ACT_RESULT_PURCH_GOOG: onActivityResult NOT handled by Pomoshnik Util");
            super.onActivityResult(par_reqCode, par_ResCode, par_data);
        } else {
            AppGlobals.logMessage(7, myTag, " #########  ACT_RESULT_PURCH_GOOG: onActivityResult WAS handled by Pomoshnik Util");
        }
        if (par_ResCode == RESULT_OK) {
            AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: OK");
        } else {
            AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: ERR");
            postLogAction(
                    appState.transitionState.sessionId, appState.dbUser.userId,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.credits,
                    "oplataTransFail",
                    appState.pendingRequest,
                    -170 - (par_reqCode - 920),
                    0,0,0,
                    deviceInfo.latitude, deviceInfo.longitude
                    , "","","",""
            );
        }
        AppGlobals.logMessage( 7, myTag, " --- END_code");
    }




    void photoSetDownloadLoop(int pMode){
        boolean reReentry = true;
        AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                " --- START: phSet_uploCounter = " + appState.transitionState.photoSetUploadCount);
        if( appState.selectedRequest.prodType.equals("PhotoSet")
                ) {
            // there are more pics to take
            appState.transitionState.photoSetUploadCount += 1;

            if (appState.transitionState.photoSetUploadCount
                    <=   Integer.parseInt( appState.selectedRequest.taskPhsetNumPh)
                    ) {
                AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                        " --- DownloadNext: phSet_downloCounter = " + appState.transitionState.photoSetUploadCount);
                String tASS = (pMode > 0 ? "Accept/Reject Media": "View Public Media");

                (new com.LorreLia.CamerLender.FileDownloadTask()).execute(new String[]{
                        appState.selectedRequest.prodType, tASS});
            } else reReentry = false;
        } else reReentry = false;

        if (!reReentry) {
            AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                    " --- DownloadEnd: DO LAST");
            appState.transitionState.downloadFinished = 1;
            Intent ii;
            int code;
            if ( (pMode > 0)  ) {
                AppGlobals.logMessage( 9, " myPhotoSet_DownloadLoop(): ",
                        " --- staring actReviewImg: code = Accept / Reject");

                code = 400;

                putRequState2(appState.selectedRequest, "delivered");

                postLogAction(
                        appState.transitionState.sessionId, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.credits,
                        "mediaDelivered2Requestor",
                        appState.selectedRequest, // request for which the image was searched
                        0,
                        0,0,0,
                        deviceInfo.latitude, deviceInfo.longitude
                                             , "","","",""
                );

                //change state
                appState.changeState( " myPhotoSet_DownloadLoop(): ", 522);

                ii = new Intent(appState.packageName + ".actViewMedia");
            } else {
                AppGlobals.logMessage( 9, " myPhotoSet_DownloadLoop(): ",
                        " --- staring actReviewImg: code = View Pub");

                //change state
                appState.changeState( " myPhotoSet_DownloadLoop(): ", 521) ;

                code = 450;
                ii = new Intent(appState.packageName + ".actViewMedia");
            }
            ii.putExtra( "mode", code );
            startActivityForResult(ii, code );
            deviceInfo.cleanMemory();

            appState.transitionState.downloadProgress =
                    appState.transitionState.photoSetSize *1;
        }

        AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                " --- END");
    }


    // case A - logged in
    // case B - cancelled, error or anything but being logged in
    void onLoginActivityResult
    (int  par_reqCode, int  par_ResCode, Intent  par_data) {
        String myTag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage( 7, myTag, " --- START: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage( 7, myTag," --- START: par_ResCode  = "+ par_ResCode);

        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: isLogged_STARTED = "+ appState.appUserState.loginStarted);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: isLogged_DONE    = "+ appState.appUserState.loginDone);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: isFound_inDB     = "+ appState.appUserState.foundInDb);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_type       = "+ appState.appUserState.loginType);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_id         = "+ appState.appUserState.loginId);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_Name       = "+ appState.appUserState.loginName);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_email      = "+ appState.appUserState.loginEmail);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_token      = "
                + (appState.appUserState.loginToken == null ? "null" : "<hidden>"));
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: dbUserId         = "+ appState.dbUser.userId);
        if (appState.appUserState.loginDone) {
            AppGlobals.logMessage( 7, myTag,
                    " --- ACT_RESULT_LOGINS_Activity: case.A: isLogged_DONE=T");
            if (appState.appUserState.foundInDb) {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.A.1: isLogged_DONE=T & isFound_inDB=T --> logged in / before = OK");
            }
            else {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.A.2: isLogged_DONE=T & isFound_inDB=T --> logged in / NOW = OK/ongoing");
                AppGlobals.logMessage(7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.A.2: isLogged_DONE=T & isFound_inDb=T --> calling MyAsync_CheckCreateDBUser()");
                if(!appState.appUserState.loginStarted ) {
                    AppGlobals.logMessage( 7, myTag,
                            " --- ACT_RESULT_LOGINS_Activity: case.A.2.x: isLogged_DONE=T & isLogged_STARTED=F --> IMPOSSIBLE-A2x");
                    postLogAction(
                            appState.transitionState.sessionId, appState.dbUser.userId,
                            deviceInfo.carrierText,
                            deviceInfo.androidId,
                            appState.dbUser.credits,
                            "dbUserAuthErr",
                            appState.pendingRequest,
                            -70-3,
                            0,0,0,
                            deviceInfo.latitude, deviceInfo.longitude
                                                , "","","",""
                    );
                }
                // check / create the user in the d.b.
                UserAuthTask authTask = new com.LorreLia.CamerLender.UserAuthTask();
                authTask.execute( new Void[0]);
            }
        }
        else {
            AppGlobals.logMessage( 7, myTag,
                    " --- ACT_RESULT_LOGINS_Activity: case.B: isLogged_DONE=F");
            if (appState.appUserState.loginStarted ) {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.B.1: isLogged_DONE=F & isLogged_STARTED=T --> NOT logged / tried now but FAILED !!! ERROR !!!");
                AppGlobals.logMessage(7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: isLogged_STARTED & NOT isLogged_DONE == ERR in SocNets !!! -> calling DbLogAction()");
                Toast.makeText(getApplicationContext() , "Login failed, please try again later...", Toast.LENGTH_LONG).show();
                postLogAction(
                        appState.transitionState.sessionId, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.credits,
                        "dbUserAuthErr",
                        appState.pendingRequest,
                        -70-1,
                        0,0,0,
                        deviceInfo.latitude, deviceInfo.longitude
                                          , "","","",""
                );
            }
            else {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.B.2: isLogged_DONE=F & isLogged_STARTED=F --> NOT logged / NOT tried now = OK");
            }

if(appState.appUserState.foundInDb) {
    AppGlobals.logMessage( 7, myTag,
            " --- ACT_RESULT_LOGINS_Activity: case.B.3: isLogged_DONE=F & isFound_inDB=T --> IMPOSSIBLE-B3");
    postLogAction(
            appState.transitionState.sessionId, appState.dbUser.userId,
            deviceInfo.carrierText,
            deviceInfo.androidId,
            appState.dbUser.credits,
            "dbUserAuthErr",
            appState.pendingRequest,
            -70-4,
            0,0,0,
            deviceInfo.latitude, deviceInfo.longitude
            , "","","",""
    );
}

            appState.saveDbUserToPrefs();
            startConsumption( appState.currentPurchase);
        }

        AppGlobals.logMessage( 7, myTag, " --- END_code");
    }


}
