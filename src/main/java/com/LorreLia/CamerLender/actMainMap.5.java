package com.LorreLia.CamerLender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;

// ##########################################################
public class actMainMap extends android.support.v7.app.c_2 implements LocationListener,
        com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2, com.google.android.gms.maps.c_2.c_3,
        com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>, com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem>
{
    /**
     * Both singletons are fetched once, when the activity is constructed.
     */
    com.LorreLia.CamerLender.AppState appState = com.LorreLia.CamerLender.AppState.getInstance();
    com.LorreLia.CamerLender.DeviceInfo deviceInfo = com.LorreLia.CamerLender.DeviceInfo.getInstance();

    // =====================================================
    public class MarkerItem implements com.google.maps.android.a.b_2 {
        private final com.google.android.gms.maps.model.LatLng latLng;
        private final String mTitle;
        private final String mSnippet;

        /**
         * The coordinates are wrapped once and all fields are final, so an item cannot change
         * after it is built. As an inner class, each item keeps a reference to its activity.
         */
        public MarkerItem(double lat, double lon, String title, String snippet) {
            latLng = new com.google.android.gms.maps.model.LatLng(lat, lon);
            mTitle = title;
            mSnippet = snippet;
        }

        // position
        @Override
        public com.google.android.gms.maps.model.LatLng a() { return latLng; }

        // title
        @Override
        public String b() { return mTitle; }

        // snippet
        @Override
        public String c() {
            return mSnippet;
        }
    }

    // =====================================================
    void handleNewRequestResult(int par_reqCode, int par_ResCode, Intent data) {
        String TAGG = this.toString() + " onActResult_: ";
        AppState.log(7, TAGG, " --- START: par_reqCode  = " + par_reqCode);
        AppState.log(7, TAGG, " --- START: par_ResCode  = " + par_ResCode);

        AppState.log(7, TAGG, " --- ACT_RESULT_NEW_REQU: ");
        // On success the state changes before the post task starts. Any other result drops the
        // pending marker and returns to the earlier state.
        if (par_ResCode == Activity.RESULT_OK) {
            AppState.log(7, TAGG, " --- ACT_RESULT_NEW_REQU: result_OK");
            appState.changeState(TAGG, 320);
            AppState.log(7, TAGG, " --- ACT_RESULT_NEW_REQU: Create -> calling myPostDbMarker ");
            new NewRequestPoster().execute();
        }
        else {
            AppState.log(7, TAGG, " --- ACT_RESULT_NEW_REQU: result_not_OK -> remove newMarker ");
            // markerMine must be non-null on every non-OK result.
            appState.markerMine.a();
            appState.markerMine = null;
            appState.changeState(TAGG, 250);
            // Only RESULT_CANCELED shows a toast. Other non-OK codes end without one.
            if (par_ResCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Cancelled",
                        Toast.LENGTH_SHORT).show();
            }
        }
        AppState.log(7, TAGG, " --- END_code");
    }

    // =====================================================
    void handleTakePhotoResult(int par_reqCode, int par_ResCode, Intent data) {
        String TAGG = this.toString() + " onActResult_act_TAKE: ";

        AppState.log(7, TAGG, " --- START: par_reqCode  = " + par_reqCode);
        AppState.log(7, TAGG, " --- START: par_ResCode  = " + par_ResCode);

        PackageManager pmm = AppState.appContext.getPackageManager();
        // Without a camera feature currentRequest is left untouched and no lock task starts.
        if (pmm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AppState.log(7, TAGG, " --- ActResult_TAKE: --- YES Take Requ / LOCK Marker");

            // The request moves to latestRequest before the lock task starts. From here on the
            // code reads it only through latestRequest.
            appState.latestRequest = appState.currentRequest;
            appState.currentRequest = null;

            AppState.log(7, TAGG, " --- actResult_TAKE: --- putDbRequState::LOCK / rid=" + appState.latestRequest.requestId);
            new TaskLockTask().execute();

        } else {
            AppState.log(5, TAGG, " --- Device has NO camera !!!");
            Toast.makeText(getApplicationContext(), "Sorry, this device has NO camera...",
                    Toast.LENGTH_LONG).show();
        }

        AppState.log(7, TAGG, " --- END ");
    }

    // =====================================================
    void handleReviewResult(int par_reqCode, int par_ResCode, Intent data) {
        String TAGG = this.toString() + " onActResult_act_AccRejViewPub: ";
        String filenameConst = "";

        AppState.log(7, TAGG, " --- START: par_reqCode  = " + par_reqCode);
        AppState.log(7, TAGG, " --- START: par_ResCode  = " + par_ResCode);

        // data must be non-null and carry an "action" extra, because actionCode is compared with
        // equals further down.
        String actionCode = data.getStringExtra("action");

        // The request moves from current to selected and current is cleared, so everything after
        // this line must read selectedRequest.
        appState.selectedRequest = appState.currentRequest;
        appState.currentRequest = null;

        boolean fileExists = false;
        if(appState.selectedRequest.prodType.equals("PhotoSet")) {
            boolean photo1Exists = false;

            // The count is parsed on every pass and must be numeric. A count of "0" skips the
            // loop, which leaves fileExists false and sends the request to the download path.
            for(int d=0;d< Integer.parseInt(appState.selectedRequest.taskPhsetNumPh);d++) {
                switch (d) {
                    case 0:
                        filenameConst = appState.selectedRequest.prodPhsetFile1;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 1:
                        filenameConst = appState.selectedRequest.prodPhsetFile2;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 2:
                        filenameConst = appState.selectedRequest.prodPhsetFile3;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 3:
                        filenameConst = appState.selectedRequest.prodPhsetFile4;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 4:
                        filenameConst = appState.selectedRequest.prodPhsetFile5;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 5:
                        filenameConst = appState.selectedRequest.prodPhsetFile6;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 6:
                        filenameConst = appState.selectedRequest.prodPhsetFile7;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 7:
                        filenameConst = appState.selectedRequest.prodPhsetFile8;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;
                    case 8:
                        filenameConst = appState.selectedRequest.prodPhsetFile9;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), filenameConst);
                        break;

                    default:
                        break;
                }
                // all files up to this one must exist
                photo1Exists = (appState.photoFiles[d] != null) && (d == 0 || photo1Exists) && (appState.photoFiles[d].exists() == true);

                // The flag is chained through the loop, so one missing file makes it false for
                // every later index and no later photo is decoded; the set counts as present only
                // if every file from 0 to the count minus one exists.
                if(photo1Exists) {
                    AppState.log(9, TAGG, " --- FILE_EXISTS / bitMap before #" + d);
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_8888 takes 4 bytes per pixel, so a 4000x3000 photo decodes to
                        // 48,000,000 bytes. That is why OutOfMemoryError is caught next to
                        // ordinary exceptions.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // A decode failure is only logged and leaves the slot as it was. The
                        // existence result, not the decode result, decides which branch runs
                        // below.
                        appState.photoBitmaps[d] = BitmapFactory.decodeFile(appState.photoFiles[d].getAbsolutePath(), options);
                    } catch (java.lang.OutOfMemoryError oom) {
                        AppState.log(5, TAGG, " --- FILE_EXISTS / bitMap / Exc: " + oom.getMessage());
                    } catch (Exception ee) {
                        AppState.log(5, TAGG, " --- FILE_EXISTS / bitMap / Exc: " + ee.getMessage());
                    }
                    AppState.log(9, TAGG, " --- FILE_EXISTS / bitMap after #" + d);
                }
            }

            // Only the chained flag of the last index is kept, which already includes every
            // earlier file.
            fileExists = photo1Exists;
            AppState.log(9, TAGG, " --- ALL PhSet files exist ? " + fileExists );

        } else {
            appState.outputFile = new File(deviceInfo.mediaDir.getPath(), appState.selectedRequest.prodFile);
            fileExists = appState.outputFile.exists();

            if (appState.outputFile != null) {
                AppState.log(9, TAGG, " --- 101 file:     " + appState.outputFile.toString());
                AppState.log(9, TAGG, " --- 102 exists:   " + appState.outputFile.exists());
                AppState.log(9, TAGG, " --- 103 canWrite: " + appState.outputFile.canWrite());
            }
            if (fileExists) {
                AppState.log(9, TAGG, " --- FILE_EXISTS / bitMap before");
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    appState.photoBitmap = BitmapFactory.decodeFile(appState.outputFile.getAbsolutePath(), options);
                } catch (java.lang.OutOfMemoryError oom) {
                    AppState.log(5, TAGG, " --- FILE_EXISTS / bitMap / Exc: " + oom.getMessage());
                } catch (Exception ee) {
                    AppState.log(5, TAGG, " --- FILE_EXISTS / bitMap / Exc: " + ee.getMessage());
                }
                AppState.log(9, TAGG, " --- FILE_EXISTS / bitMap after");
            }
        }

        if(fileExists == true) {

            if(appState.selectedRequest.prodType.equals("PhotoSet")) {
                // photoSetReady is set only for a PhotoSet whose files are all present.
                // photoSetStarted below marks the case where they still have to be fetched.
                appState.transitionState.photoSetReady = 1;
            }

            Intent intentImgView;
            // Only this exact text leads to the accept/reject viewer. Any other action opens the
            // view-pub mode.
            if (actionCode.equals("Accept/Reject Media")) {
                AppState.log(9, TAGG, " --- FILE_EXISTS / action=ACC_REJ ");
                AppState.log(9, TAGG, " --- staring actReviewImg: code = Accept / Reject");

                appState.changeState(TAGG, 522);
                intentImgView = new Intent(appState.packageName + ".actViewMedia");
                intentImgView.putExtra("mode", 400);
                // The mode extra and the request code are the same value, so the result comes back
                // under the number the viewer was started with.
                startActivityForResult(intentImgView, 400);
            } else {
                AppState.log(9, TAGG, " --- FILE_EXISTS / action=VIEW_PUB ");
                AppState.log(9, TAGG, " --- staring actReviewImg: code = View Pub");

                appState.changeState(TAGG, 521);
                intentImgView = new Intent(appState.packageName + ".actViewMedia");
                intentImgView.putExtra("mode", 450);
                startActivityForResult(intentImgView, 450);
            }

        } else {
            AppState.log(9, TAGG, " --- actResult_REVIEW(ACC|pub): --- call ASYNC-DOWN-BEGIN: type=" + appState.selectedRequest.prodType);

            if(appState.selectedRequest.prodType.equals("PhotoSet")) {
                appState.transitionState.photoSetStarted = 1;
            }

            // The type and action are passed on so the download keeps the same choice this method
            // would have made.
            new FileDownloadTask().execute(appState.selectedRequest.prodType, actionCode);
        }


        AppState.log(7, TAGG, " --- END ");
    }

    // =====================================================
    void handlePayResult(int par_reqCode, int par_ResCode, Intent data) {
        String TAGG = this.toString() + " onActResult_act_ViewPay: ";

        AppState.log(7, TAGG, " --- START: par_reqCode  = " + par_reqCode);
        AppState.log(7, TAGG, " --- START: par_ResCode  = " + par_ResCode);

        // This runs whatever the result code is, and it needs currentRequest to be set.
        copyAddress(appState.currentRequest.prodWorkerPayAddr, appState.currentRequest.taskOfferUnits);
        AppState.log(7, TAGG, " --- actResult_COPY_ADDR_to_PAY: end");

        AppState.log(7, TAGG, " --- END ");
    }

    // =====================================================
    void handleShareResult(int par_reqCode, int par_ResCode, Intent data) {
        String TAGG = this.toString() + " onActResult_act_ShareTask: ";

        AppState.log(7, TAGG, " --- START: par_reqCode  = " + par_reqCode);
        AppState.log(7, TAGG, " --- START: par_ResCode  = " + par_ResCode);

        // The share is logged before the chooser opens, so the log entry exists even if the user
        // backs out.
        postLogAction(appState.transitionState.transitionId, appState.dbUser.requestId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userId, "shareNewRequAgain", appState.currentRequest, 0, 0.0F, 0.0F, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");

        String locInfo = appState.reverseGeocodeCoords(appState.currentRequest.taskLat, appState.currentRequest.taskLon, "");

        // substring(0, 8) needs coordinate strings of at least 8 characters, for example
        // "48.1371542" gives "48.13715". Shorter strings throw StringIndexOutOfBoundsException.
        String share_1a_str = "Hey, I've requested a new " + appState.currentRequest.prodType +
                " via #" + appState.appName +
                " at lat=" + appState.currentRequest.taskLat.substring(0, 8) +
                " lon=" + appState.currentRequest.taskLon.substring(0, 8) + " " + locInfo + ". " + appState.appConfig.playSearchUrl +
                ". Come there and earn " + appState.formatAmount(appState.currentRequest.taskOffer, appState.currentRequest.taskOfferUnits, appState.currentRequest.taskBonus, true) +
                " reward!";
        AppState.log(9, TAGG, " --- share_1a_str: " + share_1a_str);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,share_1a_str);
        shareIntent.setType("text/plain");

        // createChooser makes the system ask for a target app every time, even if the user set a
        // default for text/plain.
        startActivityForResult(Intent.createChooser(shareIntent,"Share new Task via: "), 1010);

        AppState.log(7, TAGG, " --- END ");
    }

    // =====================================================
    void handleDeleteResult(int par_reqCode, int par_ResCode, Intent data) {
        String TAGG = this.toString() + " onActResult_act_DeleteTask: ";

        AppState.log(7, TAGG, " --- START: par_reqCode  = " + par_reqCode);
        AppState.log(7, TAGG, " --- START: par_ResCode  = " + par_ResCode);

        // The dialog does not block. The END log below is written before the user answers, and the
        // click handlers run later against whatever currentRequest is at that moment.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Please confirm!")
                .setMessage("Are you sure to DELETE this Task?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // TAGG is read inside the anonymous listener, so it has to stay
                        // effectively final.
                        AppState.log(9, TAGG, " --- Task DELETE confirmed !");

                        // Logging and archiving both read currentRequest, so they must run before
                        // it is set to null.
                        postLogAction(appState.transitionState.transitionId, appState.dbUser.requestId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userId, "deleteTask", appState.currentRequest, 0, 0.0F, 0.0F, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                        putRequState2(appState.currentRequest, "archived");

                        // The id is taken before currentRequest is cleared, because it cannot be
                        // read afterwards.
                        String delReqId = appState.currentRequest.requestId;
                        appState.archivedRequest = appState.removeRequestsById(delReqId);

                        appState.currentRequest = null;
                        // The target marker may already be null, so it is only cleared when
                        // present.
                        if (appState.markerTarget != null) {
                            AppState.log(9, TAGG, " --- Task DELETE confirmed: currActMarker != null, removing");
                            appState.markerTarget.a();
                            appState.markerTarget = null;
                        } else {
                            AppState.log(9, TAGG, " --- Task DELETE confirmed: currActMarker == NULL !!!");
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling changes no state.
                        AppState.log(9, TAGG, " --- Deletion CANCELLED");
                    }
                })
                .show();

        AppState.log(7, TAGG, " --- END ");
    }

}
