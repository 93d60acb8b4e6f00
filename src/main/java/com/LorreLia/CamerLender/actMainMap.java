package com.LorreLia.CamerLender;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;

public class actMainMap extends android.support.v7.app.c_2
        implements LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2,
                   com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2,
                   com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
                   com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
                   com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {

    //
    // GLOBAL instances of DeviceState and AppGlobals
    //
    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    private com.google.maps.android.a.c_2<MarkerItem> clusterManager;

    public class MarkerItem implements com.google.maps.android.a.b_2 {
        private final LatLng position;
        private final String title;
        private final String snippet;

        public MarkerItem(double lat, double lng, String title, String snippet) {
            this.position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
        }

        @Override
        public LatLng a() {
            return this.position;
        }

        @Override
        public String b() {
            return this.title;
        }

        @Override
        public String c() {
            return this.snippet;
        }
    }

    private void takeCustomPhoto() {
        String func = this + " myCamCaptureImgAct(): ";
        AppGlobals.logMessage(7, func," --- START");
        AppGlobals.logMessage(7, func," --- calling CUSTOM cam photo");

        checkLocationSettings(false);
        Intent takePictureIntent = new Intent(appState.packageName+".actCustomPhotoTake");
        startActivityForResult(takePictureIntent,2010);

        AppGlobals.logMessage(7, func," --- END");
    }

    private void captureVideo() {
        String func = this + " myCamCaptureVidAct(): ";
        AppGlobals.logMessage(7, func," --- START");

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        appState.outputUri = appState.getOutputMediaUri(3,
                                                        takeVideoIntent,
                                                        appState.latestRequest.requestId,
                                                        appState.dbUser.userId);

        int durationLimit = Integer.parseInt(appState.appConfig.versionCode);
        durationLimit = Math.max(durationLimit,appState.appConfig.pollSeconds);
        durationLimit = Math.min(durationLimit,appState.appConfig.refreshSeconds);

        takeVideoIntent.putExtra("return-data", true);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, appState.outputUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(takeVideoIntent,200);

        AppGlobals.logMessage(7, func," --- END, UTI = "+appState.outputUri);
    }

    private Location getLastKnownLocationLoop() {
        String func = this + " svsLocation_getLastKnownLocation_Loop(): ";
        AppGlobals.logMessage(7, func," --- START");
        int count = 0;
        Location loco = null;
        do {
            count++;
            AppGlobals.logMessage(10, func," --- loop "+count);

            loco = appState.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        } while (loco == null && count <= 1000);

        return loco;
    }

    private void copyToClipboard(String text)
    {
        String func = this + " myCopy2Clipboard(): ";
        AppGlobals.logMessage(7, func, " --- START: ver = " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT < 11) {// API 11
            AppGlobals.logMessage(9, func, " --- if less");
            appState.clipboardManager.setText(text);
        }
        else {
            AppGlobals.logMessage(9, func, " --- else ");
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            AppGlobals.logMessage(9, func, " --- else: after clipData ");
            appState.clipboardManager.setPrimaryClip(clip);
        }

        AppGlobals.logMessage(7, func," --- END");
    }

    void uploadPhotoSetLoop(){

        AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): "," --- START: phSet_uploCounter = "+appState.transitionState.uploadCounter);

        boolean isFinished = false;

        if(appState.latestRequest.prodType.equals("PhotoSet")) {

           appState.transitionState.uploadCounter++;

            if (appState.transitionState.uploadCounter <= Integer.parseInt(appState.latestRequest.taskPhsetNumPh)) {

                AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): ", " --- UploadNext: phSet_uploCounter = " + appState.transitionState.uploadCounter);

                //copy the required data from the global app state to temp data for upload.
                appState.mediaFileName = appState.photoFileNames[appState.transitionState.uploadCounter-1];
                appState.mediaFile = appState.photoSetFiles[appState.transitionState.uploadCounter-1];

                FileUploadTask fileUploadTask = new FileUploadTask();

                fileUploadTask.execute();
            } else {
                isFinished = true;
            }

        }
        else
            isFinished = true;

        if(isFinished)
         {
            AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): ", " --- UploadEnd: DO LAST");

            appState.changeState(" myPhotoSet_UploadLoop(): " , 2660);

            appState.latestRequest.prodWorkerId = appState.dbUser.userId;

            if (appState.latestRequest.taskOfferUnits.equals("vTok")) {
                appState.latestRequest.prodWorkerPayAddr = "";
            }
            if (    appState.latestRequest.taskOfferUnits.equals("pUSD") ||
                    appState.latestRequest.taskOfferUnits.equals("pEUR")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.paypalAddress;
            }
            if (appState.latestRequest.taskOfferUnits.equals("BTC")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.btcAddress;
            }
            if (appState.latestRequest.taskOfferUnits.equals("LTC")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.ltcAddress;
            }
            if (appState.latestRequest.taskOfferUnits.equals("ETH")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.ethAddress;
            }

            putRequDetails(appState.latestRequest,
                    appState.currentLatLng.latitude,
                    appState.currentLatLng.longitude);

            putRequState2(appState.latestRequest, "uploaded");


            postLogAction(appState.transitionState.logType,
                    appState.dbUser.userId,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.credits,
                    "uploadTaskMediaOk",
                    appState.latestRequest,
                    0, 0, 0, 0,
                    deviceInfo.latitude,
                    deviceInfo.longitude,
                    "",
                    "",
                    "",
                    "");

            //
            //  DELETE the LOCAL MEDIA FILE, if prod_public=0
            //
            AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- check/delete file: prod_public = " + appState.latestRequest.prodPublic);
            AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- check/delete file: NO = " + "0");

            if (appState.latestRequest.prodPublic.equals("0")) {
                AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- check/delete file: DELETING file !!!");

                //remove all the photos for photoSets, else the single media file.
                if (appState.latestRequest.prodType.equals("PhotoSet")) {
                    for(int i = 0;i<Integer.parseInt(appState.latestRequest.taskPhsetNumPh);i++)
                    {
                        deviceInfo.deleteFile(appState.photoSetFiles[i]);
                    }

                } else {
                    deviceInfo.deleteFile(appState.mediaFile);
                }

            }

            Toast.makeText(getApplicationContext(), "Media file(s) uploaded!", Toast.LENGTH_LONG).show();

            //
            //      POST-UPLOAD, Share, if requested
            //

            if (appState.prefs.getBoolean("pref_checkBox_ShareCapturedV", true) && appState.latestRequest.prodPublic.equals("1")) {
                String strAddress = appState.reverseGeocodeCoords(appState.latestRequest.taskLat,
                        appState.latestRequest.taskLon, "");


                String share_2_str = "Hey, I've delivered "
                        + appState.latestRequest.prodType
                        + " via #" + appState.appName
                        + " at lat="
                        + appState.latestRequest.taskLat.substring(0, 8)
                        + " lon="
                        + appState.latestRequest.taskLon.substring(0, 8) + " "
                        + strAddress
                        + ". "
                        + appState.appConfig.playSearchUrl
                        + " There I've earned "
                        + appState.formatAmount(appState.latestRequest.taskOffer, appState.latestRequest.taskOfferUnits, appState.latestRequest.taskBonus, true)
                        + "!";

                AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- share_2_str: " + share_2_str);

                Intent intent_2 = new Intent(Intent.ACTION_SEND);
                intent_2.putExtra(Intent.EXTRA_TEXT, share_2_str);
                intent_2.setType("text/plain");
                startActivityForResult(Intent.createChooser(intent_2, "Share media delivery via: "), 1020);
            }

            deviceInfo.cleanMemory();
            appState.latestRequest = null;
            appState.transitionState.nextDelay = 2 * appState.transitionState.baseDelay;

            startConsumption(appState.event);

        }

        AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): ", " --- END");

    }

    void updateLastBestLocation() {
        String func = this + " svsLocation_getLastBestLocation(): ";
        AppGlobals.logMessage(7, func, " --- START");

        Location locGPS = null;
        Location locNet = null;

        Boolean isGPSEnabled = appState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean isNetworkEnabled = appState.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        AppGlobals.logMessage(3, func, " --- GPS isEnabled ? " + isGPSEnabled);
        AppGlobals.logMessage(3, func, " --- NET isEnabled ? " + isNetworkEnabled);

        if (isGPSEnabled || isNetworkEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                     android.support.v4.content.b_2.b(AppGlobals.appContext,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED )
              {
                AppGlobals.logMessage(3, func, " --- GPS: NOT enabled or NO permiss - should NOT come here !!!!!!");
              }
            else {
                locGPS = appState.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                locNet = appState.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        else {
            AppGlobals.logMessage(3, func, " --- GPS: NOT enabled or NO permiss - should NOT come here !!!!!!");

        }

        AppGlobals.logMessage(3, func, " --- locGPS = " + locGPS);
        AppGlobals.logMessage(3, func, " --- locNET = " + locNet);
        long curTime = java.util.Calendar.getInstance().getTimeInMillis();
        AppGlobals.logMessage(3, func, " --- curTIM = " + curTime );

        if (locGPS != null) {
            long thatTime = locGPS.getTime();
            AppGlobals.logMessage(9, func, " --- locGPS.lat = " + locGPS.getLatitude());
            AppGlobals.logMessage(9, func, " --- locGPS.lon = " + locGPS.getLongitude());
            AppGlobals.logMessage(9, func, " --- locGPS.acc = " + locGPS.getAccuracy());
            AppGlobals.logMessage(9, func, " --- locGPS.tim = " + locGPS.getTime() + " diffFromNow = " + ((curTime - thatTime) / 1000));
            AppGlobals.logMessage(9, func, " --- locGPS.ext = " + locGPS.getExtras());
            AppGlobals.logMessage(9, func, " --- locGPS.str = " + locGPS.toString());
        }
        if (locNet != null) {
            long thatTime = locNet.getTime();
            AppGlobals.logMessage(9, func, " --- locNet.lat = " + locNet.getLatitude());
            AppGlobals.logMessage(9, func, " --- locNet.lon = " + locNet.getLongitude());
            AppGlobals.logMessage(9, func, " --- locNet.acc = " + locNet.getAccuracy());
            AppGlobals.logMessage(9, func, " --- locNet.tim = " + locNet.getTime() + " diffFromNow = " + ((curTime - thatTime) / 1000));
            AppGlobals.logMessage(9, func, " --- locNet.ext = " + locNet.getExtras());
            AppGlobals.logMessage(9, func, " --- locNet.str = " + locNet.toString());
        }

        // prefer a GPS fix that is at most 15 seconds old, or GPS when there is no network fix
        if (locGPS != null && ((curTime - locGPS.getTime()) / 1000 <= 15 || locNet == null)) {

            deviceInfo.location = locGPS;
            AppGlobals.logMessage(3, func, " --- Chosen GPS !");
        }
        else {
            deviceInfo.location = locNet;
            AppGlobals.logMessage(3, func, " --- Chosen NET !");
        }

        if (locGPS == null && locNet == null) {
            AppGlobals.logMessage(3, func, " --- BOTH OLD are NULL -> calling myGetLastKnownLocation()");
            deviceInfo.location = getLastKnownLocationLoop();
        }

        if (deviceInfo.location == null) {
            AppGlobals.logMessage(3, func, " --- GPS: location = NULL: set DEFAULTS: " +
                    deviceInfo.homeLongitude + " " + deviceInfo.homeLatitude);
            deviceInfo.location = new Location("");
            deviceInfo.location.setLongitude(deviceInfo.homeLongitude);
            deviceInfo.location.setLatitude(deviceInfo.homeLatitude);

        }

        if (deviceInfo.location == null) {
            AppGlobals.logMessage(5, func, " --- gpsCurrDevLocation is still NULL !!! unable to set !");
        } else {
            deviceInfo.latitude = deviceInfo.location.getLongitude();
            deviceInfo.longitude = deviceInfo.location.getLatitude();
            deviceInfo.latLng = new LatLng(deviceInfo.location.getLatitude(), deviceInfo.location.getLongitude());

            AppGlobals.logMessage(3, func, " --- gpsCurrDevLocation is NOT null and set OK !");
        }

        if (!deviceInfo.gpsReady) {
            AppGlobals.logMessage(7, func, " --- devReady_GPS = false, now calling to myLocMgr.reqLocaUpdates()");
            appState.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            appState.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            AppGlobals.logMessage(3, func, " --- requested ONCE LocUpdates from myLocMgr !!!");
        }
        deviceInfo.gpsReady = true;

        AppGlobals.logMessage(7, func, " --- END");

    }

    ProgressDialog createProgressDialog( int progValue,
                                         int progStyle,
                                         String msgText) {
        String func = this + " myCreateProgressDialog(): ";
        AppGlobals.logMessage(9, func, " --- START " + msgText);

        ProgressDialog mProgDialog = new ProgressDialog(this);
        mProgDialog.setMessage(msgText);
        mProgDialog.setProgressStyle(progStyle);
        mProgDialog.setIndeterminate(progStyle == ProgressDialog.STYLE_SPINNER);
        mProgDialog.setCancelable(false);
        mProgDialog.setProgress(progValue);
        mProgDialog.show();

        AppGlobals.logMessage(9, func, " --- END ");
        return mProgDialog;
    }

    void handleActivityResult(int par_reqCode,
                              int par_ResCode,
                              Intent data) {
        String func = this + " onActResult_: ";

        AppGlobals.logMessage(7, func," --- START: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage(7, func," --- START: par_ResCode  = "+ par_ResCode);
        AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: par_ResCode  = " + par_ResCode);

        if (par_ResCode != RESULT_OK) {
            AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: resu=CANCEL");
            Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
        } else {
            AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: resu=OK");

            if (par_reqCode == 1010) {
                postLogAction(appState.transitionState.logType, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId, appState.dbUser.credits,
                        "shareNewRequ",
                        appState.lockedRequest, 0, 0, 0, 0,
                        deviceInfo.latitude,
                        deviceInfo.longitude, "", "", "", "");

                appState.lockedRequest = null;
            }

            if (par_reqCode == 1020) {
                postLogAction(appState.transitionState.logType, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId, appState.dbUser.credits,
                        "shareCapturedMedia",
                        appState.latestRequest, 0, 0, 0, 0,
                        deviceInfo.latitude,
                        deviceInfo.longitude, "", "", "", "");

                appState.latestRequest = null;
            }

            if (par_reqCode == 1030) {
                postLogAction(appState.transitionState.logType, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId, appState.dbUser.credits,
                        "shareAcceptedMedia",
                        appState.acceptedRequest, 0, 0, 0, 0,
                        deviceInfo.latitude,
                        deviceInfo.longitude, "", "", "", "");

                appState.acceptedRequest = null;
            }

            if (par_reqCode == 1040) {
                AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: resu=OK / Tokens for SHARING");
                appState.dbUser.tokenFlag = "1";

                appState.dbUser.credits = appState.dbUser.credits + 100;
                putUserUpdate(appState.dbUser.userId, appState.dbUser.userKey, false,
                              appState.dbUser.credits,
                              250,
                              deviceInfo.location.getLongitude(),
                              deviceInfo.location.getLatitude(),
                              false, "","","","","");


                postLogAction(appState.transitionState.logType, appState.dbUser.userId,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.credits,
                        appState.appConfig.promoAwardKey,
                        appState.pendingRequest,
                        0, 0, 0, 100,
                        deviceInfo.latitude,
                        deviceInfo.longitude, "", "", "", "");

                appState.notificationBuilder.b("100 virtual credits awarded");
                appState.notificationManager.notify(1, appState.notificationBuilder.a());
            }
        }
        AppGlobals.logMessage(7, func," --- END_code");
    }

}
