package com.LorreLia.CamerLender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class actMainMap extends android.support.v7.app.c_2
        implements LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.e,
        com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
        com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {



    /**
     * This is an immutable map item. Its position, title and snippet are fixed when it is
     * constructed. As an inner class, each instance holds a reference to the enclosing activity.
     */
    public class MarkerItem implements com.google.maps.android.a.b_2 {
        private final LatLng mPosition;
        private final String mTitle;
        private final String mSnippet;

        public MarkerItem(double lat, double lng, String title, String snippet) {
            mPosition = new LatLng(lat, lng);
            mTitle = title;
            mSnippet = snippet;
        }

        /**
         * Returns the position built from the lat/lng given to the constructor.
         */
        @Override
        public LatLng a() {
            return mPosition;
        }

        @Override
        public String b() {
            return mTitle;
        }

        @Override
        public String c() {
            return mSnippet;
        }
    }



    /**
     * These are the request codes used to route activity results. onCaptureResult compares against
     * FILE_VIDEO and FILE_UTO_DEBTOR, so each code must stay distinct.
     */
    static final int   ACT_RESULT_REQU_FORM      =  350;
    static final int   ACT_RESULT_GUIDE          =  875;
    static final int   FILE_UTO_DEBTOR           = 2010;
    static final int   FILE_VIDEO                =  200;

    AppGlobals    appState   = AppGlobals.getInstance();
    DeviceState   deviceInfo = DeviceState.getInstance();


    void checkTerms() {
        final String tag = this.toString() + " svsStartActTerms(): ";
        AppGlobals.logMessage(9, tag, " --- START: ShaPref.tcAccepted = " + AppGlobals.prefs.getBoolean("tcAccepted",false));
        // The default is false, so the terms dialog appears on a first run or after the
        // preferences are cleared.
        if (AppGlobals.prefs.getBoolean("tcAccepted", false)) {
            AppGlobals.logMessage(9, tag, " --- already IS Accepted: -> checkPermisGetDevInfo");
            appState.changeState(tag, 50);
            checkAllPermissions();
        } else {
            AppGlobals.logMessage(9, tag, " --- yet NOT Accepted: launch ActTerms");
            appState.changeState(tag, 40);
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Welcome to CamerLender !")
                    .setMessage(Html.fromHtml("Please read carefully our <a href=\"http://service.example/tc.html\">Terms & Conditions</a>  and <a href=\"http://service.example/priv.html\">Privacy Policy</a> and kindly confirm your acceptance"))
                    .setPositiveButton("Accept & continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // continue with checking permissions
                            AppGlobals.logMessage(9, tag, " --- T&C accepted !!!");
                            appState.changeState(tag, 50);
                            SharedPreferences.Editor spf = AppGlobals.prefs.edit();
                            // The acceptance is stored before the permission check, so later
                            // starts take the already-accepted branch and skip the dialog.
                            spf.putBoolean("tcAccepted", true);
                            spf.apply();
                            spf.commit();
                            checkAllPermissions();
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // exit app
                            AppGlobals.logMessage(9, tag, " --- T&C refused -> exit !!!");
                            // When the terms are refused, the refusal is logged with the pending
                            // request before the activity closes.
                            appState.changeState(tag, 888);
                            postLogAction(appState.transitionState.actionId, appState.dbUser.userName,
                                    deviceInfo.carrierText, deviceInfo.androidId,
                                    appState.dbUser.userRank, "cancelTC", appState.pendingRequest, 0, 0, 0, 0,
                                    deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                            closeActivity();
                        }
                    })
                    .create();
            // The link handling is set after show(), once the message view exists. Without
            // LinkMovementMethod, the Terms and Privacy links are displayed but cannot be tapped.
            alert.show();
            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        AppGlobals.logMessage(9, tag, " --- END");
    }


    /**
     * Handles a capture result. It makes sure the media file exists, then either starts the upload
     * or resets the request to pending.
     */
    void onCaptureResult(int par_reqCode, int par_resCode, Intent par_Intent) {
        String tag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, tag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, tag, " --- START: par_ResCode  = " + par_resCode);

        if (appState.mediaFile != null) {
            AppGlobals.logMessage(9, tag, " --- fileMedia.isFile:  " + appState.mediaFile.isFile());
            AppGlobals.logMessage(9, tag, " --- fileMedia.canRead: " + appState.mediaFile.canRead());
            AppGlobals.logMessage(9, tag, " --- fileMedia.exists:  " + appState.mediaFile.exists());
            AppGlobals.logMessage(9, tag, " --- fileMediA:         " + appState.mediaFile.getAbsolutePath().toString());
            AppGlobals.logMessage(9, tag, " --- fileMediA.exists:  " + appState.mediaFile.getAbsoluteFile().exists());
        }

        Boolean fileReady;
        // A successful result starts out as ready. Only the video recovery path and the PhotoSet
        // rule can change that.
        if (par_resCode == RESULT_OK) {
            AppGlobals.logMessage(7, tag, " --- RESULT_OK ");
            appState.changeState(tag, 2600);
            fileReady = true;

            // The copy and recovery steps run only for video results on an SDK other than 24. On
            // SDK 24, fileReady keeps the true it was given above.
            if (par_reqCode == FILE_VIDEO && (Build.VERSION.SDK_INT != 24)) {
                AppGlobals.logMessage(9, tag, " --- Video & sdk_not_24");
                if (par_Intent == null) {
                    AppGlobals.logMessage(5, tag," --- RESULT_OK: VIDEO sdk=24 & data=null ? " + (par_Intent==null));
                    AppGlobals.logMessage(5, tag, " --- reset state=Pending");
                    appState.changeState(tag, 2610);
                    putRequState2(appState.latestRequest, "pending");
                    postLogAction(appState.transitionState.actionId, appState.dbUser.userName,
                            deviceInfo.carrierText, deviceInfo.androidId,
                            appState.dbUser.userRank, "lockErrBadData", appState.latestRequest, 0, 0, 0, 0,
                                deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                    // The request is dropped after the missing-data error, so no upload is
                    // attempted for it.
                    appState.latestRequest = null;
                    Toast.makeText(this, "Failure to upload media! Can not save to file...", Toast.LENGTH_SHORT).show();
                } else {
                    AppGlobals.logMessage(9, tag, " --- Video & sdk_not_24: par_Intent != null");
                    Uri uriSrc = par_Intent.getData();
                    File fileSrc = new File(par_Intent.getData().getPath());
                    File fileSrcDa = new File(Environment.getDataDirectory() + par_Intent.getData().getPath());
                    File fileSrcEx = new File(Environment.getExternalStorageDirectory() + par_Intent.getData().getPath());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileUri      = " + uriSrc.toString());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileSrc      = " + fileSrc.toString());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileSrc.ex   = " + fileSrc.exists());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileSrcDa    = " + fileSrcDa.toString());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileSrcDa.ex = " + fileSrcDa.exists());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileSrcEx    = " + fileSrcEx.toString());
                    AppGlobals.logMessage(9, tag, " --- par_Intent.getData(): FileSrcEx.ex = " + fileSrcEx.exists());
                    AppGlobals.logMessage(9, tag, " --- myCaptureMediaFile.exists          = " + appState.mediaFile.exists());
                    // If nothing was written to the expected capture path, the content is copied
                    // from the returned URI into that same path.
                    if (!appState.mediaFile.exists()) {
                        AppGlobals.logMessage(9, tag, " --- getFileFromInpStram: uri = " + uriSrc.toString());
                        try {
                            InputStream fileInpStream = getContentResolver().openInputStream(uriSrc);
                            // mediaFile is replaced by whatever saveStreamToFile returns. If
                            // openInputStream throws FileNotFoundException, mediaFile keeps its
                            // old value and the exists() check below decides the outcome.
                            appState.mediaFile = appState.saveStreamToFile(fileInpStream, appState.mediaFile.toString());
                        } catch (FileNotFoundException e) {
                            AppGlobals.logMessage(5, tag, " --- Exception FileNotFound: " + e.getMessage());
                            e.printStackTrace();
                        }
                        AppGlobals.logMessage(9, tag, " --- getFileFromInpStram: END");
                    }

                    AppGlobals.logMessage(9, tag, " --- myCaptureMediaFile.exists          = " + appState.mediaFile.exists());
                    if (!appState.mediaFile.exists()) {
                        String tagTmp = tag;
                        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
                            private MediaScannerConnection scanner = null;
                            {
                                AppGlobals.logMessage(9, tagTmp, " --- now MediaScanner: BEGIN ");
                                AppGlobals.logMessage(9, tagTmp, " --- now MediaScanner: Connecting ");
                                // This initializer block runs when the anonymous client is built,
                                // so creating the object starts the connection by itself. The scan
                                // is then requested in onMediaScannerConnected and the connection
                                // is closed in onScanCompleted.
                                scanner = new MediaScannerConnection(getApplicationContext(), this);
                                scanner.connect();
                                AppGlobals.logMessage(9, tagTmp, " --- now MediaScanner: Connected ");
                            }

                            @Override
                            public void onMediaScannerConnected() {
                                AppGlobals.logMessage(9, tagTmp, " --- now MediaScanner: ScanFile begin ");
                                scanner.scanFile(appState.mediaFile.toString(), null);
                                AppGlobals.logMessage(9, tagTmp, " --- now MediaScanner: ScanFile end ");
                            }

                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                                AppGlobals.logMessage(9, tagTmp, " --- now MediaScanner: ScanFile complete/disconnect ");
                                scanner.disconnect();
                            }
                        };
                    } else {
                        AppGlobals.logMessage(9, tag, " --- now MediaScanner: SKIPPED ");
                    }

                    // The scanner works asynchronously, so this reads only whether the file exists
                    // at this moment, not the result of the scan.
                    fileReady = appState.mediaFile.exists();
                    AppGlobals.logMessage(9, tag, " --- now MediaScanner: END: FileExists = " + fileReady);
                }
            }
            // A custom-camera photo is held as a bitmap and written to mediaFile here. The bitmap
            // is released only when the save does not throw.
            if ((par_reqCode == FILE_UTO_DEBTOR) && appState.latestRequest.prodType.equals("Photo")) {
                AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE");
                try {
                    appState.latestRequest.prodFile = appState.createMediaFileName(1,
                            appState.latestRequest.requestId, appState.dbUser.userName, 0);
                    appState.saveBitmapToFile(appState.photoBitmap, appState.mediaFile);
                    fileReady = true;
                    appState.photoBitmap = null;
                    AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE: saved OK");
                } catch (Exception e) {
                    AppGlobals.logMessage(5, tag, " --- SAVING CustCameraPhoto to FILE: ERROR: " + e);
                }
            }
            if (appState.mediaFile != null) {
                AppGlobals.logMessage(9, tag, " --- fileMedia=" + appState.mediaFile.toString());
                AppGlobals.logMessage(9, tag, " --- fileMedia.isFile:  " + appState.mediaFile.isFile());
                AppGlobals.logMessage(9, tag, " --- fileMedia.canRead: " + appState.mediaFile.canRead());
                AppGlobals.logMessage(9, tag, " --- fileMedia.exists:  " + appState.mediaFile.exists());
                AppGlobals.logMessage(9, tag, " --- fileMediA:         " + appState.mediaFile.getAbsolutePath().toString());
                AppGlobals.logMessage(9, tag, " --- fileMediA.exists:  " + appState.mediaFile.getAbsoluteFile().exists());
            }
            // PhotoSet: upload only the first photo
            if (appState.latestRequest.prodType.equals("PhotoSet")) {
                // For a PhotoSet, fileReady is overwritten with appState.ready no matter what the
                // checks above found. The upload then points at entry 0 of both photo arrays, so
                // both arrays need at least one element.
                fileReady = appState.ready;
                appState.transitionState.stateCode = 1;
                appState.mediaFileName = appState.photoFileNames[0];
                appState.mediaFile     = appState.photoSetFiles[0];
            }
            // On failure, the request returns to pending, an error is logged and latestRequest is
            // cleared, so a new capture has to start from scratch.
            if (fileReady) {
                AppGlobals.logMessage(9, tag, " --- passed sdk24Video check OK, file exists");
                AppGlobals.logMessage(7, tag, " --- calling putDbRequProd - ASYNC-UP-BEGIN");
                appState.changeState(tag, 2630);
                // perform ASYNCHRONOUS task upload of Media file
                new FileUploadTask().execute();
                AppGlobals.logMessage(7, tag, " --- calling putDbRequProd - ASYNC-UP-END");
            } else {
                AppGlobals.logMessage(5, tag, " --- Video & sdk_not_24: FAILED copying file !");
                AppGlobals.logMessage(5, tag, " --- reset state=Pending");
                Toast.makeText(getApplicationContext(), "Failure to upload media! File not found in your device...", Toast.LENGTH_LONG).show();
                appState.changeState(tag, 2620);
                putRequState2(appState.latestRequest, "pending");
                postLogAction(appState.transitionState.actionId, appState.dbUser.userName,
                        deviceInfo.carrierText, deviceInfo.androidId,
                        appState.dbUser.userRank, "lockErrNoFile", appState.latestRequest, 0, 0, 0, 0,
                        deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                appState.latestRequest = null;
            }
        } else {
            AppGlobals.logMessage(7, tag, " --- RESULT_not_OK -- state=PENDING");
            appState.changeState(tag, 2500);

            // Every result other than OK puts the request back to pending before cancel and
            // failure are told apart.
            putRequState2(appState.latestRequest, "pending");
            if (par_resCode == RESULT_CANCELED) {
                AppGlobals.logMessage(9, tag, " --- CANCELLED ");
                appState.changeState(tag, 2501);
                Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                // On cancel, the same request is handed back to the request form as currentRequest
                // so the user can try again. latestRequest is cleared after both branches.
                appState.currentRequest = appState.latestRequest;
                Intent actIntent = new Intent(appState.packageName + ".actRequForm");
                actIntent.putExtra("mode", ACT_RESULT_REQU_FORM);
                startActivityForResult(actIntent, ACT_RESULT_REQU_FORM);
            } else {
                AppGlobals.logMessage(5, tag, " --- RESULT_FAILED: data=null ? " + (par_Intent==null));
                appState.changeState(tag, 250);
                Toast.makeText(getApplicationContext(), "Failure to capture media...", Toast.LENGTH_SHORT).show();
            }
            appState.latestRequest = null;
        }
        AppGlobals.logMessage(7, tag, " --- END_code");
    }


    void showGuideOnce() {
        String tag = this.toString() + " svsShowGuideFirstTime(): ";
        AppGlobals.logMessage(7, tag, " --- START: ShaPref.guideShown = " + AppGlobals.prefs.getBoolean("pref_UserGuideShown",false));
        if (AppGlobals.prefs.getBoolean("pref_UserGuideShown", false)) {
            AppGlobals.logMessage(9, tag, " --- already WAS shown, do not show anymore ");
        } else {
            AppGlobals.logMessage(9, tag, " --- NOT shown yet: init prefs then call actGuide ");
            SharedPreferences.Editor spf = AppGlobals.prefs.edit();
            // The guide flag is stored before the guide is launched so that it is shown only once.
            // The same edit turns on every share and show checkbox as the starting settings.
            spf.putBoolean("pref_UserGuideShown", true);
            spf.putBoolean("pref_checkBox_ShareNewTaskV", true);
            spf.putBoolean("pref_checkBox_ShareCapturedV", true);
            spf.putBoolean("pref_checkBox_ShareAcceptedV", true);
            spf.putBoolean("pref_checkBox_ShowVpV", true);
            spf.putBoolean("pref_checkBox_ShowPpUsdV", true);
            spf.putBoolean("pref_checkBox_ShowPpEurV", true);
            spf.putBoolean("pref_checkBox_ShowBtcV", true);
            spf.putBoolean("pref_checkBox_ShowLtcV", true);
            spf.putBoolean("pref_checkBox_ShowEthV", true);
            spf.apply();
            spf.commit();
            Intent actIntent = new Intent(appState.packageName + ".actGuide");
            actIntent.putExtra("mode", ACT_RESULT_GUIDE);
            startActivityForResult(actIntent, ACT_RESULT_GUIDE);
        }
        AppGlobals.logMessage(7, tag, " --- END: ShaPref.guideShown = " + AppGlobals.prefs.getBoolean("guideShown",false));
    }


    /**
     * Handles the review of delivered media. An OK result accepts or rewards it, a cancel rejects
     * it and deletes the files, and any other result only clears the selection.
     */
    void onReviewResult(int par_reqCode, int par_resCode, Intent par_Intent) {
        String tag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, tag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, tag, " --- START: par_ResCode  = " + par_resCode);
        AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: " + par_resCode);
        if (par_resCode == RESULT_OK) {
            AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: ACCEPTED -> ");
            appState.changeState(tag, 523);
            postLogAction(appState.transitionState.actionId, appState.selectedRequest.prodWorkerId,
                    "wrk", "wrk", -1, "acceptTaskMedia", appState.selectedRequest, 0, 0,
                    Float.parseFloat(appState.selectedRequest.taskOffer),
                    Integer.parseInt(appState.selectedRequest.taskBonus),
                    deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");

            // Offers in "vTok" units go straight to "rewarded". Any other unit goes to "accepted",
            // is recorded on the user as a debtor, and opens the pay-reward dialog.
            if (appState.selectedRequest.taskOfferUnits.equals("vTok")) {
                putRequState2(appState.selectedRequest, "rewarded");
                Toast.makeText(getApplicationContext(), "Accepted", Toast.LENGTH_SHORT).show();
            } else {
                putRequState2(appState.selectedRequest, "accepted");
                appState.dbUser.userType = "debtor";
                appState.dbUser.requestId = appState.selectedRequest.requestId;
                appState.dbUser.workerId = appState.selectedRequest.prodWorkerId;
                appState.dbUser.taskOffer = appState.selectedRequest.taskOffer;
                appState.dbUser.taskOfferUnits = appState.selectedRequest.taskOfferUnits;
                appState.dbUser.workerPayAddr = appState.selectedRequest.prodWorkerPayAddr;
                putUserUpdate(appState.dbUser.userName, appState.dbUser.userType, false, appState.dbUser.userRank,
                        appState.transitionState.actionId, deviceInfo.location.getLongitude(), deviceInfo.location.getLatitude(),
                        true, appState.selectedRequest.requestId, appState.selectedRequest.prodWorkerId,
                        appState.selectedRequest.taskOffer, appState.selectedRequest.taskOfferUnits,
                        appState.selectedRequest.prodWorkerPayAddr);

                // These values are copied into finals because the click listener runs after this
                // method has returned, and by then selectedRequest has been set to null further
                // down.
                final String workerAddr = appState.selectedRequest.prodWorkerPayAddr;
                final String offerUnits = appState.selectedRequest.taskOfferUnits;
                final String tagTmp = tag;
                new AlertDialog.Builder(this)
                        .setTitle("Please pay REWARD to Worker")
                        .setMessage("Having accepted the delivered media, now you must pay the promised reward " +
                                appState.formatAmount(appState.selectedRequest.taskOffer, appState.selectedRequest.taskOfferUnits, appState.selectedRequest.taskBonus, true) +
                                " to the Worker address " + appState.selectedRequest.prodWorkerPayAddr)
                        .setPositiveButton("Copy Address", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppGlobals.logMessage(9, tagTmp, " --- COPY ADDR");
                                copyAddress(workerAddr, offerUnits);
                            } })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            // The default is true here, which matches the value showGuideOnce stores on first run.
            if (AppGlobals.prefs.getBoolean("pref_checkBox_ShareAcceptedV", true)) {
                if (appState.selectedRequest.prodPublic.equals("1")) {
                    String placeName = appState.reverseGeocodeCoords(appState.selectedRequest.taskLat, appState.selectedRequest.taskLon, "");
                    String share_3_str =
                            "Hey, I've received my " + appState.selectedRequest.prodType +
                                    " via #" + appState.appName + " at lat=" + appState.selectedRequest.taskLat.substring(0, 8) +
                                    " lon=" + appState.selectedRequest.taskLon.substring(0, 8) + " " + placeName + " " + appState.appConfig.shareSuffix;
                    AppGlobals.logMessage(9, tag, " --- share_3_str: " + share_3_str);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, share_3_str);
                    sendIntent.setType("text/plain");
                    startActivityForResult(Intent.createChooser(sendIntent, "Share accepted media via: "), 1030);
                }
            }
            // selectedRequest is cleared on every outcome, so each review result is handled only
            // once.
            appState.selectedRequest = null;
        } else if (par_resCode == RESULT_CANCELED) {
            AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: REJECTED -> reset State to PENDING");
            appState.changeState(tag, 524);
            // On rejection, the request goes back to pending and the delivered media is deleted
            // from the device: the single output file, or every file of a PhotoSet.
            putRequState2(appState.selectedRequest, "pending");
            postLogAction(appState.transitionState.actionId, appState.dbUser.userName,
                    deviceInfo.carrierText, deviceInfo.androidId,
                    appState.dbUser.userRank, "rejectTaskMedia", appState.selectedRequest, 0, 0, 0, 0,
                    deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
            if (!appState.selectedRequest.prodType.equals("PhotoSet")) {
                deviceInfo.deleteFile(appState.outputFile);
            } else {
                // The loop count comes from taskPhsetNumPh, so photoFiles must hold at least that
                // many entries.
                for (int ix = 0; ix < Integer.parseInt(appState.selectedRequest.taskPhsetNumPh); ix++) {
                    deviceInfo.deleteFile(appState.photoFiles[ix]);
                }
            }
            Toast.makeText(getApplicationContext(), "Rejected", Toast.LENGTH_SHORT).show();
            appState.selectedRequest = null;
        } else {
            AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: _else_ ???");
            appState.selectedRequest = null;
        }
        // Pending consumption resumes after every review outcome, whether the media was accepted,
        // rejected or neither.
        startConsumption(appState.pendingConsumption);
        AppGlobals.logMessage(7, tag, " --- END_code");
    }


}
