/*
 * Shows server task requests as clustered map markers and runs the task cycle from there: creating
 * a task by long-pressing the map, reserving one and capturing a photo, photo set or video,
 * uploading it, and downloading, accepting, rejecting or paying for delivered media. Start-up runs
 * checkTerms, then checkAllPermissions, whose four steps each call initMapState once
 * deviceInfo.isReady() is true. Every screen it launches reports back through onActivityResult,
 * which picks a handler by request code; those handlers start AsyncTask subclasses or plain
 * threads for server calls. State is shared through the AppGlobals and DeviceState singletons,
 * chiefly the stage number in transitionState, which most user actions require to be 250.
 */
package com.LorreLia.CamerLender;

import static com.LorreLia.CamerLender.AppGlobals.getStringIfHas;
import static com.LorreLia.CamerLender.AppGlobals.logMessage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import com.LorreLia.CamerLender.billing.BillingHelper;
import com.LorreLia.CamerLender.billing.BillingResult;
import com.LorreLia.CamerLender.billing.Event;
import com.LorreLia.CamerLender.billing.Inventory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location listener and its own listener for map clicks, long clicks,
 * camera idle and info-window clicks. onMapReady registers the map listeners and
 * updateLastBestLocation registers the location updates. Clicks on single task markers reach
 * onClusterItemClick through the ClusterManager.
 */
public class actMainMap extends AppCompatActivity
        implements LocationListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
                   GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
                   GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
                   ClusterManager.OnClusterClickListener<actMainMap.MarkerItem>,
                   ClusterManager.OnClusterItemClickListener<actMainMap.MarkerItem> {

    //
    // GLOBAL instances of DeviceState and AppGlobals
    //
    AppGlobals appState = AppGlobals.getInstance();
    /**
     * Both singletons are shared with every other screen of the app. onResume fetches them again
     * if either field has become null.
     */
    DeviceState deviceInfo = DeviceState.getInstance();

    /**
     * Null until onMapReady builds it. drawRequestMarkers and drawCurrentLocationMarker test for
     * null so they can run before the map is ready. onCameraIdle calls cluster() on it directly,
     * which works because onMapReady sets the camera-idle listener only after this field is
     * assigned.
     */
    private ClusterManager<MarkerItem> clusterManager;

    /**
     * One task on the map, in the form the ClusterManager handles. drawRequestMarkers fills it
     * from a request entry and from the title and snippet halves of buildMarkerText.
     * ClusterRenderer later passes the position, title and snippet to findRequestByMarker to find
     * that same request again.
     */
    public class MarkerItem implements ClusterItem {
        private final LatLng position;
        private final String title;
        private final String snippet;

        /**
         * The coordinates arrive already parsed from the request's taskLat and taskLon strings.
         * The LatLng is built once and never changed, so an item has to be rebuilt to move.
         */
        public MarkerItem(double lat, double lng, String title, String snippet) {
            this.position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
        }

        /**
         * The ClusterManager groups items by this position and places the rendered marker there.
         */
        @Override
        public LatLng getPosition() {
            return this.position;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public String getSnippet() {
            return this.snippet;
        }
    }

    /**
     * Reserved Photo and PhotoSet tasks reach this from the TaskLockTask dialog. It starts the
     * app's own capture screen by action name with request code FILE_CUSTOM_PHOTO, so the captured
     * photo comes back through onActivityResult to onCaptureResult.
     */
    private void takeCustomPhoto() {
        String func = this + " myCamCaptureImgAct(): ";
        AppGlobals.logMessage(7, func," --- START");
        AppGlobals.logMessage(7, func," --- calling CUSTOM cam photo");

        // Passing false refreshes the device location when a provider is on but does not call
        // initMapState again. When no provider is on, only the prompt to open the location
        // settings is shown.
        checkLocationSettings(false);
        Intent takePictureIntent = new Intent(appState.packageName+".actCustomPhotoTake");
        startActivityForResult(takePictureIntent,FILE_CUSTOM_PHOTO);

        AppGlobals.logMessage(7, func," --- END");
    }

    /**
     * Video tasks reach this from the TaskLockTask dialog. It asks the system video-capture app to
     * record into a file URI chosen by getOutputMediaUri from the request and user ids. The result
     * comes back under request code FILE_VIDEO and goes to onCaptureResult.
     */
    private void captureVideo() {
        String func = this + " myCamCaptureVidAct(): ";
        AppGlobals.logMessage(7, func," --- START");

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The URI is kept in appState.outputUri because the capture app writes to it directly.
        // Type 3 is passed together with the intent, the request id and the user id.
        appState.outputUri = appState.getOutputMediaUri(3,
                                                        takeVideoIntent,
                                                        appState.latestRequest.requestId,
                                                        appState.dbUser.id);

        // The configured default is clamped between the minimum and the maximum. With a default of
        // "30", a minimum of 5 and a maximum of 20, max gives 30 and min then gives 20 seconds. A
        // default that is not a whole number makes parseInt throw here, before any capture starts.
        int durationLimit = Integer.parseInt(appState.appConfig.videoDefaultSeconds);
        durationLimit = Math.max(durationLimit,appState.appConfig.videoMinSeconds);
        durationLimit = Math.min(durationLimit,appState.appConfig.videoMaxSeconds);

        takeVideoIntent.putExtra("return-data", true);
        // EXTRA_DURATION_LIMIT is in seconds. EXTRA_VIDEO_QUALITY 0 asks the capture app for low
        // quality.
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, appState.outputUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // FILE_VIDEO is 200. onActivityResult sends it to onCaptureResult, as it does with 100 and
        // FILE_CUSTOM_PHOTO.
        startActivityForResult(takeVideoIntent,FILE_VIDEO);

        AppGlobals.logMessage(7, func," --- END, UTI = "+appState.outputUri);
    }

    /**
     * Polls the GPS provider's cached fix with no wait between calls and returns the first fix
     * that is not null, or null if none appears. updateLastBestLocation calls it only when neither
     * provider gave a cached fix.
     */
    private Location getLastKnownLocationLoop() {
        String func = this + " svsLocation_getLastKnownLocation_Loop(): ";
        AppGlobals.logMessage(7, func," --- START");
        int count = 0;
        Location location = null;
        // count is 1 on the first pass and the loop goes on while it is at most 1000.
        // getLastKnownLocation is therefore called at most 1001 times.
        do {
            count++;
            AppGlobals.logMessage(10, func," --- loop "+count);

            location = appState.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        } while (location == null && count <= 1000);

        return location;
    }

    /**
     * Puts text on the clipboard with the API the running Android version has. Below API 11 it
     * uses the plain setText call, and from API 11 on it uses a ClipData labelled "Copied Text".
     * copyAddress uses it for payout addresses.
     */
    private void copyToClipboard(String text)
    {
        String func = this + " myCopy2Clipboard(): ";
        AppGlobals.logMessage(7, func, " --- START: ver = " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {// API 11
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

    /**
     * Runs after each successful file upload, called from FileUploadTask.onPostExecute. For a
     * PhotoSet it starts the upload of the next photo and returns. Once the counter passes the
     * photo count, or at once for any other media type, it reports the request as uploaded,
     * deletes the local files of a non-public task, offers to share and redraws the map.
     */
    void uploadPhotoSetLoop(){

        AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): "," --- START: phSet_uploCounter = "+appState.transitionState.uploadCounter);

        boolean isFinished = false;

        // Only PhotoSet uploads loop. Every other media type finishes on the first call.
        if(appState.latestRequest.prodType.equals("PhotoSet")) {

           // onCaptureResult sets uploadCounter to 1 before the first upload, so this increment
           // names the next photo. With taskPhsetNumPh "3", uploads 1, 2 and 3 end with the
           // counter at 2, 3 and 4, and 4 ends the loop.
           appState.transitionState.uploadCounter++;

            // taskPhsetNumPh is a string and is parsed again on each pass. A value that is not a
            // whole number throws here, on the UI thread that runs onPostExecute.
            if (appState.transitionState.uploadCounter <= Integer.parseInt(appState.latestRequest.taskPhsetNumPh)) {

                AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): ", " --- UploadNext: phSet_uploCounter = " + appState.transitionState.uploadCounter);

                //copy the required data from the global app state to temp data for upload.
                appState.mediaFileName = appState.photoFileNames[appState.transitionState.uploadCounter-1];
                // The arrays are zero-based while the counter starts at 1, hence the minus one.
                // FileUploadTask reads mediaFileName and mediaFile, so both are set before it
                // starts.
                appState.mediaFile = appState.photoSetFiles[appState.transitionState.uploadCounter-1];

                // Each upload calls back into this method when it succeeds, so the photos go up
                // one after another and never in parallel. A failed upload ends the chain inside
                // FileUploadTask instead.
                new FileUploadTask().execute();
            } else {
                isFinished = true;
            }

        }
        else
            isFinished = true;

        if(isFinished)
         {
            AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): ", " --- UploadEnd: DO LAST");

            // Stage 2660 marks the end of the upload, before the follow-up server calls.
            appState.changeState(" myPhotoSet_UploadLoop(): " , 2660);

            // The current user becomes the worker. The payout address is picked by the offer's
            // unit code: empty for vTok, the stored pUSD/pEUR address for those two, and the
            // matching coin address for BTC, LTC and ETH. Any other unit leaves prodWorkerPayAddr
            // as it was.
            appState.latestRequest.prodWorkerId = appState.dbUser.id;

            if (appState.latestRequest.taskOfferUnits.equals("vTok")) {
                appState.latestRequest.prodWorkerPayAddr = "";
            }
            if (    appState.latestRequest.taskOfferUnits.equals("pUSD") ||
                    appState.latestRequest.taskOfferUnits.equals("pEUR")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.payAddrPPal;
            }
            if (appState.latestRequest.taskOfferUnits.equals("BTC")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.addrBtc;
            }
            if (appState.latestRequest.taskOfferUnits.equals("LTC")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.addrLtc;
            }
            if (appState.latestRequest.taskOfferUnits.equals("ETH")) {
                appState.latestRequest.prodWorkerPayAddr = appState.dbUser.addrEth;
            }

            // Sends the worker id, payout address and direction data together with
            // appState.currentLatLng, the point refreshMapAndDraw also centres the loaded area on,
            // rather than the device location.
            putRequDetails(appState.latestRequest,
                    appState.currentLatLng.latitude,
                    appState.currentLatLng.longitude);

            // putRequState marks the entry and requestList as uploaded at once. It then sends the
            // change on its own thread, which sets the stage to 250 after the server answers.
            putRequState(appState.latestRequest, "uploaded");


            // Posted with zero amounts. uploadTaskMediaOk is one of the actions listed for log
            // level 2, so it reaches the server at levels 2, 3 and 4 and above, but not at level
            // 1.
            postLogAction(appState.transitionState.stateCurrent,
                    appState.dbUser.id,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.balance,
                    "uploadTaskMediaOk",
                    appState.latestRequest,
                    0, 0, 0, 0,
                    deviceInfo.longitude,
                    deviceInfo.latitude,
                    "",
                    "",
                    "",
                    "");

            //
            //  DELETE the LOCAL MEDIA FILE, if prod_public=0
            //
            AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- check/delete file: prod_public = " + appState.latestRequest.prodPublic);
            AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- check/delete file: NO = " + "0");

            // A task whose prodPublic is "0" keeps no local copy. The PhotoSet branch deletes
            // every slot up to taskPhsetNumPh, and the other branch deletes the single mediaFile.
            // A public task keeps its files.
            if (appState.latestRequest.prodPublic.equals("0")) {
                AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- check/delete file: DELETING file !!!");

                //remove all the photos for photoSets, else the single media file.
                if (appState.latestRequest.prodType.equals("PhotoSet")) {
                    // deleteFile is given each slot's File in turn, and slots past the photo count
                    // are left alone.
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
                // Sharing needs both the pref, which counts as on when it was never stored, and a
                // public task. The chooser returns under 1020, and handleShareChooserResult logs
                // the share and clears latestRequest only on an OK result. Without sharing,
                // latestRequest is cleared here.
                String strAddress = appState.reverseGeocodeCoords(appState.latestRequest.taskLat,
                        appState.latestRequest.taskLon, "");


                // Each coordinate is cut to its first eight characters, or kept whole when
                // shorter, so "-12.3456789" becomes "-12.3456". formatAmount gets the offer, the
                // unit, the bonus and true.
                String shareText = "Hey, I've delivered "
                        + appState.latestRequest.prodType
                        + " via #" + appState.APP_NAME
                        + " at lat="
                        + appState.latestRequest.taskLat.substring(0, Math.min(8, appState.latestRequest.taskLat.length()))
                        + " lon="
                        + appState.latestRequest.taskLon.substring(0, Math.min(8, appState.latestRequest.taskLon.length())) + " "
                        + strAddress
                        + ". "
                        + appState.appConfig.playSearchUrl
                        + " There I've earned "
                        + appState.formatAmount(appState.latestRequest.taskOffer, appState.latestRequest.taskOfferUnits, appState.latestRequest.taskBonus, true)
                        + "!";

                AppGlobals.logMessage(9, " myPhotoSet_UploadLoop(): ", " --- share_2_str: " + shareText);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                startActivityForResult(Intent.createChooser(shareIntent, "Share media delivery via: "), 1020);
            } else {
                appState.latestRequest = null;
            }

            deviceInfo.cleanMemory();
            // FileUploadTask.onPreExecute set the marker to twice startFactor, and twice endFactor
            // closes that pair.
            appState.transitionState.progressMarker = 2 * appState.transitionState.endFactor;

            // The redraw ends by setting the stage to 250 and placing the location marker again.
            drawRequestMarkers(appState.requestList);

        }

        AppGlobals.logMessage(7, " myPhotoSet_UploadLoop(): ", " --- END");

    }

    /**
     * Picks the device location from the cached GPS and network fixes. It falls back to polling
     * and then to the stored home coordinates, and copies the result into deviceInfo's latitude,
     * longitude and latLng. On its first call it also registers this activity for location
     * updates. checkLocationSettings and onLocationChanged call it.
     */
    void updateLastBestLocation() {
        String func = this + " svsLocation_getLastBestLocation(): ";
        AppGlobals.logMessage(7, func, " --- START");

        Location locGPS = null;
        Location locNet = null;

        // The two providers are tested separately, and either one being on is enough to read the
        // cached fixes.
        Boolean isGPSEnabled = appState.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean isNetworkEnabled = appState.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        AppGlobals.logMessage(3, func, " --- GPS isEnabled ? " + isGPSEnabled);
        AppGlobals.logMessage(3, func, " --- NET isEnabled ? " + isNetworkEnabled);

        // With neither provider on, both fixes stay null and the fallbacks below decide the
        // location.
        if (isGPSEnabled || isNetworkEnabled) {
            // From Android 6 (API 23) location needs a runtime grant. Without one,
            // getLastKnownLocation is not called and both fixes stay null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                     ContextCompat.checkSelfPermission(AppGlobals.appContext,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED )
              {
                AppGlobals.logMessage(3, func, " --- GPS: NOT enabled or NO permiss - should NOT come here !!!!!!");
              }
            else {
                // Both cached fixes are read without waiting for a new one, and either may be
                // null.
                locGPS = appState.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                locNet = appState.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        else {
            AppGlobals.logMessage(3, func, " --- GPS: NOT enabled or NO permiss - should NOT come here !!!!!!");

        }

        AppGlobals.logMessage(3, func, " --- locGPS = " + locGPS);
        AppGlobals.logMessage(3, func, " --- locNET = " + locNet);
        // Milliseconds since the epoch. Each fix's getTime() is compared with it to get the fix's
        // age in seconds.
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

            // For example, a GPS fix that is 10 seconds old wins over any network fix. One that is
            // 40 seconds old loses to a network fix, however old that fix is, and still wins when
            // there is no network fix.
            deviceInfo.location = locGPS;
            AppGlobals.logMessage(3, func, " --- Chosen GPS !");
        }
        else {
            // When GPS is not chosen this takes the network fix as it is, which is null when there
            // was no network fix either.
            deviceInfo.location = locNet;
            AppGlobals.logMessage(3, func, " --- Chosen NET !");
        }

        // Runs only when neither provider gave a cached fix, and the polling loop can still return
        // null.
        if (locGPS == null && locNet == null) {
            AppGlobals.logMessage(3, func, " --- BOTH OLD are NULL -> calling myGetLastKnownLocation()");
            deviceInfo.location = getLastKnownLocationLoop();
        }

        // The last fallback is a Location with an empty provider name, placed at the home
        // coordinates.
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
            // deviceInfo.location was set by the blocks above, so this branch copies its
            // coordinates into the separate longitude, latitude and latLng fields. Map drawing,
            // logging and the server calls read those fields.
            deviceInfo.longitude = deviceInfo.location.getLongitude();
            deviceInfo.latitude = deviceInfo.location.getLatitude();
            deviceInfo.latLng = new LatLng(deviceInfo.location.getLatitude(), deviceInfo.location.getLongitude());

            AppGlobals.logMessage(3, func, " --- gpsCurrDevLocation is NOT null and set OK !");
        }

        // Updates are requested only on the first call, because gpsReady is set true right after
        // and onLocationChanged ignores updates until it is. Both providers report to this
        // activity every 1000 ms with no minimum distance.
        if (!deviceInfo.gpsReady) {
            AppGlobals.logMessage(7, func, " --- devReady_GPS = false, now calling to myLocMgr.reqLocaUpdates()");
            appState.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            appState.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            AppGlobals.logMessage(3, func, " --- requested ONCE LocUpdates from myLocMgr !!!");
        }
        deviceInfo.gpsReady = true;

        AppGlobals.logMessage(7, func, " --- END");

    }

    /**
     * Builds, shows and returns a progress dialog that the user cannot cancel, and the caller has
     * to dismiss it. progStyle 0 is ProgressDialog.STYLE_SPINNER and is indeterminate. 1 is
     * STYLE_HORIZONTAL with a percentage bar, which the upload and download tasks use so that the
     * percentages they publish are shown.
     */
    ProgressDialog createProgressDialog( int progValue,
                                         int progStyle,
                                         String msgText) {
        String func = this + " myCreateProgressDialog(): ";
        AppGlobals.logMessage(9, func, " --- START " + msgText);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msgText);
        progressDialog.setProgressStyle(progStyle);
        progressDialog.setIndeterminate(progStyle == ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(progValue);
        progressDialog.show();

        AppGlobals.logMessage(9, func, " --- END ");
        return progressDialog;
    }

    /**
     * Handles the four share choosers. 1010 is a new or re-shared task, 1020 delivered media and
     * 1030 accepted media; each is logged and its request field cleared. 1040 is the share offered
     * on the credits screen and awards 100 credits.
     */
    void handleShareChooserResult(int par_reqCode,
                              int par_ResCode,
                              Intent data) {
        String func = this + " onActResult_: ";

        AppGlobals.logMessage(7, func," --- START: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage(7, func," --- START: par_ResCode  = "+ par_ResCode);
        AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: par_ResCode  = " + par_ResCode);

        // Any result other than OK only shows a toast, and the request fields keep their values.
        if (par_ResCode != RESULT_OK) {
            AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: resu=CANCEL");
            Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
        } else {
            AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: resu=OK");

            if (par_reqCode == 1010) {
                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId, appState.dbUser.balance,
                        "shareNewRequ",
                        appState.lockedRequest, 0, 0, 0, 0,
                        deviceInfo.longitude,
                        deviceInfo.latitude, "", "", "", "");

                // NewRequestPoster keeps lockedRequest after posting so this log entry can carry
                // it, and it is released here.
                appState.lockedRequest = null;
            }

            if (par_reqCode == 1020) {
                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId, appState.dbUser.balance,
                        "shareCapturedMedia",
                        appState.latestRequest, 0, 0, 0, 0,
                        deviceInfo.longitude,
                        deviceInfo.latitude, "", "", "", "");

                appState.latestRequest = null;
            }

            if (par_reqCode == 1030) {
                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId, appState.dbUser.balance,
                        "shareAcceptedMedia",
                        appState.acceptedRequest, 0, 0, 0, 0,
                        deviceInfo.longitude,
                        deviceInfo.latitude, "", "", "", "");

                // onReviewResult set acceptedRequest just before opening this chooser, because it
                // clears selectedRequest straight afterwards.
                appState.acceptedRequest = null;
            }

            // The share reward: dbUser.shared becomes "1" and the balance rises by 100.
            // putUserUpdate sends both and moves the stage to 250 once the server answers. The log
            // entry uses the configured promoAwardKey as its action name and 100 as the bonus.
            if (par_reqCode == 1040) {
                AppGlobals.logMessage(7, func," --- ACT_RESULT_SHAREx: resu=OK / Tokens for SHARING");
                appState.dbUser.shared = "1";

                appState.dbUser.balance = appState.dbUser.balance + 100;
                // putUserUpdate sends nothing unless the user is logged in, found in the database
                // and not banned. The local balance has already been raised in either case.
                putUserUpdate(appState.dbUser.id, appState.dbUser.state, false,
                              appState.dbUser.balance,
                              250,
                              deviceInfo.location.getLongitude(),
                              deviceInfo.location.getLatitude(),
                              false, "","","","","");


                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.balance,
                        appState.appConfig.promoAwardKey,
                        appState.pendingRequest,
                        0, 0, 0, 100,
                        deviceInfo.longitude,
                        deviceInfo.latitude, "", "", "", "");

                // Notification id 1 is shared with the purchase and funding notices, so each new
                // notice replaces the one before it.
                appState.notificationBuilder.setContentText("100 virtual credits awarded");
                appState.notificationManager.notify(1, appState.notificationBuilder.build());
            }
        }
        AppGlobals.logMessage(7, func," --- END_code");
    }

    /*
    *  Posts an action log entry to the server on a background thread.
    *  Log level 4 and above posts every action, level 3 every action but the login/terms ones,
    *  levels 2 and 1 only the actions listed for them.
    */
    void postLogAction(int app_state, String u_id, String u_mobile, String
            u_andro_id, int u_balance, String app_action, final AppGlobals.RequestEntry
            currObj, int amount_bought, float amount_spent, float
            amount_earned, int bonus_earned, final double curr_lon, final
                       double curr_lat, String u_pay_addr_PPal, String u_pay_addr_BTC, String
                               u_pay_addr_LTC, String u_pay_addr_ETH) {

        // Each parameter is copied into a final local that the Runnable below captures.
        final String logTag =  this.toString() + " myDbLogAction_Post_Thread(): ";

        final int state = app_state;
        final String userId = u_id;
        final String userMobile = u_mobile;
        final String androidId = u_andro_id;
        final int balance = u_balance;
        final String action = app_action;
        // Without a request, the placeholder's empty ids and zero coordinates are posted.
        final AppGlobals.RequestEntry request = currObj != null ? currObj : new AppGlobals.RequestEntry(true);
        final int bought = amount_bought;
        final float spent = amount_spent;
        final float earned = amount_earned;
        final int bonus = bonus_earned;
        final double lon = curr_lon;
        final double lat = curr_lat;
        final String payPal = u_pay_addr_PPal;
        final String btc = u_pay_addr_BTC;
        final String ltc = u_pay_addr_LTC;
        final String eth = u_pay_addr_ETH;

        AppGlobals.logMessage(7, logTag, " --- START: APP_LOG_ACT = " + appState.appConfig.logActionLevel);

        // logActionLevel acts as the log level here. At 4 or above every action posts. At 3 all but
        // the four login/terms/cancel actions post. At 2 and 1 only the listed actions post. At 0
        // or below nothing is posted.
        if( (appState.appConfig.logActionLevel >= 4) ||
                ((appState.appConfig.logActionLevel == 3) &&
                        !((action.equals("cancelLogin")) || (action.equals("cancelTC")) || (action.equals("dbUserAuthOk")) || (action.equals("buyCancel")) )) ||
                ((appState.appConfig.logActionLevel == 2) &&
                        ( (action.equals("oplataSetupFail")) || (action.equals("oplataTransFail")) || (action.equals("getTaskListFail")) || (action.equals("dbUserAuthErr")) || (action.equals("buyTokens")) || (action.equals("postNewRequOk")) || (action.equals("postNewRequErr")) || (action.equals("acceptTaskMedia")) ||
                                (action.equals("lockErrMediaType")) || (action.equals("lockErrBadData")) || (action.equals("lockErrNoFile")) || (action.equals("lockErrUploadFails")) || (action.equals("downloadFailed")) || (action.equals("getActListFail")) ||
                                (action.equals("buyTokens")) || (action.equals("rejectTaskMedia")) || (action.equals("uploadTaskMediaOk")) )) ||
                ((appState.appConfig.logActionLevel == 1) &&
                        ( (action.equals("buyTokens")) || (action.equals("postNewRequOk")) || (action.equals("acceptTaskMedia")) ) ))
        {
            AppGlobals.logMessage(7, logTag, " --- inside IF (App_Log_Act)");

            // The city is looked up here, on the calling thread, before the background thread
            // starts. It stays "unknown" when there is no request or the request lacks
            // coordinates. The null test is on currObj itself, not on the placeholder entry.
            String actCity = "unknown";
            if ((currObj != null) && (currObj.taskLat != null) && (currObj.taskLon != null))

            {
                actCity = appState.reverseGeocodeCoords(currObj.taskLat,
                        currObj.taskLon, "unknown");
            }

            final String city = actCity;

            // Only the four pay addresses and the city are URL-encoded. Every other value,
            // including the action and the request fields, goes into the form string as it stands.
            Runnable myAppLogActRunnab = new Runnable() {
                public void run() {

                    AppGlobals.logMessage(7, logTag, " --- LogAct / POST: calling API:  ");

                    try {
                        // callApi gets a label, the URL, the HTTP method and the form string. Its
                        // reply is logged only when it is not null.
                        String response = appState.callApi("LogAction/post",
                                "https://backend.example:9903/v04/logAction/",
                                "POST",
                                "signa=YOUR_API_SIGNATURE" +
                                        "&app_state=" + state +
                                        "&app_action=" + action +
                                        "&app_ver=" + appState.appVersion +
                                        "&u_id=" + userId +
                                        "&u_balance=" + balance +
                                        "&u_mobile=" + userMobile +
                                        "&u_andro_id=" + androidId +
                                        "&u_pay_addr_PPal=" + URLEncoder.encode(payPal, "utf-8") +
                                        "&u_pay_addr_BTC=" + URLEncoder.encode(btc, "utf-8") +
                                        "&u_pay_addr_LTC=" + URLEncoder.encode(ltc, "utf-8") +
                                        "&u_pay_addr_ETH=" + URLEncoder.encode(eth, "utf-8") +

                                        "&requ_id=" + request.requestId +
                                        "&requ_state=" + request.requestState +
                                        "&requ_state_by=" + request.requestStateBy +
                                        "&requ_state_date=" + request.requestStateDate +
                                        "&task_city=" + URLEncoder.encode(city, "utf-8") +
                                        "&task_lat=" + request.taskLat +
                                        "&task_lon=" + request.taskLon +
                                        "&task_offer=" + request.taskOffer +
                                        "&task_offer_units=" + request.taskOfferUnits +
                                        "&amount_bought=" + bought +
                                        "&amount_spent=" + spent +
                                        "&amount_refund=0" +
                                        "&amount_earned=" + earned +
                                        "&bonus_earned=" + bonus +
                                        "&curr_lon=" + lon +
                                        "&curr_lat=" + lat +
                                        "&prod_file=" + request.prodFile
                        );

                        if (response != null) {
                            AppGlobals.logMessage(1, logTag, " --- LogAct / POST: OK res9 = " + response);
                        }
                    } catch (UnsupportedEncodingException e) {
                        AppGlobals.logMessage(5, logTag, " --- LogAct / POST: Exception: UnsupportedEncoding: " + e.getMessage());
                    } catch (Exception e) {
                        AppGlobals.logMessage(5, logTag, " --- LogAct / POST: Exception: " + e.getMessage());
                    }

                }
            };

            // Fire and forget: the caller goes on at once and nothing reports back. Two quick
            // calls may reach the server in either order.
            new Thread(myAppLogActRunnab).start();

        }

        AppGlobals.logMessage(7, logTag, " --- END");
    }

    // Consumes a purchase through the billing helper; logs and reports a failure when it can not be started.
    void startConsumption(final Event par_pokup) {

        // gpsEnabled, checked next, is loaded from the APP_CONF__USE_GOOGLE_PAY config key. When
        // it is false, every billing call in this class is skipped, here and in startPurchase,
        // startPaymentSetup and disposePayment.
        final String TAG = "myOplataNachatPotreblenie %%%%%%%%%%%%%%% ";
        boolean err_sw = false;

        AppGlobals.logMessage(7, TAG, "--- START: " );

        if (!appState.appConfig.gpsEnabled) {
            AppGlobals.logMessage(7, TAG, "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }

        // startPurchase's listener passes its purchase on even when the purchase failed, so a null
        // purchase can arrive here. It ends with error -210.
        if (par_pokup == null) {
            AppGlobals.logMessage(5, TAG, " par_pokup = NULL !!! " );
            Toast.makeText(AppGlobals.appContext,  "Transaction FAILED / error =  -210", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            AppGlobals.logMessage(9, TAG, "svsPomoshnik.ZapuskPotrebleniya " );
            // consumeAsync returns at once and the listener runs later with the outcome. The
            // catches below see only exceptions thrown while the consumption is being started.
            appState.pendingLists.billingHelper.consumeAsync(par_pokup,
                    new BillingHelper.ConsumeListener() {
                        @Override
                        public void onConsume(Event ppp_rez, BillingResult
                                                              res_res) {

                            if(res_res.isSuccess()) {

                                AppGlobals.logMessage(3, TAG + " *** myZakonchilPotreblenieSluhach *** ", "--- Potreblenie zakonch OK: ");
                                // The notification text was set earlier, for example by the
                                // purchase listener to the number of credits bought, so this
                                // notice shows that text again.
                                AppGlobals.notificationManager.notify(1, AppGlobals.notificationBuilder.build());
                            }
                            else
                            {
                                AppGlobals.logMessage(5, TAG + " *** myZakonchilPotreblenieSluhach *** ", "--- Potreblenie zakonch ERR: " + res_res.toString());
                                Toast.makeText(AppGlobals.appContext,  "Transaction FAILED / error =  -220", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
        catch (IllegalStateException e){
                AppGlobals.logMessage(5, TAG , "svsPomoshnik.ZapuskPotrebleniya: EXCEPTION/state: " + e.getMessage());
                e.printStackTrace();
                err_sw = true;
        } catch (BillingHelper.BillingException w) {
            AppGlobals.logMessage(5, TAG , "svsPomoshnik.ZapuskPotrebleniya: EXCEPTION/progr: " + w.getMessage());
            w.printStackTrace();
            err_sw = true;
        } catch (Exception q) {
            AppGlobals.logMessage(5, TAG , "svsPomoshnik.ZapuskPotrebleniya: EXCEPTION/anyEx: " + q.getMessage());
            q.printStackTrace();
            err_sw = true;
        }

        // Each failure to start is logged as oplataTransFail with -150 as both amounts and then
        // shown as error -150.
        if(err_sw) {

            postLogAction(appState.transitionState.stateCurrent,
                    appState.dbUser.id,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.balance,
                    "oplataTransFail",

                    appState.pendingRequest,
                    -150,// amount_bought
                    -150,// amount_spent
                    0,// amount_earned
                    0,// bonus_earned
                    deviceInfo.longitude,// curr_lon
                    deviceInfo.latitude,// curr_lat
                    "",
                    "",
                    "",
                    ""// u_pay_addr_PPal, u_pay_addr_BTC, u_pay_addr_LTC, u_pay_addr_ETH
            );
            Toast.makeText(AppGlobals.appContext,  "Transaction FAILED / error =  -150", Toast.LENGTH_SHORT).show();
        }

        AppGlobals.logMessage(7, TAG , "--- END: " );
    }//END: myOplataNachatPotreblenie

    /*
    * ---------------------------------- SERVER SIDE FUNCTIONS ----------------------------------------
    * */
    void putRequDetails(final AppGlobals.RequestEntry currObj, final double curr_lat, final double curr_lon) {

        final String logTag =  this.toString() + " myDbRequ_PutDetails_Thread(): ";
        // The background Runnable captures the final parameters. The request object
        // itself is shared, so later changes to it before the thread reads it are seen.

        AppGlobals.logMessage(7, logTag, " --- START");
        Runnable myDbRequPutDetRunnab = new Runnable() {
            public void run() {

                AppGlobals.logMessage(7,logTag, " --- calling API: REQU / PUT / DETAILS: "+ appState.mediaFileName);

                try {
                    // The URL carries the request id and the current user id. Only the device's
                    // time-zone name is URL-encoded, and mediaFileName is only logged. The
                    // caller's latitude and longitude go as prod_lat and prod_lon, next to the
                    // task's own longitude.
                    String response = appState.callApi("REQU/put/Det",
                            "https://backend.example:9903/v02/requ/" +  currObj.requestId + "/d/" + appState.dbUser.id,
                            "PUT",
                            "signa=YOUR_API_SIGNATURE" +
                                    "&prod_tz=" + URLEncoder.encode(deviceInfo.timeZoneName, "utf-8") +
                                    "&prod_lat=" + curr_lat +
                                    "&prod_lon=" + curr_lon +
                                    "&task_lon=" + currObj.taskLon +

                                    "&prod_dire=" + currObj.prodDirection +
                                    "&prod_proxim=" + currObj.prodProximity +
                                    "&prod_orient=" + currObj.prodOrientation +

                                    "&prod_worker_id=" + currObj.prodWorkerId +
                                    "&prod_worker_pay_addr=" + currObj.prodWorkerPayAddr
                    );
                    if (response != null) {
                        AppGlobals.logMessage(1,logTag, " --- REQU / PUT / DET: res6 = " + response);
                    }

                } catch (UnsupportedEncodingException e) {
                    AppGlobals.logMessage(5,logTag, " --- EXCEPTION: unSupportedEncoding: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        };

        // Returns before the server answers, and nothing reports success or failure back to the
        // caller.
        new Thread(myDbRequPutDetRunnab).start();

        AppGlobals.logMessage(7, logTag, " --- END");
    }

    /**
     * Changes a request's state. The entry and requestList are updated at once on the calling
     * thread; a background PUT then tells the server, after which the stage becomes 250. Callers
     * use it for the states locked, pending, uploaded, delivered, accepted, rewarded and archived.
     */
    void putRequState(final AppGlobals.RequestEntry currObj, String requStateNew) {

        final String logTag =  this.toString() + " myDbRequ_PutState_Thread(): ";

        final String state = requStateNew;

        AppGlobals.logMessage(7, logTag, " --- START: for rid = " + currObj.requestId + " set State = " + state);

        // requestStateBy becomes the current user on every state change, whoever owns the request.
        currObj.requestState = requStateNew;
        currObj.requestStateBy = appState.dbUser.id;
        // overwriteRequestById returns the list to keep, and assigning it back here is what the
        // next redraw draws from.
        appState.requestList = appState.overwriteRequestById(currObj.requestId, currObj);
        Runnable myDbRequPutStateRunnab = new Runnable() {
            public void run() {
                String runLogTag = " myDbRequ_PutState_Thread::run(): ";
                try {
                    AppGlobals.logMessage(7, runLogTag, " --- calling API: REQU / PUT / state: GENERAL ");
                    // The PUT sends the new state, the acting user, the task's latest date
                    // (URL-encoded) and its longitude.
                    String response = appState.callApi("REQU/put/State",
                            "https://backend.example:9903/v04/requ/" + currObj.requestId + "/s",
                            "PUT",
                            "signa=YOUR_API_SIGNATURE&requ_state_by=" + appState.dbUser.id +
                                    "&requ_state=" + state +
                                    "&task_date_max=" + URLEncoder.encode(currObj.taskDateMax, "utf-8") +
                                    "&task_lon=" + currObj.taskLon
                    );
                    if (response != null) {
                        AppGlobals.logMessage(1, runLogTag, " --- REQU / PUT / state: res5 = " + response);
                    }
                    // Reached whether or not the server replied, but only after the call has
                    // returned, and from this background thread. Until then, actions that need
                    // stage 250 stay blocked. A thrown exception skips this line and leaves the
                    // stage as it was.
                    appState.changeState(runLogTag, 250);
                } catch (Exception e) {
                    AppGlobals.logMessage(5, runLogTag, " --- EXCEPTION: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        };

        new Thread(myDbRequPutStateRunnab).start();
        AppGlobals.logMessage(7, logTag, " --- END");
    }

    /**
     * Called once the fragment's map exists, after initMapState has asked for it. It stores the
     * map, moves the camera to the device position at the configured start zoom, wires the
     * listeners and builds the ClusterManager with its renderer. The stage goes from 140 to 150.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        final String logTag = this.toString() + " onMapReady(): ";
        AppGlobals.logMessage(7, logTag, " --- START");
        appState.changeState(logTag,140);

        appState.setGoogleMap(googleMap);
        // deviceInfo.latLng is the position updateLastBestLocation last chose. mapInitZoom comes
        // from the server config.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceInfo.latLng, appState.appConfig.mapInitZoom));

        // The activity registers itself as these listeners, since it implements
        // several listener interfaces.
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        AppGlobals.logMessage(9, logTag, " --- Setup MAP_CLUSTER before");
        // Built with the application context and this map. drawRequestMarkers adds items to it,
        // and onCameraIdle re-clusters them.
        clusterManager = new ClusterManager<MarkerItem>(AppGlobals.appContext, googleMap);
        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        googleMap.setOnCameraIdleListener(this);
        // Marker clicks go to the ClusterManager, which calls onClusterItemClick for a single task
        // marker.
        googleMap.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterItemClickListener(this);
        // Info-window clicks come here directly, both for cluster markers and for the markers
        // placed straight on the map: the new-task marker and the location marker.
        googleMap.setOnInfoWindowClickListener(this);
        // Markers creating
        // The renderer must be set before items are added, so markers are drawn through it.
        clusterManager.setRenderer(new ClusterRenderer(this, googleMap, clusterManager));
        AppGlobals.logMessage(9, logTag, " --- Setup MAP_CLUSTER after");

        appState.changeState(logTag,150);

        AppGlobals.logMessage(7, logTag, " --- END: " + googleMap.getCameraPosition().target.toString());
    }

    @Override
    public void onMapClick(LatLng latLng) {
        final String logTag = this.toString() + " onMapClick(): ";

        AppGlobals.logMessage(7, logTag, " --- START");

        if (appState.markerMine == null) {
            AppGlobals.logMessage(9, logTag, " --- NULL");
        }
        else {
            AppGlobals.logMessage(9, logTag, " --- NOT null");
            // remove() takes the pin off the map. The field is cleared as well so that
            // onInfoWindowClick stops taking the create path.
            appState.markerMine.remove();
            appState.markerMine = null;
        }
        AppGlobals.logMessage(7, logTag, " --- END");
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        final String logTag = this.toString() + ":onInfoWindowClick(): ";

        AppGlobals.logMessage(7, logTag, " --- START ");
        appState.markerTarget = marker;
        // Position equality with locationMarker uses exact double comparison, so only the marker at
        // that same point is skipped. locationMarker must be non-null here. markerTarget is set
        // before this check, so it holds the clicked marker even when the method returns early.
        if ((marker.getPosition().latitude == appState.locationMarker.getPosition().latitude)
                && (marker.getPosition().longitude == appState.locationMarker.getPosition().longitude)) {
            AppGlobals.logMessage(7, logTag, " --- it is CurrentLocationMarker -- return ! ");
            return;
        }

        // With checkAppState on in the config, the form opens only at stage 250. Any other stage
        // means a server call is still running, and only a notice is shown.
        if ((appState.appConfig.checkAppState) && (appState.transitionState.stateCurrent != 250 )) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Data is being syncronized with server... Please repeat a little later");
            AppGlobals.logMessage(7, logTag, " --- WRONG_STATE !!! "+appState.transitionState.stateCurrent);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }
        else {

            Intent myIntent;
            int formMode;

            // Any info-window click takes the create path while markerMine exists, because the
            // test is on that field rather than on the tapped marker.
            if (appState.markerMine != null) {
                AppGlobals.logMessage(9, logTag, " --- CREATE NEW TASK ");

                // A user who is not logged in, or not found in the database, is offered the login
                // screen, and the new-task marker is removed from the map.
                if ((!appState.appUserState.isFoundInDb)||(!appState.appUserState.loggedIn)){
                    showLoginPrompt("Create new Task?", "Please login to create new Task", true);
                    appState.markerMine.remove();
                    appState.markerMine = null;
                    return;
                }

                // A debtor owes a reward on an earlier task. The dialog shows the amount and
                // address from getPaymentMessage and offers to copy the address and open the
                // payment page.
                if( appState.dbUser.state.equals("debtor") ) {
                    AppGlobals.logMessage(9, logTag, " --- Can not create new REQU because you are DEBTOR @@@@@@@@@@ ");
                    String message = "You can not create new tasks until you pay the reward on your past task!"+getPaymentMessage();
                    (new AlertDialog.Builder(this))
                            .setTitle("You have to pay reward!")
                            .setMessage(message)
                            .setPositiveButton("Copy Address", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i){
                                    AppGlobals.logMessage(9, logTag, " --- OK COPY ADDR");
                                    // The address and unit are the debtor details stored on the
                                    // user record.
                                    copyAddress(appState.dbUser.debtorPayAddr, appState.dbUser.debtorPayUnits);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    appState.markerMine.remove();
                    appState.markerMine = null;
                    return;
                }
                // Stage 310 holds while the create form is open, and handleNewRequestResult moves
                // on from it.
                appState.changeState(logTag, 310);
                myIntent = new Intent(appState.packageName+".actRequForm");
                // 300 is both the form's mode and the request code that onActivityResult routes to
                // handleNewRequestResult.
                formMode = 300;
            } else {
                AppGlobals.logMessage(9, logTag, " --- VIEW EXISTING TASK");

                // The request is looked up by the marker's position, id and title. No match means
                // the marker is not a task, and nothing opens.
                appState.currentRequest = appState.findRequestByMarker(marker.getPosition(), marker.getId(), marker.getTitle());
                if ( appState.currentRequest == null) {
                    AppGlobals.logMessage(9, logTag, " --- svsGlo.myCurrMap_RequObj == null  --> return !!!");
                    return;
                } else {
                    AppGlobals.logMessage(9, logTag, " --- myself: " + appState.dbUser.id);

                    AppGlobals.logMessage(9, logTag, " --- UserId: " + appState.currentRequest.userId);
                    AppGlobals.logMessage(9, logTag, " --- uAndId: " + appState.currentRequest.userAndroidId);
                    AppGlobals.logMessage(9, logTag, " --- RequId: " + appState.currentRequest.requestId);
                    AppGlobals.logMessage(9, logTag, " --- RequSt: " + "[" + appState.currentRequest.requestState + "]");
                    AppGlobals.logMessage(9, logTag, " --- pType:  " + appState.currentRequest.prodType);
                    AppGlobals.logMessage(9, logTag, " --- pFile:  " + appState.currentRequest.prodFile);
                    AppGlobals.logMessage(9, logTag, " --- D2utc:  " + appState.currentRequest.taskDateMax);
                    AppGlobals.logMessage(9, logTag, " --- D1utc:  " + appState.currentRequest.taskDateMin);
                }

                // Refreshes the device location, without restarting the map set-up, before the
                // form is shown.
                this.checkLocationSettings(false);

                // Someone else's pending task needs a payout address for the offer's currency
                if (!appState.currentRequest.userId.equals(appState.dbUser.id) &&
                        appState.currentRequest.requestState.equals("pending") &&
                        ( ((appState.currentRequest.taskOfferUnits.equals("pUSD")) || (appState.currentRequest.taskOfferUnits.equals("pEUR"))) && (appState.dbUser.payAddrPPal.equals(""))
                                || ((appState.currentRequest.taskOfferUnits.equals("BTC")) && (appState.dbUser.addrBtc.equals("")))
                                || ((appState.currentRequest.taskOfferUnits.equals("LTC")) && (appState.dbUser.addrLtc.equals("")))
                                || ((appState.currentRequest.taskOfferUnits.equals("ETH")) && (appState.dbUser.addrEth.equals(""))) )
                        )
                {

                    AppGlobals.logMessage(9, logTag, " --- Can not view REQU because empty PAY_ADDR_xxx");

                    (new AlertDialog.Builder(this))
                            .setTitle("User Data is missed !")
                            .setMessage("To take this task, please have filled your "
                                    +appState.currentRequest.taskOfferUnits.replace("pUSD", "PayPal").replace("pEUR","PayPal")
                                    +" address in the User Data menu")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i){
                                    AppGlobals.logMessage(9, logTag, " --- OK");
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    return;
                }
                else if (appState.currentRequest.userId.equals(appState.dbUser.id) &&
                        appState.currentRequest.requestState.equals("uploaded") &&
                        appState.dbUser.state.equals("debtor")
                        ) {

                    // The owner of an uploaded task cannot review it while a debtor. Only the
                    // payment dialog appears.
                    AppGlobals.logMessage(9, logTag, " --- Can not download & ACCEPT/REJ your REQU because you are DEBTOR");
                    String message = "You can not accept media on other tasks until you pay the reward on your past task!"+getPaymentMessage();
                    (new AlertDialog.Builder(this))
                            .setTitle("You have to pay reward!")
                            .setMessage(message)
                            .setPositiveButton("Copy Address", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i){
                                    AppGlobals.logMessage(9, logTag, " --- OK, copied addr");
                                    copyAddress(appState.dbUser.debtorPayAddr, appState.dbUser.debtorPayUnits);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    return;
                }
                else {
                    AppGlobals.logMessage(9, logTag, " --- OK, now can view REQU");
                }

                // Stage 4000 holds while the form for the existing task is open, and
                // handleRequestFormResult moves on from it.
                appState.changeState(logTag,4000);
                formMode = ACT_RESULT_REQU_FORM;
                myIntent = new Intent(appState.packageName+".actRequForm");
            }

            // The form is told its mode by the same number that routes its result back, so both
            // sides agree on the mode.
            myIntent.putExtra("mode", formMode);
            startActivityForResult(myIntent, formMode);
        }
        AppGlobals.logMessage(7, logTag, " --- END");
    }

    /**
     * Starts the map phase of start-up. It asks the fragment for the map, which leads to
     * onMapReady, loads the server config and shows the guide on first run. Five readiness paths
     * call it; it acts only while the stage is below 120 and sets 120 first, so a call at 120 or
     * above does nothing.
     */
    void initMapState(String logInfoFrom) {
        String logInfo = this.toString() + " myOnCreate2()";
        AppGlobals.logMessage(7, logInfo, " --- START: from  " + logInfoFrom);

        AppGlobals.logMessage(7, logInfo, " --- START: state " + appState.transitionState.stateCurrent);

        if ( appState.transitionState.stateCurrent < 120) {
            AppGlobals.logMessage(7, logInfo, " --- XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX inside IF state < 120: " + appState.transitionState.stateCurrent);

            // The stage is raised before the asynchronous calls start, so a repeated call made
            // meanwhile is skipped.
            appState.changeState(logInfo, 120);

            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

            // ConfigCheckTask reads the server config. When that succeeds it starts the billing
            // setup and the pending-count checks.
            new ConfigCheckTask().execute();

            showGuideOnce();
        }
        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Copies the address, then opens a payment page. payUnits must be non-null.
     */
    void copyAddress(String address, String payUnits) {
        copyToClipboard(address);
        Toast.makeText(getApplicationContext(), "Address copied to clipboard!",
                Toast.LENGTH_SHORT).show();

        Intent intent;
        // pUSD and pEUR open the first configured payment page, and every other unit opens the
        // second one. The address is already on the clipboard, ready to paste there.
        if ( payUnits.equals("pUSD") || payUnits.equals("pEUR") ) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.appConfig.paypalUrl));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.appConfig.coinbaseUrl));
        }
        startActivity(intent);
    }

    /**
     * Asks the server how many of the user's requests are in requState and posts a notification
     * when that number changes to something above zero. flagOwner picks the side: 1 for the
     * requester and 2 for the worker, as the notification texts below show. The call runs on its
     * own thread and the method returns at once.
     */
    void checkRequestCount(final String userId, final String requState, final int flagOwner) {
        final String logInfo = this.toString() + " myDbUser_getRequUploCount_Notify_Thread(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // Skips the request unless the user is authenticated, logged in, found in the database and
        // not banned. dbUser.state must be non-null when this line is reached.
        if ( appState.dbUser.id == null || appState.dbUser.id.equals("NO_DB_USER_AUTH") || !appState.appUserState.loggedIn || !appState.appUserState.isFoundInDb || appState.dbUser.state.equals("banned") ) {
            AppGlobals.logMessage(5, logInfo, " --- dbUserId = null / NoAuth / notLogged / banned !!!  ---  RETURN");
            return;
        }

        Runnable requestCountRunnable = new Runnable() {
            public void run() {
                AppGlobals.logMessage(7, logInfo, " --- calling API: USER / getRequCount ");

                try {
                    // userId comes from the caller, while the guard above tests
                    // appState.dbUser.id. Every caller shown passes that same id.
                    String urlApi = "https://backend.example:9903/v02/user/" + userId + "/RequCount";
                    String paramApi = "signa=YOUR_API_SIGNATURE" +
                            "&requ_state=" + requState + "&flag_r1_w2=" + flagOwner;

                    String response = appState.callApi("USER/get/RequCount", urlApi, "GET", paramApi);
                    if (response != null) {
                        AppGlobals.logMessage(1, logInfo, " --- USER / GetRequCount: OK  state = " + requState + " flag = " + flagOwner + " res4a = " + response);
                        JSONObject jRoot = new JSONObject(response);
                        String countResult = AppGlobals.getStringIfHas(jRoot, "cou");
                        // A missing or non-numeric "cou" value throws here. The generic catch
                        // below handles it, and dbUser.requestUploadCount keeps its old value.
                        int countRequ = Integer.parseInt(countResult);
                        // Notifies only on a change. Reporting the same count again stays silent,
                        // and so does a drop to zero. dbUser.requestUploadCount is written from the background
                        // thread.
                        if ( appState.dbUser.requestUploadCount != countRequ ) {
                            appState.dbUser.requestUploadCount = countRequ;

                            // Counts of 0, 2, 2 and 3 on successive calls notify for the 2 and for
                            // the 3 only.
                            if ( countRequ > 0 ) {
                                AppGlobals.logMessage(9, logInfo, " --- calling API: USER / GetRequCount --->>> send NOTIF !!!");
                                // uploaded gives the acceptance notice whatever flagOwner is.
                                // accepted gives the payment notice for 1 and the confirmation
                                // notice for 2. Any other combination updates the count silently.
                                if ( requState.equals("uploaded") ) {
                                    deviceInfo.showNotification(AppGlobals.appContext, "Pending to ACCEPT", "You have " + countRequ + " media uploaded for YOUR ACCEPTANCE");
                                } else if ( requState.equals("accepted") && flagOwner == 1 ) {
                                    deviceInfo.showNotification(AppGlobals.appContext, "Pending to REWARD", "Please PAY REWARD for the request accepted by you!");
                                } else if ( requState.equals("accepted") && flagOwner == 2 ) {
                                    deviceInfo.showNotification(AppGlobals.appContext, "Pending to CONFIRM", "Please confirm the request(s) for which you have REWARD(s) RECEIVED!");
                                }
                            }
                        }
                    } else {
                        AppGlobals.logMessage(5, logInfo, " --- USER / GetRequUploCount: ERROR !!! res4a = null");
                    }
                } catch (JSONException ej) {
                    AppGlobals.logMessage(5, logInfo, " --- EXCEPTION: not valid JSON: " + ej.getMessage());
                } catch (Exception er) {
                    AppGlobals.logMessage(5, logInfo, " --- EXCEPTION: " + er.getMessage());
                    er.printStackTrace();
                }
            }
        };
        new Thread(requestCountRunnable).start();

        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Offers the login screen. OK starts it under request code 600. Cancel shows a toast, logs
     * cancelLogin and, when removeMarker is set, clears markerMine.
     */
    void showLoginPrompt(String title, String message, final boolean removeMarker) {
        final String logInfo = this.toString() + " svsPopupWantLogin_startActLogins(): ";
        AppGlobals.logMessage(9, logInfo, " --- START: " + title + " / " + message);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppGlobals.logMessage(9, logInfo, " --- YES do Login: calling actLogins");

                        startLoginActivity();
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();

                        AppGlobals.logMessage(9, logInfo, " --- NO dont Login: remove marker");
                        // cancelLogin is one of the four actions that log level 3 leaves out.
                        postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance,
                                "cancelLogin", appState.pendingRequest, 0, 0, 0, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");

                        if ( removeMarker ) {
                            appState.markerMine = null;
                            Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                        }
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        AppGlobals.logMessage(9, logInfo, " --- END");
    }

    /**
     * Sends the user's record to the server on a background thread and then sets the stage to
     * stateAfter. Besides the arguments, it reads the pay addresses, the nick and the shared flag
     * from dbUser at the moment the thread runs. withDebtorDetails and the five debtor strings
     * carry a debt to record, or are empty strings.
     */
    void putUserUpdate(final String userId, final String userState, final boolean onlyState, final int vTokBalance, final int stateAfter, final double longi, final double lati, final boolean withDebtorDetails, final String requId, final String prodWorkerId, final String rewardDebtorPayAmount, final String rewardDebtorPayUnits, final String rewardDebtorPayAddr) {
        final String logInfo = this.toString() + " myDbUser_PutUpdate_Thread(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // Nothing is sent for a user without a database id, or one not logged in, not found or
        // banned, and the stage is then not changed either. dbUser.state must be non-null when
        // this test is reached.
        if ( appState.dbUser.id == null || appState.dbUser.id.equals("NO_DB_USER_AUTH") || !appState.appUserState.loggedIn || !appState.appUserState.isFoundInDb || appState.dbUser.state.equals("banned") ) {
            AppGlobals.logMessage(5, logInfo, " --- dbUserId = null / NoAuth / notLogged / banned !!!  ---  RETURN");
            return;
        }

        Runnable runnableUserPut = new Runnable() {
            public void run() {
                AppGlobals.logMessage(7, logInfo, " --- calling API: USER / PUT / newBalance ");

                try {
                    String urlApi = "https://backend.example:9903/v01/user/" + userId;
                    // onlyState and withDebtorDetails are sent as "true" or "false". The
                    // addresses, nick, time zone and debtor fields are URL-encoded, so each of
                    // them must be non-null.
                    String paramApi = "signa=YOUR_API_SIGNATURE" +
                            "&u_state=" + userState + "&only_state=" + onlyState + "&u_last_ip=" + deviceInfo.ipAddress +
                            "&u_last_lat=" + lati + "&u_last_lon=" + longi +
                            "&u_last_tz=" + URLEncoder.encode(deviceInfo.timeZoneName, "utf-8") +
                            "&u_shared=" + appState.dbUser.shared + "&u_has_vTok=" + vTokBalance +
                            "&u_pay_addr_PPal=" + URLEncoder.encode(appState.dbUser.payAddrPPal, "utf-8") +
                            "&u_pay_addr_BTC=" + URLEncoder.encode(appState.dbUser.addrBtc, "utf-8") +
                            "&u_pay_addr_LTC=" + URLEncoder.encode(appState.dbUser.addrLtc, "utf-8") +
                            "&u_pay_addr_ETH=" + URLEncoder.encode(appState.dbUser.addrEth, "utf-8") +
                            "&u_nick=" + URLEncoder.encode(appState.dbUser.nick, "utf-8") +

                            "&debtor_det=" + withDebtorDetails +
                            "&u_debtor_requ_id=" + URLEncoder.encode(requId, "utf-8") +
                            "&u_debtor_worker_id=" + URLEncoder.encode(prodWorkerId, "utf-8") +
                            "&u_debtor_pay_amount=" + URLEncoder.encode(rewardDebtorPayAmount, "utf-8") +
                            "&u_debtor_pay_units=" + URLEncoder.encode(rewardDebtorPayUnits, "utf-8") +
                            "&u_debtor_pay_addr=" + URLEncoder.encode(rewardDebtorPayAddr, "utf-8");
                    // A PUT to the user's own URL, carrying the whole form.
                    String response = appState.callApi("USER/put", urlApi, "PUT", paramApi);
                    if (response != null) {
                        AppGlobals.logMessage(1, logInfo, " --- USER / PUT: OK res4a = " + response);
                    } else {
                        AppGlobals.logMessage(5, logInfo, " --- USER / PUT: ERROR !!! res4a = null");
                    }

                    // Runs whether the reply was null or not. Callers pass 250, or the current
                    // stage to keep it.
                    appState.changeState(logInfo, stateAfter);

                } catch (UnsupportedEncodingException er) {
                    AppGlobals.logMessage(5, logInfo, " --- EXCEPTION: unSupportedEncoding: " + er.getMessage());
                    er.printStackTrace();
                }
            }
        };
        new Thread(runnableUserPut).start();

        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Redraws the map from a request list. It clears every marker and adds a cluster item for each
     * request that passes the current view filter and the currency filters. It then re-clusters,
     * sets the stage to 250 and puts the location marker back. Many flows end by calling it.
     */
    void drawRequestMarkers(List<AppGlobals.RequestEntry> par_RequObjList) {
        final String logInfo = this.toString() + " myMapDraw_RequListMarkers(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // Before onMapReady there is nothing to draw on. The user is told to refresh, and the
        // stage is not changed.
        if ( clusterManager == null ) {
            AppGlobals.logMessage(7, logInfo, " --- myMapCluster_Manager = NULL -> return");
            Toast.makeText(getApplicationContext(), "Press REFRESH icon to update the Map",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if ( par_RequObjList != null ) {
            try {

                // The filter prefs are read once per redraw. The minimums default to 0 and the
                // show flags to false, so with nothing stored no request is shown. showGuideOnce
                // stores every show flag as true on first run.
                int apPrefMinRewardVpV = appState.prefs.getInt("pref_editText_MinRewardVpV", 0);
                float apPrefMinRewardPpUsdV = appState.prefs.getFloat("pref_editText_MinRewardPpUsdV", 0);
                float apPrefMinRewardPpEurV = appState.prefs.getFloat("pref_editText_MinRewardPpEurV", 0);
                float apPrefMinRewardBtcV = appState.prefs.getFloat("pref_editText_MinRewardBtcV", 0);
                float apPrefMinRewardLtcV = appState.prefs.getFloat("pref_editText_MinRewardLtcV", 0);
                float apPrefMinRewardEthV = appState.prefs.getFloat("pref_editText_MinRewardEthV", 0);

                boolean apPrefCheckShowVpV = appState.prefs.getBoolean("pref_checkBox_ShowVpV", false);
                boolean apPrefCheckShowPpUsdV = appState.prefs.getBoolean("pref_checkBox_ShowPpUsdV", false);
                boolean apPrefCheckShowPpEurV = appState.prefs.getBoolean("pref_checkBox_ShowPpEurV", false);
                boolean apPrefCheckShowBtcV = appState.prefs.getBoolean("pref_checkBox_ShowBtcV", false);
                boolean apPrefCheckShowLtcV = appState.prefs.getBoolean("pref_checkBox_ShowLtcV", false);
                boolean apPrefCheckShowEthV = appState.prefs.getBoolean("pref_checkBox_ShowEthV", false);

                // googleMap.clear() removes every marker, including the new-task marker and the
                // location marker, while clearItems() empties the ClusterManager. Both are needed
                // because some markers are not cluster items.
                appState.googleMap.clear();
                clusterManager.clearItems();

                // Requests are taken in list order, and the ClusterManager groups them when it
                // renders.
                for (int i = 0; i < par_RequObjList.size(); i++) {
                    AppGlobals.RequestEntry request = par_RequObjList.get(i);

                    // Task dates are stored in UTC and are converted to local time before the
                    // window check.
                    String keepDateMinLocalTz = appState.convertUtcToLocal(request.taskDateMin);
                    String keepDateMaxLocalTz = appState.convertUtcToLocal(request.taskDateMax);

                    // When the mode-3 result is true, the request is hidden from the Pending view.
                    // The result is also passed to buildMarkerText.
                    boolean dateMinMaxLocalTimeNotOk =
                                        (appState.checkDateWindow(keepDateMinLocalTz, keepDateMaxLocalTz, 3));
                    appState.checkDateWindow(keepDateMinLocalTz, keepDateMaxLocalTz, 1);

                    // selectedIndex comes from the menu. 0 shows all; 2 shows other users' pending
                    // tasks whose date window passes; 3 the user's own tasks; 4 other users' tasks
                    // this user worked on; 5 accepted public media. Any other value, 1 included,
                    // shows nothing.
                    if ( appState.selectedIndex == 0 ||
                            (appState.selectedIndex == 2 &&
                                        !request.userId.equals(appState.dbUser.id) &&
                                        request.requestState.equals("pending") &&
                                        !dateMinMaxLocalTimeNotOk) ||
                            (appState.selectedIndex == 3 &&
                                        request.userId.equals(appState.dbUser.id)) ||
                            (appState.selectedIndex == 4 &&
                                        !request.userId.equals(appState.dbUser.id) &&
                                        request.prodWorkerId.equals(appState.dbUser.id)) ||
                            (appState.selectedIndex == 5 &&
                                        request.requestState.equals("accepted") &&
                                        request.prodPublic.equals("1")) ) {

                        // the text holds "title|snippet"
                        String[] markerTitleSnippet = appState.buildMarkerText(request, dateMinMaxLocalTimeNotOk).split("\\|");
                        // A text without "|" splits into a one-element array, and reading index 1
                        // throws. The catch below then stops the loop, so later requests are not
                        // added and cluster() does not run.
                        String title = markerTitleSnippet[0];
                        String detailsSubtitle = markerTitleSnippet[1];

                        // Each unit has its own show flag and minimum. vTok compares offer plus
                        // bonus, the other units the offer alone: a vTok offer "40" with bonus
                        // "10" passes a minimum of 50. A unit not listed is never shown, and an
                        // offer that is not a number throws into the catch.
                        if ( (apPrefCheckShowVpV && request.taskOfferUnits.equals("vTok") && Float.parseFloat(request.taskOffer) + Float.parseFloat(request.taskBonus) >= apPrefMinRewardVpV) ||
                                (apPrefCheckShowBtcV && request.taskOfferUnits.equals("BTC") && Float.parseFloat(request.taskOffer) >= apPrefMinRewardBtcV) ||
                                (apPrefCheckShowLtcV && request.taskOfferUnits.equals("LTC") && Float.parseFloat(request.taskOffer) >= apPrefMinRewardLtcV) ||
                                (apPrefCheckShowEthV && request.taskOfferUnits.equals("ETH") && Float.parseFloat(request.taskOffer) >= apPrefMinRewardEthV) ||
                                (apPrefCheckShowPpUsdV && request.taskOfferUnits.equals("pUSD") && Float.parseFloat(request.taskOffer) >= apPrefMinRewardPpUsdV) ||
                                (apPrefCheckShowPpEurV && request.taskOfferUnits.equals("pEUR") && Float.parseFloat(request.taskOffer) >= apPrefMinRewardPpEurV) ) {
                            // The task coordinates are strings and are parsed here. The item
                            // carries the two halves of the marker text.
                            clusterManager.addItem(new MarkerItem(Double.parseDouble(request.taskLat),Double.parseDouble(request.taskLon),title, detailsSubtitle));
                        }
                    }
                }

                AppGlobals.logMessage(9, logInfo, " --- Drawn RequObjList total " + par_RequObjList.size());

                // Nothing appears on the map until cluster() renders the items added.
                clusterManager.cluster();
            } catch (Exception e) {
                // Any exception ends the redraw early. Items added so far stay in the manager, but
                // cluster() has not run.
                AppGlobals.logMessage(5, logInfo, " --- myMapCluster_Manager = NULL");
                e.printStackTrace();
            }

        } else {
            AppGlobals.logMessage(5, logInfo, " --- par_RequObjList = NULL !");
        }

        // The stage becomes 250 even when the list was null or drawing failed.
        // drawCurrentLocationMarker draws only at exactly 250.
        appState.changeState(logInfo, 250);
        drawCurrentLocationMarker();

        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Shows the info window of the rendered marker at the item's exact position. Returning true
     * stops the default click handling, and a tap on the window then goes to onInfoWindowClick.
     */
    @Override
    public boolean onClusterItemClick(MarkerItem item) {
        String logInfo = this.toString() + " onClusterItemClick(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // The marker collection holds the markers the ClusterManager has drawn for single items.
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();

        for (Marker marker : markers) {
            // An exact double comparison finds the marker drawn from this item. Markers at the
            // same position each get showInfoWindow, and the map keeps only one window open at a
            // time.
            if ( marker.getPosition().latitude == item.getPosition().latitude && marker.getPosition().longitude == item.getPosition().longitude ) {
                marker.showInfoWindow();
            }
        }

        AppGlobals.logMessage(7, logInfo, " --- END");
        return true;
    }

    /**
     * Returning false leaves a cluster click to the default handling.
     */
    @Override
    public boolean onClusterClick(Cluster<MarkerItem> cluster) {
        String logInfo = this.toString() + " onClusterClick(): ";
        AppGlobals.logMessage(7, logInfo, " --- START - onClusterClick(): ");

        AppGlobals.logMessage(9, logInfo, " --- onClusterClick(): ");

        AppGlobals.logMessage(7, logInfo, " --- END - onClusterClick(): ");

        return false;
    }

    /**
     * Result of the credits screen, request code 900. Its purcha_index extra, 0 when missing,
     * picks a pack. 0 to 6 start the billing purchase of that skuList entry, so 3 buys
     * camerlender_points_500 under request code 923. Any other index opens the share chooser under
     * 1040, which pays 100 credits when completed.
     */
    void handlePurchaseResult(int parReqCode, int parResCode, Intent data) {
        String logInfo = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, logInfo, " --- START: par_reqCode  = " + parReqCode);
        AppGlobals.logMessage(7, logInfo, " --- START: par_ResCode  = " + parResCode);

        AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: par_ResCode  = " + parResCode);

        if (parResCode == Activity.RESULT_OK) {
            AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: BUY");
            // data must be non-null on an OK result, because the index is read from it.
            int priceId = data.getIntExtra("purcha_index", 0);

            if (priceId >= 0 && priceId <= 6) {
                AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: BUY Google Billing");
                startPurchase(priceId);
            } else {
                AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: ADD for SHARING");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "photoapp.example: new mobile camera crowd lending service" + appState.appConfig.playSearchUrl);
                shareIntent.setType("text/plain");
                // 1040 routes the chooser's result to handleShareChooserResult, which pays the 100
                // credits on OK.
                startActivityForResult(Intent.createChooser(shareIntent, "Share CamerLender via: "), 1040);

            }
        } else {
            AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: cancel buy");
            // A result other than OK is logged as buyCancel, which log level 3 leaves out.
            postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "buyCancel", appState.pendingRequest, 0, 0, 0, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
        }

        AppGlobals.logMessage(7, logInfo, " --- END_code");
    }

    /**
     * Places the new-task marker where the map was long-pressed. It needs stage 250, a logged-in
     * user found in the database and a zoom of at least minZoomNewTask; a user who is not logged
     * in gets the login prompt instead. Tapping the marker's info window then opens the create
     * form through onInfoWindowClick.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        String logInfo = this.toString() + " onMapLongClick(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        if (appState.transitionState.stateCurrent != 250) {
            Toast.makeText(getApplicationContext(),
                    "Data being syncronized with server\nPlease try again later...",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if ( appState.appUserState.loggedIn && appState.appUserState.isFoundInDb ) {
            CameraPosition cameraPosition = appState.googleMap.getCameraPosition();
            // A new task needs a close zoom so that the pressed point is precise. Below
            // minZoomNewTask only a hint is shown.
            if (cameraPosition.zoom < appState.appConfig.minZoomNewTask) {
                AppGlobals.logMessage(9, logInfo, " --- ZOOM_too_small: " + cameraPosition.zoom);
                Toast.makeText(getApplicationContext(),
                        "ZOOM IN CLOSER\nto define location precisely",
                    Toast.LENGTH_SHORT).show();
                return;
            }

            if (appState.transitionState.stateCurrent == 250) {
                AppGlobals.logMessage(9, logInfo, " --- appState = ok");
                if ( cameraPosition.zoom >= appState.appConfig.minZoomNewTask ) {
                    AppGlobals.logMessage(9, logInfo, " --- ZOOM_big_enough: " + cameraPosition.zoom);
                    // Hue 300 (magenta on BitmapDescriptorFactory's scale) marks the new-task pin.
                    // It is added straight to the map rather than to the ClusterManager, so
                    // clustering leaves it alone, and the next drawRequestMarkers clears it.
                    appState.markerMine = appState.googleMap.addMarker(new MarkerOptions().position(latLng)
                            .title("Request photo/video here")
                            .snippet("Click to create new Task")
                            .icon(BitmapDescriptorFactory.defaultMarker(300.0F)));

                    // Opening its window at once means one tap on the window starts the create
                    // flow.
                    appState.markerMine.showInfoWindow();
                }
            } else {
                AppGlobals.logMessage(5, logInfo, " --- appState = BAD = " + appState.transitionState.stateCurrent);
                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "onMapLongClick:BadState", appState.pendingRequest, 0, 0, 0, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                Toast.makeText(getApplicationContext(),
                        "Data being syncronized with server\nPlease try again later...",
                    Toast.LENGTH_SHORT).show();
            }

            AppGlobals.logMessage(7, logInfo, " --- END");
        } else {
            AppGlobals.logMessage(9, logInfo, " --- Can NOT create new Task because NOT_LOGGED_YET");

            showLoginPrompt("Create new Task?", "Please login to create new Task", true);
        }
    }

    /** Checks that a location provider is enabled; otherwise asks the user to enable one in the settings. */
    void checkLocationSettings(boolean parCallbackLastBest) {
        final String myTag = this.toString() + " myCheckEnabled_Gps_getLocation_onCreate2(): ";
        AppGlobals.logMessage( 7, myTag, " --- START");

        AppGlobals.logMessage( 9, myTag, " --- myLocMgr = " +AppGlobals.locationManager.toString());
        // AppGlobals.locationManager is a static field, the same one that appState.locationManager
        // names elsewhere in this class.
        Boolean isGpsProvEnab = AppGlobals.locationManager.
                isProviderEnabled( LocationManager.GPS_PROVIDER );
        Boolean isNetProvEnab = AppGlobals.locationManager.
                isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        AppGlobals.logMessage(3, myTag, " --- GPS: isEnabled ? "+ isGpsProvEnab);
        AppGlobals.logMessage(3, myTag, " --- NET: isEnabled ? "+ isNetProvEnab);

        // Runs only when both providers are off. Yes opens the system location settings under
        // request code 750, after which onActivityResult calls this again with true. No closes the
        // screen only during start-up.
        if (!isGpsProvEnab && !isNetProvEnab ) {
            AppGlobals.logMessage(3, myTag, " --- GPS: NOT enabled - popUp");
            new AlertDialog.Builder(this)
                    .setMessage("This App needs Location Service (GPS). Would you please allow it in Android Settings ?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9, myTag, " --- GPS_SETTINGS agreed -> launching Settings");
                            int requestCode = 750;
                            Intent i = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            i.putExtra("mode", requestCode);
                            startActivityForResult(i, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9, myTag, " --- GPS_SETTINGS refused !! -> exit !!");
                            // only close when refused at start
                            if (appState.transitionState.stateCurrent<=110 ) {
                                closeActivity();
                            }
                        }
                    })
                    .show();
        }
        else {
            AppGlobals.logMessage(9, myTag, " --- LOCATION: HAVE permission: call FUN");
            // At least one provider is on, so the device location is refreshed now.
            updateLastBestLocation();

            // Only the start-up callers pass true. The map set-up then continues once the device
            // is ready.
            if ( deviceInfo.isReady() && parCallbackLastBest) {
                initMapState("main.myCheckLocaEnabled_GetLastBest(3)gps");
            }

        }
        AppGlobals.logMessage( 7, myTag, " --- END");
    }

    /** Markers: only remember the clicked marker */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        String myTag = this.toString()+ " onMarkerClick(): ";
        AppGlobals.logMessage( 7, myTag, " --- START");

        // Only markerTarget is kept, and handleDeleteResult removes that marker after a task is
        // deleted. Returning true stops the map's default centring and info window.
        appState.markerTarget = marker;

        AppGlobals.logMessage( 7, myTag, " --- END");
        return true;

    }


    /**
     * Starts a billing purchase of the credits pack at par_idx in skuList. It needs billing
     * switched on (gpsEnabled) and the setup finished (offlineMode, which startPaymentSetup sets
     * at its end). It then launches the flow with request code 920 plus the index and an order id,
     * and wantedListener handles the outcome.
     */
    void startPurchase( int par_idx) {
        AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                "--- START: idx=" + par_idx);

        if( ! appState.appConfig.gpsEnabled )  //Use_Google_Play = FALSE
        {
            AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                    "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }
        // offlineMode is set true only by startPaymentSetup, after the product lists are filled,
        // so skuList is non-null below whenever this test passes.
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
            // flagEndAsync is called on the helper before every new purchase. Exceptions from it
            // are only logged, and the purchase still goes ahead.
            if (appState.pendingLists.billingHelper != null
                    ) {
                appState.pendingLists.billingHelper.flagEndAsync();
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
            // Success needs both an OK result and a purchase. The credits pack is then found by
            // matching the purchase's sku against skuList.
            if(par_resu.isSuccess() && par_pokup != null )
            {
                AppGlobals.logMessage( 3, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                        "par_resu = OK:   " + par_resu.toString());
                // for managing virtual currency, I have to know which sku transaction was
                int local_idx = 0;
                // The index stays 0 when no sku matches, which credits the first pack's 50, and
                // when several entries match, the last one wins. amountList has the same order as
                // skuList.
                for( int i = 0; i < appState.pendingLists.skuList.size(); i++) {
                    if (par_pokup.getSku().equals(appState.pendingLists.skuList.get(i)) ) {
                        local_idx = i;
                    }
                }
                AppGlobals.logMessage( 9, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                        " --- local_idx = " + local_idx);
                // The local balance is raised first. putUserUpdate then sends it, and the log
                // entry carries the amount bought.
                appState.dbUser.balance += appState.pendingLists.amountList.get(local_idx);
                appState.notificationBuilder.setContentText(
                        String.valueOf(appState.pendingLists.amountList.get(local_idx))
                                + " virtual credits purchased");

                // stateAfter 250 returns the stage to 250 once the server has the new balance.
                putUserUpdate(appState.dbUser.id
                        , appState.dbUser.state
                        , false
                        , appState.dbUser.balance
                        , 250
                        , deviceInfo.location.getLongitude()
                        , deviceInfo.location.getLatitude()
                        , false, "", "", "", "", "") ;

                // log action
                postLogAction(
                        appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.balance,
                        "buyTokens",
                        appState.pendingRequest,
                        appState.pendingLists.amountList.get(local_idx),
                        0,0,0,
                        deviceInfo.longitude, deviceInfo.latitude
                        , "","","",""
                );
            }
            else {
                // A failure is shown and logged as -140. startConsumption still runs below with
                // the purchase, which may be null.
                AppGlobals.logMessage(5, "myOplataNachatPokupku ###############  *** myOplataKonecSluhach *** ",
                        " par_resu = FAIL: " + par_resu.toString());
                Toast.makeText(appState.appContext, "Transaction FAILED / error =  -140" + par_resu.toString() ,
                                Toast.LENGTH_SHORT).show();

                // log action
                postLogAction(
                        appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.balance,
                        "oplataTransFail",
                        appState.pendingRequest,
                        -140,
                        0,0,0,
                        deviceInfo.longitude, deviceInfo.latitude
                        , "","","",""
                );
            }

            // Both outcomes pass the purchase to startConsumption. A null purchase ends there with
            // error -210.
            startConsumption(par_pokup);
        }
    };

    // order id: userId/timestamp/sku
    SimpleDateFormat dfDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss_Z", Locale.getDefault());
    // The pattern joins date, time and zone offset with underscores. In the order id, the offset's
    // "+" or "-" becomes "p" or "m", so an offset of -0500 appears as m0500.
    String strDateTime = dfDateTime.format( new Date());
    String strOderId = appState.dbUser.id + "/" + strDateTime.replace("+", "p").replace("-", "m") + "/"
            + appState.pendingLists.skuList.get(par_idx);

        boolean intercGoogle = false;
            try {
                AppGlobals.logMessage( 3, "myOplataNachatPokupku ############### ",
                        "svsPomoshnik.ZapuskPokupki: NACHINAEM dlya: " + strOderId);
                // The purchase screen's result comes back through onActivityResult under 920 plus
                // the index. It goes on to onPurchaseActivityResult and then to the helper, which
                // calls wantedListener.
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

        // Each failure to launch is logged with -160 minus the index, so index 2 gives -162.
        if(intercGoogle) {
            Toast.makeText(appState.appContext, "Transaction FAILED / error =  -160" ,
                            Toast.LENGTH_SHORT).show();
            postLogAction(
                    appState.transitionState.stateCurrent, appState.dbUser.id,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.balance,
                    "oplataTransFail",
                    appState.pendingRequest,
                    -160 - par_idx,
                    0,0,0,
            deviceInfo.longitude, deviceInfo.latitude
            , "","","",""
        );
        }

        AppGlobals.logMessage( 7, "myOplataNachatPokupku ############### ",
                "--- END: ");
    }


    // result of the purchase flow started by startPurchase()
    void onPurchaseActivityResult
    (int  par_reqCode, int  par_ResCode, Intent  par_data) {
        // Results with request codes 920 to 927 arrive here. The billing helper is offered each
        // one first.
        String myTag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage( 7, myTag, " --- START: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage( 7, myTag," --- START: par_ResCode  = "+ par_ResCode);

        AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: par_reqCode  = "+ par_reqCode);
        AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: par_ResCode  = "+ par_ResCode);

        // When the helper does not handle the result, the framework's own onActivityResult runs
        // instead. A null helper leads to the else branch.
        if ( appState.pendingLists.billingHelper != null
                && !appState.pendingLists.billingHelper.handleActivityResult(par_reqCode, par_ResCode, par_data)) {
            AppGlobals.logMessage(7, myTag, " #########  ACT_RESULT_PURCH_GOOG: onActivityResult NOT handled by Pomoshnik Util");
            // super.onActivityResult is the framework's method, not this class's routing override,
            // so calling it does not loop back here.
            super.onActivityResult(par_reqCode, par_ResCode, par_data);
        } else {
            AppGlobals.logMessage(7, myTag, " #########  ACT_RESULT_PURCH_GOOG: onActivityResult WAS handled by Pomoshnik Util");
        }
        // A result other than OK is logged as -170 minus the index carried in the request code:
        // code 922 gives -172.
        if (par_ResCode == RESULT_OK) {
            AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: OK");
        } else {
            AppGlobals.logMessage( 7, myTag," #########  ACT_RESULT_PURCH_GOOG: ERR");
            postLogAction(
                    appState.transitionState.stateCurrent, appState.dbUser.id,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.balance,
                    "oplataTransFail",
                    appState.pendingRequest,
                    -170 - (par_reqCode - 920),
                    0,0,0,
                    deviceInfo.longitude, deviceInfo.latitude
                    , "","","",""
            );
        }
        AppGlobals.logMessage( 7, myTag, " --- END_code");
    }




    /**
     * Runs after each successful media download, with the task's result: +200 for Accept/Reject
     * and -200 for viewing public media. For a PhotoSet it starts the next photo's download and
     * returns. After the last photo, or at once for single media, it opens the media viewer; in
     * accept mode it also marks the request delivered and logs it.
     */
    void photoSetDownloadLoop(int pMode){
        boolean nextDownloadStarted = true;
        AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                " --- START: phSet_uploCounter = " + appState.transitionState.downloadCounter);
        if( appState.selectedRequest.prodType.equals("PhotoSet")
                ) {
            // there are more pics to take
            appState.transitionState.downloadCounter += 1;

            // handleReviewResult sets downloadCounter to 1 before the first download, so the count
            // here is the next photo. With taskPhsetNumPh "2", downloads 1 and 2 leave the counter
            // at 2 and 3, and 3 ends the loop.
            if (appState.transitionState.downloadCounter
                    <=   Integer.parseInt( appState.selectedRequest.taskPhsetNumPh)
                    ) {
                AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                        " --- DownloadNext: phSet_downloCounter = " + appState.transitionState.downloadCounter);
                // The action text is rebuilt from the sign of pMode, because FileDownloadTask
                // turns it back into a sign.
                String actionText = (pMode > 0 ? "Accept/Reject Media": "View Public Media");

                (new FileDownloadTask()).execute(new String[]{
                        appState.selectedRequest.prodType, actionText});
            } else nextDownloadStarted = false;
        } else nextDownloadStarted = false;

        if (!nextDownloadStarted) {
            AppGlobals.logMessage( 7, " myPhotoSet_DownloadLoop(): ",
                    " --- DownloadEnd: DO LAST");
            // The viewer starts at the first photo.
            appState.transitionState.viewedPhotoNumber = 1;
            Intent viewIntent;
            int code;
            if ( (pMode > 0)  ) {
                AppGlobals.logMessage( 9, " myPhotoSet_DownloadLoop(): ",
                        " --- staring actReviewImg: code = Accept / Reject");

                code = 400;

                // Accept mode marks the request delivered on the server before the owner decides
                // in the viewer.
                putRequState(appState.selectedRequest, "delivered");

                postLogAction(
                        appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.balance,
                        "mediaDelivered2Requestor",
                        appState.selectedRequest, // request for which the image was searched
                        0,
                        0,0,0,
                        deviceInfo.longitude, deviceInfo.latitude
                                             , "","","",""
                );

                //change state
                appState.changeState( " myPhotoSet_DownloadLoop(): ", 522);

                // Both modes open the same viewer. 400 and 450 tell it the mode and route its
                // result to onReviewResult or to handleViewPublicResult.
                viewIntent = new Intent(appState.packageName + ".actViewMedia");
            } else {
                AppGlobals.logMessage( 9, " myPhotoSet_DownloadLoop(): ",
                        " --- staring actReviewImg: code = View Pub");

                //change state
                appState.changeState( " myPhotoSet_DownloadLoop(): ", 521) ;

                code = 450;
                viewIntent = new Intent(appState.packageName + ".actViewMedia");
            }
            viewIntent.putExtra( "mode", code );
            // The viewer's result returns under the same code that was passed as its mode.
            startActivityForResult(viewIntent, code );
            deviceInfo.cleanMemory();

            // Closes the startFactor times 1 that FileDownloadTask.onPreExecute set.
            appState.transitionState.progressMarker =
                    appState.transitionState.endFactor *1;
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

        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: isLogged_STARTED = "+ appState.appUserState.isLoggedStarted);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: isLogged_DONE    = "+ appState.appUserState.loggedIn);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: isFound_inDB     = "+ appState.appUserState.isFoundInDb);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_type       = "+ appState.appUserState.loggedType);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_id         = "+ appState.appUserState.loggedUserId);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_Name       = "+ appState.appUserState.userName);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_email      = "+ appState.appUserState.loggedEmail);
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: Login_token      = "
                + (appState.appUserState.loggedToken == null ? "null" : "<hidden>"));
        AppGlobals.logMessage( 7, myTag," --- ACT_RESULT_LOGINS_Activity: dbUserId         = "+ appState.dbUser.id);
        // Logged in but not yet found in the database means the login has just happened, and
        // UserAuthTask checks or creates the database user. Logged in and already found needs
        // nothing more.
        if (appState.appUserState.loggedIn) {
            AppGlobals.logMessage( 7, myTag,
                    " --- ACT_RESULT_LOGINS_Activity: case.A: isLogged_DONE=T");
            if (appState.appUserState.isFoundInDb) {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.A.1: isLogged_DONE=T & isFound_inDB=T --> logged in / before = OK");
            }
            else {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.A.2: isLogged_DONE=T & isFound_inDB=T --> logged in / NOW = OK/ongoing");
                AppGlobals.logMessage(7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.A.2: isLogged_DONE=T & isFound_inDb=T --> calling MyAsync_CheckCreateDBUser()");
                // isLoggedStarted being false while loggedIn is true is logged as -73, but the
                // database check still runs.
                if(!appState.appUserState.isLoggedStarted ) {
                    AppGlobals.logMessage( 7, myTag,
                            " --- ACT_RESULT_LOGINS_Activity: case.A.2.x: isLogged_DONE=T & isLogged_STARTED=F --> IMPOSSIBLE-A2x");
                    postLogAction(
                            appState.transitionState.stateCurrent, appState.dbUser.id,
                            deviceInfo.carrierText,
                            deviceInfo.androidId,
                            appState.dbUser.balance,
                            "dbUserAuthErr",
                            appState.pendingRequest,
                            -70-3,
                            0,0,0,
                            deviceInfo.longitude, deviceInfo.latitude
                                                , "","","",""
                    );
                }
                // check / create the user in the d.b.
                new UserAuthTask().execute( new Void[0]);
            }
        }
        else {
            AppGlobals.logMessage( 7, myTag,
                    " --- ACT_RESULT_LOGINS_Activity: case.B: isLogged_DONE=F");
            // A login that was started but ended without loggedIn has failed, which means a toast
            // and the code -71.
            if (appState.appUserState.isLoggedStarted ) {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.B.1: isLogged_DONE=F & isLogged_STARTED=T --> NOT logged / tried now but FAILED !!! ERROR !!!");
                AppGlobals.logMessage(7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: isLogged_STARTED & NOT isLogged_DONE == ERR in SocNets !!! -> calling DbLogAction()");
                Toast.makeText(getApplicationContext() , "Login failed, please try again later...", Toast.LENGTH_LONG).show();
                postLogAction(
                        appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText,
                        deviceInfo.androidId,
                        appState.dbUser.balance,
                        "dbUserAuthErr",
                        appState.pendingRequest,
                        -70-1,
                        0,0,0,
                        deviceInfo.longitude, deviceInfo.latitude
                                          , "","","",""
                );
            }
            else {
                AppGlobals.logMessage( 7, myTag,
                        " --- ACT_RESULT_LOGINS_Activity: case.B.2: isLogged_DONE=F & isLogged_STARTED=F --> NOT logged / NOT tried now = OK");
            }

// Not logged in while still found in the database is logged as -74.
if(appState.appUserState.isFoundInDb) {
    AppGlobals.logMessage( 7, myTag,
            " --- ACT_RESULT_LOGINS_Activity: case.B.3: isLogged_DONE=F & isFound_inDB=T --> IMPOSSIBLE-B3");
    postLogAction(
            appState.transitionState.stateCurrent, appState.dbUser.id,
            deviceInfo.carrierText,
            deviceInfo.androidId,
            appState.dbUser.balance,
            "dbUserAuthErr",
            appState.pendingRequest,
            -70-4,
            0,0,0,
            deviceInfo.longitude, deviceInfo.latitude
            , "","","",""
    );
}

            // For every result without a login, the user record is saved to the prefs and the map
            // is redrawn, which also sets the stage to 250.
            appState.saveDbUserToPrefs();
            drawRequestMarkers(appState.requestList);
        }

        AppGlobals.logMessage( 7, myTag, " --- END_code");
    }


    // =====================================================
    void handleNewRequestResult(int par_reqCode, int par_ResCode, Intent data) {
        // Result of the create form, request code 300. OK moves to stage 320 and posts the new
        // task with NewRequestPoster, using pendingRequest as the form filled it. Any other result
        // removes the new-task marker and returns to 250, with a toast when cancelled.
        String logTag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + par_ResCode);

        AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_NEW_REQU: ");
        if (par_ResCode == Activity.RESULT_OK) {
            AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_NEW_REQU: result_OK");
            appState.changeState(logTag, 320);
            AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_NEW_REQU: Create -> calling myPostDbMarker ");
            // NewRequestPoster and the later share handler read lockedRequest, and this copy puts
            // the form's entry there.
            appState.lockedRequest = appState.pendingRequest;
            new NewRequestPoster().execute();
        }
        else {
            AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_NEW_REQU: result_not_OK -> remove newMarker ");
            // markerMine is still set here, because onInfoWindowClick took the create path only
            // while it was.
            appState.markerMine.remove();
            appState.markerMine = null;
            appState.changeState(logTag, 250);
            if (par_ResCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Cancelled",
                        Toast.LENGTH_SHORT).show();
            }
        }
        AppGlobals.logMessage(7, logTag, " --- END_code");
    }

    // =====================================================
    void handleTakePhotoResult(int par_reqCode, int par_ResCode, Intent data) {
        // Handles Take Task from the request form. On a device with a camera, the viewed request
        // moves from currentRequest to latestRequest and TaskLockTask tries to reserve it on the
        // server. Without a camera only a toast is shown and currentRequest stays set.
        String logTag = this.toString() + " onActResult_act_TAKE: ";

        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + par_ResCode);

        // hasSystemFeature(FEATURE_CAMERA) asks whether the device has a camera at all, not
        // whether the permission is granted.
        if (AppGlobals.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            AppGlobals.logMessage(7, logTag, " --- ActResult_TAKE: --- YES Take Requ / LOCK Marker");

            // latestRequest is the request being worked on through lock, capture and upload.
            // currentRequest is cleared so that the form's request does not stay behind.
            appState.latestRequest = appState.currentRequest;
            appState.currentRequest = null;

            AppGlobals.logMessage(7, logTag, " --- actResult_TAKE: --- putDbRequState::LOCK / rid=" + appState.latestRequest.requestId);
            // TaskLockTask reads latestRequest on its background thread, so it is set before
            // execute.
            new TaskLockTask().execute();

        } else {
            AppGlobals.logMessage(5, logTag, " --- Device has NO camera !!!");
            Toast.makeText(getApplicationContext(), "Sorry, this device has NO camera...",
                    Toast.LENGTH_LONG).show();
        }

        AppGlobals.logMessage(7, logTag, " --- END ");
    }

    // =====================================================
    void handleReviewResult(int par_reqCode, int par_ResCode, Intent data) {
        // Handles Accept/Reject Media and View Public Media from the request form. It moves the
        // request into selectedRequest and, when every media file is already present locally,
        // decodes them and opens the viewer. Otherwise FileDownloadTask fetches them first. The
        // action extra decides the viewer mode, 400 or 450.
        String logTag = this.toString() + " onActResult_act_AccRejViewPub: ";
        String fileName = "";

        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + par_ResCode);

        // The action extra must be present, because it decides the viewer mode further down.
        String actionCode = data.getStringExtra("action");

        // From here on, selectedRequest is the request being reviewed, and the review handlers
        // clear it again.
        appState.selectedRequest = appState.currentRequest;
        appState.currentRequest = null;

        boolean fileExists = false;
        if(appState.selectedRequest.prodType.equals("PhotoSet")) {
            boolean allPhotosExist = false;

            // Slots 0 to 8 map to prodPhsetFile1 to prodPhsetFile9. Any higher index takes the
            // default branch and leaves photoFiles[d] as it was.
            for(int d=0;d< Integer.parseInt(appState.selectedRequest.taskPhsetNumPh);d++) {
                switch (d) {
                    case 0:
                        fileName = appState.selectedRequest.prodPhsetFile1;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 1:
                        fileName = appState.selectedRequest.prodPhsetFile2;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 2:
                        fileName = appState.selectedRequest.prodPhsetFile3;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 3:
                        fileName = appState.selectedRequest.prodPhsetFile4;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 4:
                        fileName = appState.selectedRequest.prodPhsetFile5;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 5:
                        fileName = appState.selectedRequest.prodPhsetFile6;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 6:
                        fileName = appState.selectedRequest.prodPhsetFile7;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 7:
                        fileName = appState.selectedRequest.prodPhsetFile8;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;
                    case 8:
                        fileName = appState.selectedRequest.prodPhsetFile9;
                        appState.photoFiles[d] = new File(deviceInfo.mediaDir.getPath(), fileName);
                        break;

                    default:
                        break;
                }
                // all files up to this one must exist
                allPhotosExist = (appState.photoFiles[d] != null) && (d == 0 || allPhotosExist) && (appState.photoFiles[d].exists() == true);

                // With three photos and the second one missing, slot 0 gives true, slot 1 false,
                // and slot 2 false because the previous result carries on, so the whole set is
                // downloaded again. Bitmaps are decoded only while the chain is still true.
                if(allPhotosExist) {
                    AppGlobals.logMessage(9, logTag, " --- FILE_EXISTS / bitMap before #" + d);
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Decoded as ARGB_8888. An OutOfMemoryError is caught and logged, leaving
                        // that slot's bitmap as it was.
                        appState.photoBitmaps[d] = BitmapFactory.decodeFile(appState.photoFiles[d].getAbsolutePath(), options);
                    } catch (java.lang.OutOfMemoryError oom) {
                        AppGlobals.logMessage(5, logTag, " --- FILE_EXISTS / bitMap / Exc: " + oom.getMessage());
                    } catch (Exception ee) {
                        AppGlobals.logMessage(5, logTag, " --- FILE_EXISTS / bitMap / Exc: " + ee.getMessage());
                    }
                    AppGlobals.logMessage(9, logTag, " --- FILE_EXISTS / bitMap after #" + d);
                }
            }

            fileExists = allPhotosExist;
            AppGlobals.logMessage(9, logTag, " --- ALL PhSet files exist ? " + fileExists );

        } else {
            // Single media lives in the media directory under prodFile.
            appState.outputFile = new File(deviceInfo.mediaDir.getPath(), appState.selectedRequest.prodFile);
            fileExists = appState.outputFile.exists();

            if (appState.outputFile != null) {
                AppGlobals.logMessage(9, logTag, " --- 101 file:     " + appState.outputFile.toString());
                AppGlobals.logMessage(9, logTag, " --- 102 exists:   " + appState.outputFile.exists());
                AppGlobals.logMessage(9, logTag, " --- 103 canWrite: " + appState.outputFile.canWrite());
            }
            if (fileExists) {
                AppGlobals.logMessage(9, logTag, " --- FILE_EXISTS / bitMap before");
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    appState.photoBitmap = BitmapFactory.decodeFile(appState.outputFile.getAbsolutePath(), options);
                } catch (java.lang.OutOfMemoryError oom) {
                    AppGlobals.logMessage(5, logTag, " --- FILE_EXISTS / bitMap / Exc: " + oom.getMessage());
                } catch (Exception ee) {
                    AppGlobals.logMessage(5, logTag, " --- FILE_EXISTS / bitMap / Exc: " + ee.getMessage());
                }
                AppGlobals.logMessage(9, logTag, " --- FILE_EXISTS / bitMap after");
            }
        }

        if(fileExists == true) {

            if(appState.selectedRequest.prodType.equals("PhotoSet")) {
                // viewedPhotoNumber is set only for a PhotoSet whose files are all present.
                // downloadCounter below marks the case where they still have to be fetched.
                appState.transitionState.viewedPhotoNumber = 1;
            }

            Intent intentImgView;
            // Accept/Reject opens the viewer in mode 400 at stage 522, and any other action in
            // mode 450 at stage 521. photoSetDownloadLoop uses the same codes after a download.
            if (actionCode.equals("Accept/Reject Media")) {
                AppGlobals.logMessage(9, logTag, " --- FILE_EXISTS / action=ACC_REJ ");
                AppGlobals.logMessage(9, logTag, " --- staring actReviewImg: code = Accept / Reject");

                appState.changeState(logTag, 522);
                intentImgView = new Intent(appState.packageName + ".actViewMedia");
                intentImgView.putExtra("mode", 400);
                startActivityForResult(intentImgView, 400);
            } else {
                AppGlobals.logMessage(9, logTag, " --- FILE_EXISTS / action=VIEW_PUB ");
                AppGlobals.logMessage(9, logTag, " --- staring actReviewImg: code = View Pub");

                appState.changeState(logTag, 521);
                intentImgView = new Intent(appState.packageName + ".actViewMedia");
                intentImgView.putExtra("mode", 450);
                startActivityForResult(intentImgView, 450);
            }

        } else {
            AppGlobals.logMessage(9, logTag, " --- actResult_REVIEW(ACC|pub): --- call ASYNC-DOWN-BEGIN: type=" + appState.selectedRequest.prodType);

            if(appState.selectedRequest.prodType.equals("PhotoSet")) {
                // The download chain starts at photo 1, and photoSetDownloadLoop moves it on.
                appState.transitionState.downloadCounter = 1;
            }

            // The media type and the action are passed as the task's two parameters.
            new FileDownloadTask().execute(appState.selectedRequest.prodType, actionCode);
        }


        AppGlobals.logMessage(7, logTag, " --- END ");
    }

    // =====================================================
    void handlePayResult(int par_reqCode, int par_ResCode, Intent data) {
        // Handles Pay Reward from the request form. It copies the worker's payout address from
        // currentRequest and opens the payment page for the offer's unit. currentRequest is not
        // cleared here.
        String logTag = this.toString() + " onActResult_act_ViewPay: ";

        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + par_ResCode);

        copyAddress(appState.currentRequest.prodWorkerPayAddr, appState.currentRequest.taskOfferUnits);
        AppGlobals.logMessage(7, logTag, " --- actResult_COPY_ADDR_to_PAY: end");

        AppGlobals.logMessage(7, logTag, " --- END ");
    }

    // =====================================================
    void handleShareResult(int par_reqCode, int par_ResCode, Intent data) {
        // Shares one of the user's own pending tasks again. It logs shareNewRequAgain and opens
        // the share chooser under 1010, whose handler adds its own log entry on OK.
        String logTag = this.toString() + " onActResult_act_ShareTask: ";

        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + par_ResCode);

        postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "shareNewRequAgain", appState.currentRequest, 0, 0.0F, 0.0F, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");

        String locInfo = appState.reverseGeocodeCoords(appState.currentRequest.taskLat, appState.currentRequest.taskLon, "");

        // Coordinates are cut to at most 8 characters, for example "48.1371542" gives "48.13715";
        // shorter strings stay whole.
        String shareText = "Hey, I've requested a new " + appState.currentRequest.prodType +
                " via #" + appState.APP_NAME +
                " at lat=" + appState.currentRequest.taskLat.substring(0, Math.min(8, appState.currentRequest.taskLat.length())) +
                " lon=" + appState.currentRequest.taskLon.substring(0, Math.min(8, appState.currentRequest.taskLon.length())) + " " + locInfo + ". " + appState.appConfig.playSearchUrl +
                ". Come there and earn " + appState.formatAmount(appState.currentRequest.taskOffer, appState.currentRequest.taskOfferUnits, appState.currentRequest.taskBonus, true) +
                " reward!";
        AppGlobals.logMessage(9, logTag, " --- share_1a_str: " + shareText);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,shareText);
        shareIntent.setType("text/plain");

        // The chooser's result goes to handleShareChooserResult under 1010, the same code used
        // after posting a new task.
        startActivityForResult(Intent.createChooser(shareIntent,"Share new Task via: "), 1010);

        AppGlobals.logMessage(7, logTag, " --- END ");
    }

    // =====================================================
    void handleDeleteResult(int par_reqCode, int par_ResCode, Intent data) {
        // Asks for confirmation and then archives the user's pending task: a log entry, the
        // archived state, removal from requestList and removal from the map. Cancel changes
        // nothing.
        String logTag = this.toString() + " onActResult_act_DeleteTask: ";

        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + par_ResCode);

        new android.app.AlertDialog.Builder(this)
                .setTitle("Please confirm!")
                .setMessage("Are you sure to DELETE this Task?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // logTag is read inside the anonymous listener, so it has to stay
                        // effectively final.
                        AppGlobals.logMessage(9, logTag, " --- Task DELETE confirmed !");

                        // Logged first, while currentRequest still holds the task.
                        postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "deleteTask", appState.currentRequest, 0, 0.0F, 0.0F, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                        // putRequState captures the request object, so its background PUT still
                        // has it after currentRequest is cleared below.
                        putRequState(appState.currentRequest, "archived");

                        // The archived entry is then taken out of the local list entirely, so no
                        // later redraw shows it.
                        appState.requestList = appState.myRequObjList_Remove_RequId(appState.currentRequest.requestId);

                        appState.currentRequest = null;
                        // markerTarget is the last marker clicked or whose window was tapped. When
                        // it is null, the marker stays on the map until the next redraw.
                        if (appState.markerTarget != null) {
                            AppGlobals.logMessage(9, logTag, " --- Task DELETE confirmed: currActMarker != null, removing");
                            appState.markerTarget.remove();
                            appState.markerTarget = null;
                        } else {
                            AppGlobals.logMessage(9, logTag, " --- Task DELETE confirmed: currActMarker == NULL !!!");
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppGlobals.logMessage(9, logTag, " --- Deletion CANCELLED");
                    }
                })
                .show();

        AppGlobals.logMessage(7, logTag, " --- END ");
    }

    /**
     * Sets up billing when the server config allows it. It creates the helper; after a successful
     * setup it fills the seven product ids and credit amounts, queries the store for prices,
     * titles and descriptions and consumes any packs still owned. It ends by setting offlineMode
     * true so that startPurchase may run. Each failure is logged as oplataSetupFail with a code
     * from -21 to -24.
     */
    void startPaymentSetup() {
        AppGlobals.logMessage(7, "myOplataSetup ############### ", "--- START: ");

        if (!appState.appConfig.gpsEnabled) {
            AppGlobals.logMessage(7, "myOplataSetup ############### ", "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }
        // The helper is kept in pendingLists, so startPurchase, startConsumption,
        // onPurchaseActivityResult and disposePayment all reach the same one.
        appState.pendingLists.billingHelper = new BillingHelper(actMainMap.this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        AppGlobals.logMessage(9, "myOplataSetup ############### ", "CALLING  startSetup(): ");
        appState.pendingLists.billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult resu) {
                // A failed setup logs -21 and leaves the lists and offlineMode untouched, so
                // purchases stay blocked.
                if (!resu.isSuccess()){
                    AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ############## ", "Podgotovka oplaty: ERR: " + resu);
                    postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "oplataSetupFail",
                            appState.pendingRequest, -21, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                    return;
                } else {
                    AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ############## ", "Podgotovka oplaty: OK:  " + resu);
                }

                // Fresh lists replace any from an earlier setup. Prices, titles and descriptions
                // stay empty until the inventory answer arrives.
                appState.pendingLists.skuList = new ArrayList<>();
                appState.pendingLists.priceList = new ArrayList<>();
                appState.pendingLists.titleList = new ArrayList<>();
                appState.pendingLists.descriptionList = new ArrayList<>();
                appState.pendingLists.amountList = new ArrayList<>();

                // skuList and amountList are filled in the same order, so index i of one matches
                // index i of the other: index 4 is camerlender_points_1000, worth 1000 credits.
                appState.pendingLists.skuList.add("camerlender_points_050");
                appState.pendingLists.skuList.add("camerlender_points_100");
                appState.pendingLists.skuList.add("camerlender_points_250");
                appState.pendingLists.skuList.add("camerlender_points_500");
                appState.pendingLists.skuList.add("camerlender_points_1000");
                appState.pendingLists.skuList.add("camerlender_points_2500");
                appState.pendingLists.skuList.add("camerlender_points_5000");

                appState.pendingLists.amountList.add( 50);
                appState.pendingLists.amountList.add(100);
                appState.pendingLists.amountList.add(250);
                appState.pendingLists.amountList.add(500);
                appState.pendingLists.amountList.add(1000);
                appState.pendingLists.amountList.add(2500);
                appState.pendingLists.amountList.add(5000);

                AppGlobals.logMessage(9, "myOplataSetup ###############  onSetupFinished ############## ", " svs_Oplata_ListPechenki: " + appState.pendingLists.skuList.toString());

                boolean err = false;
                try {
                    // The query runs asynchronously with details requested. Its listener fills the
                    // display lists later, possibly after offlineMode has already been set below.
                    appState.pendingLists.billingHelper.queryInventoryAsync(true, appState.pendingLists.skuList, null,
                            new BillingHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(BillingResult resu, Inventory parIventor) {
                                    if (resu.isFailure()) {
                                        AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "RES FAIL: " + resu.toString());
                                    } else {
                                        AppGlobals.logMessage(9, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "RES OK:   " + resu.toString());
                                        AppGlobals.logMessage(9, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "par_inventor = null ? " + ((parIventor == null) ? "DA" : "NET"));

                                        // Details for all seven ids are read once the first id has
                                        // them.
                                        if ((parIventor != null) && (parIventor.hasDetails("camerlender_points_050"))) {
                                            AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "par_inv != NULL  AND  have Pechenka DETAIL");

                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_050").getPrice());
                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_100").getPrice());
                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_250").getPrice());
                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_500").getPrice());
                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_1000").getPrice());
                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_2500").getPrice());
                                            appState.pendingLists.priceList.add(parIventor.getSkuDetails("camerlender_points_5000").getPrice());

                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_050").getTitle());
                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_100").getTitle());
                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_250").getTitle());
                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_500").getTitle());
                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_1000").getTitle());
                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_2500").getTitle());
                                            appState.pendingLists.titleList.add(parIventor.getSkuDetails("camerlender_points_5000").getTitle());

                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_050").getDescription());
                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_100").getDescription());
                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_250").getDescription());
                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_500").getDescription());
                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_1000").getDescription());
                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_2500").getDescription());
                                            appState.pendingLists.descriptionList.add(parIventor.getSkuDetails("camerlender_points_5000").getDescription());

                                            AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "HAVE Pechenka DETAILS: Ceny: " + appState.pendingLists.priceList.toString());
                                            AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "HAVE Pechenka DETAILS: Titl: " + appState.pendingLists.titleList.toString());
                                            AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "HAVE Pechenka DETAILS: Desc: " + appState.pendingLists.descriptionList.toString());

                                            // Fewer prices than ids is logged as -23, and the
                                            // listing goes on either way.
                                            if (appState.pendingLists.priceList.size() < appState.pendingLists.skuList.size()) {
                                                AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "svsPomoshnik.queryInventoryAsync: ERROR/o2: problem Pechenkas, size=" + appState.pendingLists.priceList.size() + " log=" + appState.appConfig.logPath);
                                                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "oplataSetupFail",
                                                        appState.pendingRequest, -23, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                                            }

                                            for (int i_skuInventor = 0; i_skuInventor < appState.pendingLists.skuList.size(); i_skuInventor++) {
                                                // A pack still owned from an earlier purchase is
                                                // consumed now, through the same startConsumption
                                                // that purchases use.
                                                if (parIventor.hasPurchase(appState.pendingLists.skuList.get(i_skuInventor))) {
                                                    AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", " +++++++ ALREADY OWN: " + i_skuInventor + " " + appState.pendingLists.skuList.get(i_skuInventor));
                                                    startConsumption(parIventor.getPurchase(appState.pendingLists.skuList.get(i_skuInventor)));
                                                }
                                            }
                                        } else {
                                            // No inventory, or no details for the first id, is
                                            // logged as -22.
                                            AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "par_inv==NULL  or  NO Pechenka DETAIL !!!");
                                            AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "svsPomoshnik.queryInventoryAsync: ERROR/o1: problem Pechenkas, size=" + appState.pendingLists.priceList.size() + " log=" + appState.appConfig.logPath);
                                            postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "oplataSetupFail",
                                                    appState.pendingRequest, -22, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                                        }
                                    }
                                } // onQueryInventoryFinished
                            }); //  queryInventoryAsync
                } catch (IllegalStateException exo1) {
                    AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ############## ", "svsPomoshnik.queryInventoryAsync: EXCEPTION/state: " + exo1.getMessage());
                    exo1.printStackTrace();
                    err = true;
                } catch (BillingHelper.BillingException exo2) {
                    AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ############## ", "svsPomoshnik.queryInventoryAsync: EXCEPTION/progr: " + exo2.getMessage());
                    exo2.printStackTrace();
                    err = true;
                } catch (Exception exo3) {
                    AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ############## ", "svsPomoshnik.queryInventoryAsync: EXCEPTION/anyEx: " + exo3.getMessage());
                    exo3.printStackTrace();
                    err = true;
                }
                // An exception while starting the query logs -24 and returns before offlineMode is
                // set.
                if (err) {
                    postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "oplataSetupFail",
                            appState.pendingRequest, -24, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                    return;
                }
                // Set as soon as the query has been started, not when its listener has run.
                appState.appConfig.offlineMode = true;
            }
        }); // startSetup
        AppGlobals.logMessage(7, "myOplataSetup ############### ", "--- END: ");
    }

    /**
     * Handles Reward Received from the worker's request form. The request becomes rewarded and the
     * current user's local state becomes active. The requester's record is sent with state active
     * and empty debtor details, and the confirmed payment is logged under the worker's id with the
     * amount and bonus. The map is redrawn last.
     */
    void handleRewardResult(int reqCode, int resCode, Intent par_Intent) {
        String logTag = this.toString() + " onActResult_act_ConfirmReward: ";
        AppGlobals.logMessage(7,logTag, " --- START: par_reqCode  = " + reqCode);
        AppGlobals.logMessage(7,logTag, " --- START: par_ResCode  = " + resCode);

        // putRequState reads currentRequest now and sends rewarded in the background.
        putRequState(appState.currentRequest, "rewarded");
        appState.dbUser.state = "active";
        // The record updated belongs to the request's owner, identified by currentRequest.userId,
        // with onlyState true. The stage argument keeps the current stage. The guard inside
        // putUserUpdate tests the current user, not this id.
        putUserUpdate(
                appState.currentRequest.userId,
                "active",
                true,
                appState.dbUser.balance,
                appState.transitionState.stateCurrent,
                deviceInfo.location.getLongitude(),deviceInfo.location.getLatitude(),
                true, "","", "", "",""
        );
        String payPalAddr = "";
        String btcAddr = "";
        String ltcAddr = "";
        String ethAddr = "";
        // Only the address slot that matches the offer's unit gets the worker's payout address,
        // and the other three stay empty in the log entry.
        if ((appState.currentRequest.taskOfferUnits.equals("pUSD")) || (appState.currentRequest.taskOfferUnits.equals("pEUR")) ) {
            payPalAddr = appState.currentRequest.prodWorkerPayAddr;
        }
        if (appState.currentRequest.taskOfferUnits.equals("BTC") ) {
            btcAddr = appState.currentRequest.prodWorkerPayAddr;
        }
        if (appState.currentRequest.taskOfferUnits.equals("LTC") ) {
            ltcAddr = appState.currentRequest.prodWorkerPayAddr;
        }
        if (appState.currentRequest.taskOfferUnits.equals("ETH") ) {
            ethAddr = appState.currentRequest.prodWorkerPayAddr;
        }
        // taskOffer is parsed as a float and taskBonus as an integer, so a bonus such as "2.5"
        // makes parseInt throw here.
        postLogAction(
                appState.transitionState.stateCurrent,
                appState.currentRequest.prodWorkerId, "wrk","wrk",-1,
                "workerConfirmedReward",
                appState.currentRequest, 0, 0.0f,
                Float.parseFloat(appState.currentRequest.taskOffer), Integer.parseInt(appState.currentRequest.taskBonus),
                deviceInfo.longitude, deviceInfo.latitude, payPalAddr, btcAddr, ltcAddr, ethAddr);
        appState.currentRequest = null;

        AppGlobals.logMessage(7,logTag, " --- actResult_Reward_Confirmed --- re-drawing MAP...");
        // Redrawing also sets the stage to 250.
        drawRequestMarkers(appState.requestList);
        AppGlobals.logMessage(7,logTag, " --- actResult_Reward_Confirmed --- END");
        AppGlobals.logMessage(7,logTag, " --- END ");
    } // result_Rewardconfiremd

    /**
     * Releases the billing helper when the screen is destroyed. The field is cleared even when the
     * helper was already null. A BillingException from dispose is logged, and the field then keeps
     * the helper.
     */
    void disposePayment() {
        AppGlobals.logMessage(9, this.toString(), " --- myOplataDispose 111");
        if (!appState.appConfig.gpsEnabled) {
            AppGlobals.logMessage(7, this.toString(), "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }

        try {
            if (appState.pendingLists.billingHelper != null) {
                AppGlobals.logMessage(9, this.toString(), " --- myOplataDispose 222");
                appState.pendingLists.billingHelper.dispose();
                AppGlobals.logMessage(9, this.toString(), " --- myOplataDispose 333");
            }
            appState.pendingLists.billingHelper = null;
            AppGlobals.logMessage(9, this.toString(), " --- myOplataDispose 444");
        } catch (BillingHelper.BillingException exo) {
            AppGlobals.logMessage(5, this.toString(), " --- onDestroy: svsOplataPomoshnik EXCEPTION: " + exo.getMessage());
            exo.printStackTrace();
        }
        AppGlobals.logMessage(9, this.toString(), " --- myOplataDispose 555");
    }

    /**
     * Routes the request form's result, code 350, by its action extra. Take Task, Accept/Reject
     * Media or View Public Media, Pay Reward, Share Task, Delete Task and Reward Received each
     * have a handler. No intent, or a result other than OK, returns to stage 250; an action not
     * listed leaves the stage as it was.
     */
    void handleRequestFormResult(int reqCode, int resCode, Intent par_Intent) {
        String logTag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, logTag, " --- START: par_reqCode  = " + reqCode);
        AppGlobals.logMessage(7, logTag, " --- START: par_ResCode  = " + resCode);

        if (par_Intent != null) {
            AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_show_REQU: code=" + resCode);
            if (resCode == RESULT_OK) {
                String action = par_Intent.getStringExtra("action");
                AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_show_REQU: result_OK: addi=" + action);

                // Taking a task or reviewing media needs a logged-in user found in the database.
                // Otherwise the login prompt appears and the stage returns to 250.
                if (((action.equals("Accept/Reject Media"))
                        || (action.equals("Take Task"))
                    ) && (!(appState.appUserState.isFoundInDb) || !(appState.appUserState.loggedIn))) {
                    showLoginPrompt("Not logged in", "Please login to operate on Task", false);
                    appState.changeState(logTag, 250);
                    return;
                } else if (appState.dbUser.state.equals("debtor") && !action.equals("Accept/Reject Media")) {
                    // result unused: debtors get no extra restriction here
                    action.equals("View Public Media");
                }
                if (action.equals("Take Task")) {
                    AppGlobals.logMessage(7,logTag, " --- actResult_TAKE123: ");
                    // handleTakePhotoResult takes the request from currentRequest, which
                    // onInfoWindowClick set before the form opened.
                    handleTakePhotoResult(reqCode, resCode, par_Intent);
                } else if (action.equals("Accept/Reject Media") || action.equals("View Public Media")) {
                    AppGlobals.logMessage(7, logTag, " --- actResult_REVIEW(ACC|pub): --- Review & Accept/Reject or PUB");
                    handleReviewResult(reqCode, resCode, par_Intent);
                } else if (action.equals("Pay Reward")) {
                    AppGlobals.logMessage(7, logTag, " --- actResult_COPY_ADDR_to_PAY: start");
                    handlePayResult(reqCode, resCode, par_Intent);
                } else if ((action.equals("Share Task")) && (appState.currentRequest != null)
                        && (appState.currentRequest.userId.equals(appState.dbUser.id))
                        && (appState.currentRequest.requestState.equals("pending"))) {
                    // Share Task and Delete Task act only on the current user's own pending
                    // request; for any other request nothing happens.
                    AppGlobals.logMessage(7, logTag, " --- actResult_SHARE_TASK: re-share Task as NEW");
                    handleShareResult(reqCode, resCode, par_Intent);
                } else if ((action.equals("Delete Task")) && (appState.currentRequest != null)
                        && (appState.currentRequest.userId.equals(appState.dbUser.id))
                        && (appState.currentRequest.requestState.equals("pending"))) {
                    AppGlobals.logMessage(7, logTag, " --- actResult_DELETE_TASK:");
                    handleDeleteResult(reqCode, resCode, par_Intent);
                } else if (action.equals("Reward Received")) {
                    AppGlobals.logMessage(7, logTag, " --- actResult_Reward_confirmed: ");
                    handleRewardResult(reqCode, resCode, par_Intent);
                }
            } else {
                AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_show_REQU: result_not_OK");
                appState.changeState(logTag, 250);
            }
        } else {
            AppGlobals.logMessage(7, logTag, " --- ACT_RESULT_show_REQU: par_Intent=null");
            appState.changeState(logTag, 250);
        }
        AppGlobals.logMessage(7, logTag, " --- END_code");
    } // result_ShowRequest



    /**
     * These are the request codes used to route activity results. onCaptureResult compares against
     * FILE_VIDEO and FILE_CUSTOM_PHOTO, so each code must stay distinct.
     */
    static final int   ACT_RESULT_REQU_FORM      =  350;
    /**
     * The guide screen's code. onActivityResult has no branch for it, so the guide's result is
     * only logged.
     */
    static final int   ACT_RESULT_GUIDE          =  875;
    /**
     * The custom capture screen's code. A Photo result under this code is saved from photoBitmap
     * to mediaFile in onCaptureResult.
     */
    static final int   FILE_CUSTOM_PHOTO         = 2010;
    /**
     * The system video capture's code. Its result intent carries the recording's URI.
     */
    static final int   FILE_VIDEO                =  200;


    /**
     * The first start-up step after onCreate. With the terms already accepted it moves to stage 50
     * and checks the permissions. Otherwise it sets stage 40 and shows a dialog: Accept stores
     * tcAccepted and carries on, and Exit logs cancelTC at stage 888 and closes the screen.
     */
    void checkTerms() {
        final String tag = this.toString() + " svsStartActTerms(): ";
        AppGlobals.logMessage(9, tag, " --- START: ShaPref.tcAccepted = " + AppGlobals.prefs.getBoolean("tcAccepted",false));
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
                            SharedPreferences.Editor prefsEditor = AppGlobals.prefs.edit();
                            prefsEditor.putBoolean("tcAccepted", true);
                            // apply() queues the write and commit() writes at once, so the flag is
                            // stored before the permission checks run.
                            prefsEditor.apply();
                            prefsEditor.commit();
                            checkAllPermissions();
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // exit app
                            AppGlobals.logMessage(9, tag, " --- T&C refused -> exit !!!");
                            // Stage 888 marks the refusal before the screen closes. cancelTC is
                            // one of the actions that log level 3 leaves out.
                            appState.changeState(tag, 888);
                            postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                                    deviceInfo.carrierText, deviceInfo.androidId,
                                    appState.dbUser.balance, "cancelTC", appState.pendingRequest, 0, 0, 0, 0,
                                    deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                            closeActivity();
                        }
                    })
                    .create();
            // The message view exists only once the dialog is shown. Giving it LinkMovementMethod
            // makes the two HTML links tappable.
            alert.show();
            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        AppGlobals.logMessage(9, tag, " --- END");
    }


    /**
     * Handles the results of the custom photo screen, the system video capture and code 100. On
     * success it makes sure the media file exists, either by copying a video from the returned URI
     * or by saving a captured photo, and then starts FileUploadTask. On failure the request goes
     * back to pending, and a cancelled capture reopens the request form.
     */
    void onCaptureResult(int par_reqCode, int par_resCode, Intent par_Intent) {
        String tag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, tag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, tag, " --- START: par_ResCode  = " + par_resCode);

        if (appState.mediaFile != null) {
            AppGlobals.logMessage(9, tag, " --- fileMedia.isFile:  " + appState.mediaFile.isFile());
            AppGlobals.logMessage(9, tag, " --- fileMedia.canRead: " + appState.mediaFile.canRead());
            AppGlobals.logMessage(9, tag, " --- fileMedia.exists:  " + appState.mediaFile.exists());
            AppGlobals.logMessage(9, tag, " --- fileMediA:         " + appState.mediaFile.getAbsolutePath());
            AppGlobals.logMessage(9, tag, " --- fileMediA.exists:  " + appState.mediaFile.getAbsoluteFile().exists());
        }

        Boolean fileReady;
        if (par_resCode == RESULT_OK) {
            AppGlobals.logMessage(7, tag, " --- RESULT_OK ");
            // Stage 2600 holds while the file is checked, and 2630 once the upload starts.
            appState.changeState(tag, 2600);
            fileReady = true;

            // A video result is checked unless the device runs Android 7.0 (API 24). On that
            // version this branch is skipped and fileReady stays true.
            if (par_reqCode == FILE_VIDEO && (Build.VERSION.SDK_INT != Build.VERSION_CODES.N)) {
                AppGlobals.logMessage(9, tag, " --- Video & sdk_not_24");
                // Without a returned URI nothing can be copied. The request is reset to pending at
                // stage 2610 and logged as lockErrBadData.
                if (par_Intent == null || par_Intent.getData() == null) {
                    AppGlobals.logMessage(5, tag," --- RESULT_OK: VIDEO sdk=24 & data=null ? " + (par_Intent==null));
                    AppGlobals.logMessage(5, tag, " --- reset state=Pending");
                    appState.changeState(tag, 2610);
                    putRequState(appState.latestRequest, "pending");
                    postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                            deviceInfo.carrierText, deviceInfo.androidId,
                            appState.dbUser.balance, "lockErrBadData", appState.latestRequest, 0, 0, 0, 0,
                                deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                    appState.latestRequest = null;
                    Toast.makeText(this, "Failure to upload media! Can not save to file...", Toast.LENGTH_SHORT).show();
                    return;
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
                    // When the capture app did not write to mediaFile itself, the recording is
                    // copied into that path from the returned content URI.
                    if (!appState.mediaFile.exists()) {
                        AppGlobals.logMessage(9, tag, " --- getFileFromInpStram: uri = " + uriSrc.toString());
                        try {
                            // saveStreamToFile gets the content resolver's input stream and the
                            // target path, and the File it returns replaces mediaFile. A
                            // FileNotFoundException from opening the stream is logged, and
                            // mediaFile keeps its value.
                            appState.mediaFile = appState.saveStreamToFile(getContentResolver().openInputStream(uriSrc), appState.mediaFile.toString());
                        } catch (FileNotFoundException e) {
                            AppGlobals.logMessage(5, tag, " --- Exception FileNotFound: " + e.getMessage());
                            e.printStackTrace();
                        }
                        AppGlobals.logMessage(9, tag, " --- getFileFromInpStram: END");
                    }

                    AppGlobals.logMessage(9, tag, " --- myCaptureMediaFile.exists          = " + appState.mediaFile.exists());
                    if (appState.mediaFile.exists()) {
                        // The client's initializer connects a MediaScannerConnection straight
                        // away. onMediaScannerConnected scans mediaFile and onScanCompleted
                        // disconnects, so the new file is added to the media store.
                        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
                            private MediaScannerConnection scanner = null;
                            {
                                AppGlobals.logMessage(9, tag, " --- now MediaScanner: BEGIN ");
                                AppGlobals.logMessage(9, tag, " --- now MediaScanner: Connecting ");
                                scanner = new MediaScannerConnection(getApplicationContext(), this);
                                scanner.connect();
                                AppGlobals.logMessage(9, tag, " --- now MediaScanner: Connected ");
                            }

                            @Override
                            public void onMediaScannerConnected() {
                                AppGlobals.logMessage(9, tag, " --- now MediaScanner: ScanFile begin ");
                                scanner.scanFile(appState.mediaFile.toString(), null);
                                AppGlobals.logMessage(9, tag, " --- now MediaScanner: ScanFile end ");
                            }

                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                                AppGlobals.logMessage(9, tag, " --- now MediaScanner: ScanFile complete/disconnect ");
                                scanner.disconnect();
                            }
                        };
                    } else {
                        AppGlobals.logMessage(9, tag, " --- now MediaScanner: SKIPPED ");
                    }

                    // The upload goes ahead only if mediaFile exists now.
                    fileReady = appState.mediaFile.exists();
                    AppGlobals.logMessage(9, tag, " --- now MediaScanner: END: FileExists = " + fileReady);
                }
            }
            // A Photo from the custom capture screen arrives as appState.photoBitmap. It gets a
            // file name from createMediaFileName and is saved to mediaFile, and the bitmap
            // reference is dropped afterwards. A failed save marks the file as not ready.
            if ((par_reqCode == FILE_CUSTOM_PHOTO) && appState.latestRequest.prodType.equals("Photo")) {
                AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE");
                try {
                    appState.latestRequest.prodFile = appState.createMediaFileName(1,
                            appState.latestRequest.requestId, appState.dbUser.id, 0);
                    appState.saveBitmapToFile(appState.photoBitmap, appState.mediaFile);
                    fileReady = true;
                    appState.photoBitmap = null;
                    AppGlobals.logMessage(9, tag, " --- SAVING CustCameraPhoto to FILE: saved OK");
                } catch (Exception e) {
                    AppGlobals.logMessage(5, tag, " --- SAVING CustCameraPhoto to FILE: ERROR: " + e);
                    fileReady = false;
                }
            }
            if (appState.mediaFile != null) {
                AppGlobals.logMessage(9, tag, " --- fileMedia=" + appState.mediaFile.toString());
                AppGlobals.logMessage(9, tag, " --- fileMedia.isFile:  " + appState.mediaFile.isFile());
                AppGlobals.logMessage(9, tag, " --- fileMedia.canRead: " + appState.mediaFile.canRead());
                AppGlobals.logMessage(9, tag, " --- fileMedia.exists:  " + appState.mediaFile.exists());
                AppGlobals.logMessage(9, tag, " --- fileMediA:         " + appState.mediaFile.getAbsolutePath());
                AppGlobals.logMessage(9, tag, " --- fileMediA.exists:  " + appState.mediaFile.getAbsoluteFile().exists());
            }
            // PhotoSet: upload only the first photo
            if (appState.latestRequest.prodType.equals("PhotoSet")) {
                // For a PhotoSet, readiness comes from appState.ready, which TaskLockTask sets
                // false before the capture. The upload starts with slot 0 and uploadCounter 1, and
                // uploadPhotoSetLoop sends the rest.
                fileReady = appState.ready;
                appState.transitionState.uploadCounter = 1;
                appState.mediaFileName = appState.photoFileNames[0];
                appState.mediaFile     = appState.photoSetFiles[0];
            }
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
                // No file means the request goes back to pending at stage 2620 and is logged as
                // lockErrNoFile.
                Toast.makeText(getApplicationContext(), "Failure to upload media! File not found in your device...", Toast.LENGTH_LONG).show();
                appState.changeState(tag, 2620);
                putRequState(appState.latestRequest, "pending");
                postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                        deviceInfo.carrierText, deviceInfo.androidId,
                        appState.dbUser.balance, "lockErrNoFile", appState.latestRequest, 0, 0, 0, 0,
                        deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
                appState.latestRequest = null;
            }
        } else {
            AppGlobals.logMessage(7, tag, " --- RESULT_not_OK -- state=PENDING");
            // Any result other than OK resets the request to pending on the server. Cancel moves
            // to 2501 and reopens the request form; any other result returns to 250 with a toast.
            appState.changeState(tag, 2500);

            putRequState(appState.latestRequest, "pending");
            if (par_resCode == RESULT_CANCELED) {
                AppGlobals.logMessage(9, tag, " --- CANCELLED ");
                appState.changeState(tag, 2501);
                Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                // The cancelled request goes back into currentRequest, so the reopened form shows
                // it under ACT_RESULT_REQU_FORM.
                appState.currentRequest = appState.latestRequest;
                Intent actIntent = new Intent(appState.packageName + ".actRequForm");
                actIntent.putExtra("mode", ACT_RESULT_REQU_FORM);
                startActivityForResult(actIntent, ACT_RESULT_REQU_FORM);
            } else {
                AppGlobals.logMessage(5, tag, " --- RESULT_FAILED: data=null ? " + (par_Intent==null));
                appState.changeState(tag, 250);
                Toast.makeText(getApplicationContext(), "Failure to capture media...", Toast.LENGTH_SHORT).show();
            }
            // latestRequest is cleared on both outcomes, and the reopened form works on
            // currentRequest instead.
            appState.latestRequest = null;
        }
        AppGlobals.logMessage(7, tag, " --- END_code");
    }


    /**
     * Shows the guide on the first run only. Before opening it, it stores pref_UserGuideShown and
     * switches on all share and currency show flags, which drawRequestMarkers and
     * RequestListLoader otherwise read as false.
     */
    void showGuideOnce() {
        String tag = this.toString() + " svsShowGuideFirstTime(): ";
        AppGlobals.logMessage(7, tag, " --- START: ShaPref.guideShown = " + AppGlobals.prefs.getBoolean("pref_UserGuideShown",false));
        if (AppGlobals.prefs.getBoolean("pref_UserGuideShown", false)) {
            AppGlobals.logMessage(9, tag, " --- already WAS shown, do not show anymore ");
        } else {
            AppGlobals.logMessage(9, tag, " --- NOT shown yet: init prefs then call actGuide ");
            SharedPreferences.Editor prefsEditor = AppGlobals.prefs.edit();
            prefsEditor.putBoolean("pref_UserGuideShown", true);
            prefsEditor.putBoolean("pref_checkBox_ShareNewTaskV", true);
            prefsEditor.putBoolean("pref_checkBox_ShareCapturedV", true);
            prefsEditor.putBoolean("pref_checkBox_ShareAcceptedV", true);
            prefsEditor.putBoolean("pref_checkBox_ShowVpV", true);
            prefsEditor.putBoolean("pref_checkBox_ShowPpUsdV", true);
            prefsEditor.putBoolean("pref_checkBox_ShowPpEurV", true);
            prefsEditor.putBoolean("pref_checkBox_ShowBtcV", true);
            prefsEditor.putBoolean("pref_checkBox_ShowLtcV", true);
            prefsEditor.putBoolean("pref_checkBox_ShowEthV", true);
            // Stored with apply and then commit, so the values are written before the guide opens.
            prefsEditor.apply();
            prefsEditor.commit();
            Intent actIntent = new Intent(appState.packageName + ".actGuide");
            actIntent.putExtra("mode", ACT_RESULT_GUIDE);
            startActivityForResult(actIntent, ACT_RESULT_GUIDE);
        }
        AppGlobals.logMessage(7, tag, " --- END: ShaPref.guideShown = " + AppGlobals.prefs.getBoolean("guideShown",false));
    }


    /**
     * Result of the media viewer in accept mode, code 400. OK accepts: a vTok task becomes
     * rewarded at once, while any other becomes accepted and makes the current user a debtor until
     * the worker is paid. Cancel rejects: the request returns to pending and the local media files
     * are deleted. Every path clears selectedRequest and redraws.
     */
    void onReviewResult(int par_reqCode, int par_resCode, Intent par_Intent) {
        String tag = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, tag, " --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7, tag, " --- START: par_ResCode  = " + par_resCode);
        AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: " + par_resCode);
        if (par_resCode == RESULT_OK) {
            AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: ACCEPTED -> ");
            // Stage 523 marks an acceptance and 524 a rejection.
            appState.changeState(tag, 523);
            // The acceptance is logged under the worker's id, with "wrk" for the device fields, -1
            // as the balance and the offer and bonus as earnings.
            postLogAction(appState.transitionState.stateCurrent, appState.selectedRequest.prodWorkerId,
                    "wrk", "wrk", -1, "acceptTaskMedia", appState.selectedRequest, 0, 0,
                    Float.parseFloat(appState.selectedRequest.taskOffer),
                    Integer.parseInt(appState.selectedRequest.taskBonus),
                    deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");

            if (appState.selectedRequest.taskOfferUnits.equals("vTok")) {
                putRequState(appState.selectedRequest, "rewarded");
                Toast.makeText(getApplicationContext(), "Accepted", Toast.LENGTH_SHORT).show();
            } else {
                putRequState(appState.selectedRequest, "accepted");
                // The debtor fields record what is owed. getPaymentMessage reads them for the
                // debtor dialogs, and putUserUpdate sends them with withDebtorDetails true.
                appState.dbUser.state = "debtor";
                appState.dbUser.debtorRequId = appState.selectedRequest.requestId;
                appState.dbUser.debtorWorkerId = appState.selectedRequest.prodWorkerId;
                appState.dbUser.debtorPayAmount = appState.selectedRequest.taskOffer;
                appState.dbUser.debtorPayUnits = appState.selectedRequest.taskOfferUnits;
                appState.dbUser.debtorPayAddr = appState.selectedRequest.prodWorkerPayAddr;
                putUserUpdate(appState.dbUser.id, appState.dbUser.state, false, appState.dbUser.balance,
                        appState.transitionState.stateCurrent, deviceInfo.location.getLongitude(), deviceInfo.location.getLatitude(),
                        true, appState.selectedRequest.requestId, appState.selectedRequest.prodWorkerId,
                        appState.selectedRequest.taskOffer, appState.selectedRequest.taskOfferUnits,
                        appState.selectedRequest.prodWorkerPayAddr);

                // Copied into finals because selectedRequest is cleared below, before the button
                // can be tapped.
                final String workerAddr = appState.selectedRequest.prodWorkerPayAddr;
                final String offerUnits = appState.selectedRequest.taskOfferUnits;
                new AlertDialog.Builder(this)
                        .setTitle("Please pay REWARD to Worker")
                        .setMessage("Having accepted the delivered media, now you must pay the promised reward " +
                                appState.formatAmount(appState.selectedRequest.taskOffer, appState.selectedRequest.taskOfferUnits, appState.selectedRequest.taskBonus, true) +
                                " to the Worker address " + appState.selectedRequest.prodWorkerPayAddr)
                        .setPositiveButton("Copy Address", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppGlobals.logMessage(9, tag, " --- COPY ADDR");
                                copyAddress(workerAddr, offerUnits);
                            } })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            // Sharing needs the pref, which counts as on when never stored, and a public task.
            if (AppGlobals.prefs.getBoolean("pref_checkBox_ShareAcceptedV", true)) {
                if (appState.selectedRequest.prodPublic.equals("1")) {
                    String placeName = appState.reverseGeocodeCoords(appState.selectedRequest.taskLat, appState.selectedRequest.taskLon, "");
                    String share_3_str =
                            "Hey, I've received my " + appState.selectedRequest.prodType +
                                    " via #" + appState.APP_NAME + " at lat=" + appState.selectedRequest.taskLat.substring(0, Math.min(8, appState.selectedRequest.taskLat.length())) +
                                    " lon=" + appState.selectedRequest.taskLon.substring(0, Math.min(8, appState.selectedRequest.taskLon.length())) + " " + placeName + " " + appState.appConfig.playSearchUrl;
                    AppGlobals.logMessage(9, tag, " --- share_3_str: " + share_3_str);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, share_3_str);
                    sendIntent.setType("text/plain");
                    // acceptedRequest keeps the request for the 1030 handler, because
                    // selectedRequest is cleared right after this.
                    appState.acceptedRequest = appState.selectedRequest;
                    startActivityForResult(Intent.createChooser(sendIntent, "Share accepted media via: "), 1030);
                }
            }
            appState.selectedRequest = null;
        } else if (par_resCode == RESULT_CANCELED) {
            AppGlobals.logMessage(7, tag, " --- ACT_RESULT_REVIEW_PROD: REJECTED -> reset State to PENDING");
            appState.changeState(tag, 524);
            putRequState(appState.selectedRequest, "pending");
            postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id,
                    deviceInfo.carrierText, deviceInfo.androidId,
                    appState.dbUser.balance, "rejectTaskMedia", appState.selectedRequest, 0, 0, 0, 0,
                    deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
            // Single media was downloaded to outputFile, and a PhotoSet to photoFiles up to the
            // photo count.
            if (!appState.selectedRequest.prodType.equals("PhotoSet")) {
                deviceInfo.deleteFile(appState.outputFile);
            } else {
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
        // Redrawn on every path, which also sets the stage to 250.
        drawRequestMarkers(appState.requestList);
        AppGlobals.logMessage(7, tag, " --- END_code");
    }


    void handleViewPublicResult(int par_reqCode, int par_ResCode, Intent par_Intent) {
        String TAG = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7,TAG," --- START: par_reqCode  = " + par_reqCode);
        AppGlobals.logMessage(7,TAG," --- START: par_ResCode  = " + par_ResCode);
        AppGlobals.logMessage(7,TAG," --- ACT_RESULT_VIEW_PUBLIC: " + par_ResCode);
        // The server report must run before selectedRequest is cleared, because the same object is
        // sent as a parameter. Only then does the stage move on to 250.
        postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText,
                deviceInfo.androidId, appState.dbUser.balance, "viewPubMedia", appState.selectedRequest,
                0, 0.0F, 0.0F, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
        appState.selectedRequest = null;
        appState.changeState(TAG, 250);
        AppGlobals.logMessage(7,TAG," --- END_code");
    }

    /**
     * The single entry point for every launched screen, which sends each request code to its
     * handler. 1010 to 1040 are share choosers, 900 the credits screen, 920 to 927 the billing
     * flow, 600 login, 300 the create form and 350 the request form. 100, 200 and 2010 are
     * captures; 400 and 450 the viewer; 1050 user data; 700 app settings; 750 and 760 the system
     * settings. Other codes are only logged.
     */
    @Override
    protected void onActivityResult(final int reqCode, final int resCode, final Intent data) {
        String TAG = this.toString() + " onActivityResult() ";
        AppGlobals.logMessage(7, TAG, " --- START: req=" + reqCode + "  res=" + resCode);
        if (reqCode == 1010 || reqCode == 1020 ||
                reqCode == 1030 || reqCode == 1040) {
            handleShareChooserResult(reqCode, resCode, data);
        } else if (reqCode == 900) {
            handlePurchaseResult(reqCode, resCode, data);
        } else if (reqCode >= 920 && reqCode <= 927) {
            // startPurchase uses 920 plus the pack index, so the seven packs use 920 to 926.
            onPurchaseActivityResult(reqCode, resCode, data);
        } else if (reqCode == 600) {
            onLoginActivityResult(reqCode, resCode, data);
        } else if (reqCode == 300) {
            handleNewRequestResult(reqCode, resCode, data);
        } else if (reqCode == ACT_RESULT_REQU_FORM) {
            handleRequestFormResult(reqCode, resCode, data);
        } else if (reqCode == 100 || reqCode == FILE_VIDEO ||
                reqCode == FILE_CUSTOM_PHOTO) {
            onCaptureResult(reqCode, resCode, data);
        } else if (reqCode == 400) {
            onReviewResult(reqCode, resCode, data);
        } else if (reqCode == 450) { // View Public Media
            handleViewPublicResult(reqCode, resCode, data);
        } else if (reqCode == 1050) {
            onUserDataResult(reqCode, resCode, data);
        } else if (reqCode == 700) {
            AppGlobals.logMessage(7,TAG," --- ACT_RESULT_SETTINGS: par_ResCode  = " + resCode);
            AppGlobals.logMessage(9,TAG," --- ACT_RESULT_SETTINGS: shaNewTask   = " + AppGlobals.prefs.getBoolean("pref_checkBox_ShareNewTaskV",true));
            AppGlobals.logMessage(9,TAG," --- ACT_RESULT_SETTINGS: shaCaptMedia = " + AppGlobals.prefs.getBoolean("pref_checkBox_ShareCapturedV",true));
            AppGlobals.logMessage(9,TAG," --- ACT_RESULT_SETTINGS: shaAccMedia  = " + AppGlobals.prefs.getBoolean("pref_checkBox_ShareAcceptedV",true));
            // The settings may change the currency filters, so an OK result reloads the list from
            // the server.
            if (resCode == RESULT_OK) {
                new RequestListLoader().execute();
            }
        } else if (reqCode == 750) {
            AppGlobals.logMessage(7, TAG, " --- ACT_RESULT_SETTINGS_ANDRO_GPS: par_ResCode  = " + resCode);
            // Back from the location settings, the check runs again and continues start-up if the
            // device is ready.
            checkLocationSettings(true);
        } else if (reqCode == 760) {
            AppGlobals.logMessage(7, TAG, " --- ACT_RESULT_SETTINGS_ANDRO_NET: par_ResCode  = " + resCode);
            // Back from the Wi-Fi settings, the network is checked again.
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

        super.onCreate(savedInstanceState);

        // Not being the task's root while started by a launcher MAIN intent means the app is
        // already running in this task. finish() closes only the new copy, leaving the running one
        // in front.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            AppGlobals.logMessage(7,TAG," %%%%%%%%%%%%%%%%%% actMainMap::onCreate() = BAD_CALL -> RETURN %%%%%%%%%%%%%%%%%%");
            finish();
            return;
        }
        AppGlobals.logMessage(7,TAG," %%%%%%%%%%%%%%%%%% actMainMap::onCreate() = GOOD_CALL %%%%%%%%%%%%%%%%%%");

        setContentView(R.layout.layout_actmainmap);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("CamerLender: Tasks / ALL");
        // initGlobals gets both the application context and this activity.
        appState.initGlobals(getApplicationContext(),this);
        deviceInfo.svsDeviceInit();
        // 0 is the All view in the drawRequestMarkers filter.
        appState.selectedIndex = 0;
        // checkTerms starts the permission checks, which lead to initMapState.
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

        // Releases billing when the screen is destroyed, after the orientation is unlocked.
        disposePayment();
        AppGlobals.logMessage(9,this.toString(), " --- onDestroy CCC - killing");
    }

    /**
     * Receives the updates requested in updateLastBestLocation. Nothing happens until the device
     * location is set and gpsReady is true. An update at exactly the current coordinates is
     * ignored; any other one re-picks the best location and moves the location marker.
     */
    @Override public void onLocationChanged(Location location) {
        String TAG = this.toString() + "onLocationChanged():";
        AppGlobals.logMessage(10,TAG," --- START: new.Loc = " + location.toString());

        if (location == null) {
            AppGlobals.logMessage(5,TAG," --- START: new.Loc = NULL, return...");
        } else if (deviceInfo.location == null) {
            AppGlobals.logMessage(5,TAG," --- START: gpsCurrDevLocation = NULL, return...");
        } else if (deviceInfo.gpsReady == false) {
            AppGlobals.logMessage(5,TAG," --- START: devReady_GPS = false, return...");
        } else {
            // Exact double equality, so the smallest movement counts as a change.
            if (deviceInfo.latitude == location.getLatitude() &&
                deviceInfo.longitude == location.getLongitude()) {
                AppGlobals.logMessage(9,TAG," --- START: new.Loc == curr.Loc = [ "
                        + location.getLongitude() + " / " + location.getLatitude() + "] --> RETURN !!!");
            } else {
                AppGlobals.logMessage(9,TAG," --- START: new.Loc != curr.Loc = [ "
                        + location.getLongitude() + " / " + location.getLatitude() + "] --> now calling svsLocation_getLastBestLocation()");
                // The new fix is not stored directly; updateLastBestLocation picks again from the
                // providers' cached fixes.
                updateLastBestLocation();
                drawCurrentLocationMarker();
            }
            AppGlobals.logMessage(10,TAG," --- END");
        }
    }

    /**
     * Menu actions. The filter items set selectedIndex and the title and redraw from the cached
     * list. The My views, activities, user data and credits items need a logged-in user found in
     * the database and otherwise show the login prompt. Refresh reloads from the server, and the
     * two guide items open the guide at page 8 or page 1.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String TAG = this.toString() + " onOptionsItemSelected(): ";
        AppGlobals.logMessage(7,TAG," --- START");
        switch (item.getItemId()) {
            case R.id.menu_settings: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: APP SETTINGS");
                Intent settingsIntent = new Intent(appState.packageName + ".actOptions");
                settingsIntent.putExtra("mode", 700);
                startActivityForResult(settingsIntent, 700);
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
                drawRequestMarkers(appState.requestList);
                break;
            }
            case R.id.menu_MapRequTakeable: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Tasks / Pending");
                appState.selectedIndex = 2;
                setTitle("CamerLender: Tasks / Pending");
                drawRequestMarkers(appState.requestList);
                break;
            }
            case R.id.menu_MapRequMy: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Tasks / MY");
                if (appState.appUserState.isFoundInDb && appState.appUserState.loggedIn) {
                    appState.selectedIndex = 3;
                    setTitle("CamerLender: Tasks / My");
                    drawRequestMarkers(appState.requestList);
                } else {
                    showLoginPrompt("Not logged in", "Please login to see YOUR Tasks", false);
                }
                break;
            }
            case R.id.menu_MapProdMy: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Media / MY");
                if (appState.appUserState.isFoundInDb && appState.appUserState.loggedIn) {
                    appState.selectedIndex = 4;
                    setTitle("CamerLender: Media / My");
                    drawRequestMarkers(appState.requestList);
                } else {
                    showLoginPrompt("Not logged in", "Please login to see YOUR Media", false);
                }
                break;
            }
            case R.id.menu_MapProdAllPub: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: Media / Public");
                appState.selectedIndex = 5;
                setTitle("CamerLender: Media / Public");
                drawRequestMarkers(appState.requestList);
                break;
            }
            case R.id.menu_ListMyActivities: {
                AppGlobals.logMessage(7,TAG," ======================> MENU: MY Activities");
                if (appState.appUserState.isFoundInDb && appState.appUserState.loggedIn) {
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
                if (appState.appUserState.isFoundInDb && appState.appUserState.loggedIn) {
                    Intent userDataIntent = new Intent(appState.packageName + ".actUserData");
                    userDataIntent.putExtra("mode", 1050);
                    startActivityForResult(userDataIntent, 1050);
                } else {
                    showLoginPrompt("Not logged in", "Please login to access your UserData menu", false);
                }
                break;
            }
            case R.id.menu_UserCredits: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: User Credits");
                if (appState.appUserState.isFoundInDb && appState.appUserState.loggedIn) {
                    Intent userCredits = new Intent(appState.packageName + ".actPurcha");
                    userCredits.putExtra("mode", 900);
                    startActivityForResult(userCredits, 900);
                } else {
                    showLoginPrompt("Not logged in", "Please login to access your User Credits menu", false);
                }
                break;
            }
            case R.id.menu_CreateNewTask: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: CreateNewTask");
                Intent guideIntent = new Intent(appState.packageName + ".actGuide");
                guideIntent.putExtra("mode", ACT_RESULT_GUIDE);
                final int ITEM_CREATE_NEW_TASK = 8;
                guideIntent.putExtra("page", ITEM_CREATE_NEW_TASK);
                startActivityForResult(guideIntent, ACT_RESULT_GUIDE);
                break;
            }
            case R.id.menu_Guide: {
                AppGlobals.logMessage(7, TAG, " ======================> MENU: Guide");
                Intent guideIntent = new Intent(appState.packageName + ".actGuide");
                guideIntent.putExtra("mode", ACT_RESULT_GUIDE);
                final int ITEM_GUIDE = 1;
                guideIntent.putExtra("page", ITEM_GUIDE);

                startActivityForResult(guideIntent, ACT_RESULT_GUIDE);
                break;
            }
        }
        AppGlobals.logMessage(7,TAG," --- after_SWITCH: END");

        // Every item also goes on to the framework's handling after its own work.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppGlobals.logMessage(3,this.toString(), " --- onPause");
        super.onPause();
        // The orientation is unlocked while the screen is in the background and locked to portrait
        // again in onStart, onRestart and onResume.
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
        System.out.print(TAG + " --- GRANTED ? Phone: " + (ContextCompat.checkSelfPermission(AppGlobals.appContext,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Accou: " + (ContextCompat.checkSelfPermission(AppGlobals.appContext,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Netwo: " + (ContextCompat.checkSelfPermission(AppGlobals.appContext,
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Locat: " + (ContextCompat.checkSelfPermission(AppGlobals.appContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? SdCar: " + (ContextCompat.checkSelfPermission(AppGlobals.appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
        System.out.print(TAG + " --- GRANTED ? Camer: " + (ContextCompat.checkSelfPermission(AppGlobals.appContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
        // Runs the permission loop again. It continues start-up for each permission now granted
        // and asks once more for any still missing.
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
        // Reloads the user record from the prefs that onSaveInstanceState and the login handlers
        // wrote.
        appState.restoreDbUserFromPrefs();
        AppGlobals.logMessage(3,TAG," --- END");
    }

    @Override
    public void onResume() {
        AppGlobals.logMessage(3,this.toString(), " --- onResume");
        super.onResume();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Fetches the two singleton references again if either has been lost while paused.
        if (appState == null)  appState = AppGlobals.getInstance();
        if (deviceInfo == null)  deviceInfo = DeviceState.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        String TAG = this.toString() + " onSaveInstState: ";
        AppGlobals.logMessage(3,TAG," --- START");
        super.onSaveInstanceState(savedInstanceState);
        // The user record is saved to the prefs whenever the framework saves the screen's state.
        appState.saveDbUserToPrefs();
        AppGlobals.logMessage(3,TAG," --- END");
    }

    @Override
    public void onStart() {
        AppGlobals.logMessage(3,this.toString(), " --- onStart");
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

    /**
     * Reads the active network. With one, deviceInfo's network data is filled and start-up
     * continues if the device is ready. Without one, a dialog offers the Wi-Fi settings under 760,
     * whose result runs this again, and No closes the screen during start-up.
     */
    void checkNetwork() {
        String TAG = this.toString() + " myCheckEnabled_Net_getNetInfo_onCreate2(): ";
        AppGlobals.logMessage(7,TAG," --- START");
        AppGlobals.logMessage(9,TAG," --- myConMgr = " + AppGlobals.connectivityManager.toString());
        deviceInfo.networkInfo = AppGlobals.connectivityManager.getActiveNetworkInfo();
        AppGlobals.logMessage(3,TAG," --- svsDev.netInfo = " + deviceInfo.networkInfo);
        if (deviceInfo.networkInfo != null) {
            AppGlobals.logMessage(9,TAG," --- Net: HAVE permission: call FUN");
            deviceInfo.fillNetworkData();
            // The map is initialised only once the device is ready. Both this check and
            // prepareMediaStorage try it, so whichever completes readiness triggers it. The string passed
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
                            startActivityForResult(intent,760);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppGlobals.logMessage(9,TAG," --- Net_SETTINGS refused !");
                            if (appState.transitionState.stateCurrent <= 110) {
                                closeActivity();
                            }
                        }})
                    .show();
        }
        AppGlobals.logMessage(7,TAG," --- END");
    }

    // --------------------------- CUSTOM METHODS - --------------------------------------------------------------------
    void prepareMediaStorage() {
        String TAG = this.toString() + " myCheckEnabled_Storage_Mkdir_onCreate2(): ";
        AppGlobals.logMessage(7,TAG," --- START");
        // Creates the media directory that downloads and captures use. Start-up continues if that
        // made the device ready.
        deviceInfo.svsCreateMediaStorageDir();
        if (deviceInfo.isReady()) {
            initMapState("main.myCheckLocaEnabled_GetLastBest(4)");
        }
        AppGlobals.logMessage(7,TAG," --- END");
    }
// ACTIVITY RESULT ----------------------------------------------------------------
   void onUserDataResult(int par_reqCode, int par_ResCode, Intent data)
    {
        String tag = this.toString() + " onActResult_: ";      logMessage(7, tag, " --- START: par_reqCode  = " + par_reqCode);    logMessage(7, tag, " --- START: par_ResCode  = " + par_ResCode);

        // Only OK saves: putUserUpdate sends the record as dbUser now holds it and sets stage 250,
        // and the log entry carries the four pay addresses.
        if (par_ResCode == RESULT_OK)
        {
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

                postLogAction(this.appState.transitionState.stateCurrent, this.appState.dbUser.id, this.deviceInfo.carrierText,
                        this.deviceInfo.androidId,
                        this.appState.dbUser.balance, "saveUserData", this.appState.pendingRequest, 0, 0.0F, 0.0F, 0,
                        this.deviceInfo.longitude, this.deviceInfo.latitude,
                        this.appState.dbUser.payAddrPPal,   //  "u_pay_addr_PPal"
                        this.appState.dbUser.addrBtc,    //  "u_pay_addr_BTC"
                        this.appState.dbUser.addrLtc,    //  "u_pay_addr_LTC"
                        this.appState.dbUser.addrEth);   //  "u_pay_addr_ETH"
        }

        logMessage(7, tag, " --- END_code");
    }


// CAMERA PERMISSION ------------------------------------------------------------------------------------------
    void markCameraReady()
    {       String tag = this.toString() + " myCheckEnabled_CAMERA_onCreate2(): ";         logMessage(7, tag, " --- START");

            // The camera permission is only recorded here, and no camera is opened. Start-up
            // continues if this made the device ready.
            this.deviceInfo.cameraReady = true;
            if (this.deviceInfo.isReady())      //  CHECKING if all permissions are granted
                initMapState("main.myCheckLocaEnabled_Camera(5)");

        logMessage(7, tag, " --- END");
    }

// CHECK PERMISSIONS LOOP: NET, GPS, STORAGE, CAMERA -----------------------------------------------------------------------------------
void checkAllPermissions()
{
    String tag = this.toString() + " myCheckPerm_NetGpsStorageCamera_Loop(MAIN): ";
        logMessage(7, tag, " --- START");
        logMessage(9, tag, " --- SDK_INT = " + Build.VERSION.SDK_INT);
        logMessage(9, tag, " --- ver_M   = " + Build.VERSION_CODES.M);

        // The four permissions are checked in turn. A granted one runs its step at once (location,
        // network, storage, camera), and a missing one is collected while the stage is set to 100.
        // Below Android 6 every step runs, since there are no runtime grants there.
        List<String> permissionList = new ArrayList<>();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, tag, " --- GPS: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            this.appState.changeState(tag, 100);
    }
    else
    {       logMessage(9, tag, " --- GPS: HAVE permission: call myCheckEnabled_Gps_getLocation_onCreate2");
            // With location granted, checkLocationSettings(true) runs first, so the device
            // location is known before the later steps.
            checkLocationSettings(true);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, tag, " --- NETWORK: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
            this.appState.changeState(tag, 100);
    }
    else {       logMessage(9, tag, " --- NETWORK: HAVE permission: call FUN");   checkNetwork();    }


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, tag, " --- STORAGE: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            this.appState.changeState(tag, 100);
    }
    else {       logMessage(9, tag, " --- STORAGE: HAVE permission: call FUN");   prepareMediaStorage();    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    {       logMessage(9, tag, " --- CAMERA: NO permission: requestListener");
            permissionList.add(android.Manifest.permission.CAMERA);
            this.appState.changeState(tag, 100);
    }
    else {       logMessage(9, tag, " --- CAMERA: HAVE permission: call FUN");   markCameraReady();    }

    // With nothing to request and the device ready, the stage becomes 110 and initMapState runs.
    // Otherwise one system request covers all the missing permissions, and
    // onRequestPermissionsResult calls this method again.
    if (permissionList.isEmpty()) { logMessage(9, tag, " --- have ALL permissions, NOTHING to request");

                if (this.deviceInfo.isReady())      //  CHECKING if all permissions are granted
                    {    this.appState.changeState(tag, 110);
                        initMapState("main.myCheckPerm_NetGpsStorageCamera_Loop(1)"); }
                } else { logMessage(9, tag, " --- NEED permissions: len = " + permissionList.size());

                    // Request code 0; onRequestPermissionsResult does not look at it.
                    ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 0); }

                logMessage(7, tag, " --- END");
}


// CLOSE ACTIVITY -----------------------------------------------------------------------------------
void closeActivity()
{
        // From API 21 the task is removed from recents as well, and earlier versions only finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.finishAndRemoveTask();
        else this.finish();
}



// camera became idle: reload requests when the visible map left the loaded area, else just re-cluster
@Override
public void onCameraIdle()
{       String tag = this.toString() + " onCameraIdle(): ";       logMessage(7, tag, " --- START");

        // Called before the edge fields mapLatT, mapLatB, mapLonL and mapLonR are compared below,
        // as refreshMapAndDraw also does before it uses them.
        this.appState.fillCurrentMapCoords();
        logMessage(7, tag, " --- filled MAP coords: " + this.appState.currentLatLng.toString());
        logMessage(9, tag, " --- tmp_zoom = " + this.appState.googleMap.getCameraPosition().zoom );



        // Reload when nothing has been loaded yet (all four stored bounds zero), when a visible
        // latitude edge lies outside the stored band, or when a longitude edge fails the inside
        // tests. A stored range with L3 greater than R3 crosses the 180th meridian: with L3 170
        // and R3 -170, an edge at 175 passes the second three-way test and one at -175 the third.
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

            logMessage(9, tag, " --- Condition_MATCHED__GetDB: calling myMapRefresh_getDbRequList_Draw()");
            refreshMapAndDraw();
        }
        else {
                logMessage(9, tag, " --- Condition_NOT_matched__GetDB: just draw clusters");
                // Inside the loaded area, only the clustering is redone, after the stage is set to
                // 250.
                this.appState.changeState(tag, 250);
                this.clusterManager.cluster();
        }



   logMessage(7, tag, " --- END");
}

    /**
     * The refresh path for the menu and for onCameraIdle. It refreshes the user record in the
     * background. At or above minDbZoom it then stores a loaded area that reaches twice the
     * visible span past the centre on each side and starts RequestListLoader; below that zoom it
     * only redraws the cached list.
     */
    void refreshMapAndDraw()
    {       String tag = this.toString() + " myMapRefresh_getDbRequList_Draw()";
            logMessage(7, tag, " --- START");

        logMessage(7, tag, " --- calling getDbUser_byId");
        // updateUserFromDb starts its own thread, and the list load below does not wait for it.
        updateUserFromDb();


        this.appState.fillCurrentMapCoords();

        float currentZoom = this.appState.googleMap.getCameraPosition().zoom;
        logMessage(9, tag, " --- curr_zoom = " + currentZoom);

        if (currentZoom >= this.appState.appConfig.minDbZoom)
        {
            logMessage(9, tag, " --- curr_zoom >= " + this.appState.appConfig.minDbZoom + ":  getDBrequ");

            // extend the loaded area around the map centre
            this.appState.mapLatT3 = this.appState.currentLatLng.latitude + 2d * (this.appState.mapLatT - this.appState.mapLatB);
            // With the centre at latitude 10 and a visible band from 9 to 11, the span is 2 and
            // the stored band runs from 6 to 14.
            this.appState.mapLatB3 = this.appState.currentLatLng.latitude - 2d * (this.appState.mapLatT - this.appState.mapLatB);

            // Longitudes work the same way: a centre of 179 with a span of 4 gives R3 187 and L3
            // 171.
            this.appState.mapLonR3 = this.appState.currentLatLng.longitude + 2d * (this.appState.mapLonR - this.appState.mapLonL);
            this.appState.mapLonL3 = this.appState.currentLatLng.longitude - 2d * (this.appState.mapLonR - this.appState.mapLonL);

            // Past 180 the value wraps by 360, so R3 187 becomes -173 and the range crosses the
            // 180th meridian, which onCameraIdle's tests allow for. Latitudes are clamped at the
            // poles instead.
            if (this.appState.mapLonR3 > 180d) { this.appState.mapLonR3 = this.appState.mapLonR3 - 180d + -180d; }
            if (this.appState.mapLonL3 < -180d) { this.appState.mapLonL3 = this.appState.mapLonL3 + 180d + 180d; }
            if (this.appState.mapLatT3 > 90d) this.appState.mapLatT3 = 90d;
            if (this.appState.mapLatB3 < -90d) this.appState.mapLatB3 = -90;

            logMessage(9, tag, " --- calculating MAP: mapLatT = " + this.appState.mapLatT + " mapLatT3 = " + this.appState.mapLatT3);
            logMessage(9, tag, " --- calculating MAP: mapLatB = " + this.appState.mapLatB + " mapLatB3 = " + this.appState.mapLatB3);
            logMessage(9, tag, " --- calculating MAP: mapLonR = " + this.appState.mapLonR + " mapLonR3 = " + this.appState.mapLonR3);
            logMessage(9, tag, " --- calculating MAP: mapLonL = " + this.appState.mapLonL + " mapLonL3 = " + this.appState.mapLonL3);

            logMessage(7, tag, " --- calling getDbRequ_AsyncTask_Draw");
            // The extended bounds are stored before the loader starts. The reload check in onCameraIdle()
            // compares against these stored bounds.
            new RequestListLoader().execute();
        }
        else
        {
            logMessage(9, tag, " --- curr_zoom <  " + this.appState.appConfig.minDbZoom + ":  skip getDBrequ");

            // Below minDbZoom the cached list is drawn again, which also sets stage 250.
            drawRequestMarkers(this.appState.requestList);


            Toast.makeText(getApplicationContext(), "ZOOM IN CLOSER to update Task list", Toast.LENGTH_SHORT).show();
        }

        logMessage(7, tag, " --- END");
    }







    //  MY_LOCATION -----------------------------------------------------------------------------------
    void drawCurrentLocationMarker() {
        String tag = this.toString() + " myMap_DrawMarker_CurrentLocation(): ";     logMessage(7, tag, " --- START");

        // Skipped before onMapReady and whenever the stage is not 250, so a redraw during a server
        // call leaves the location marker out until the next one.
        if (this.clusterManager == null || this.appState.transitionState.stateCurrent != 250) {
            logMessage(7, tag, " --- myMapCluster_Manager = NULL || appState != 250  --> return !!!");
        } else {

            if (this.appState.locationMarker != null) {
                logMessage(7, tag, " --- removing OLD location marker...");
                // The marker is added straight to the map, outside the ClusterManager, so the old
                // one is removed by hand. onInfoWindowClick compares against this field to ignore
                // taps on it.
                this.appState.locationMarker.remove();
            }

            this.appState.locationMarker = this.appState.googleMap.addMarker(
                    new MarkerOptions().position(new LatLng(this.deviceInfo.latLng.latitude, this.deviceInfo.latLng.longitude))
                            .title("You are HERE").snippet("Your current location\nfrom GPS or Network")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gps_marker_064))
            );
            logMessage(7, tag, " --- END");
        }
    }




    //SWITCH ACTIVITIES --------------------------------------actLogins.class --------------------
    void startLoginActivity()
    {
        final Intent loginIntent;

        {loginIntent = new Intent(this.appState.packageName + ".actLogins");
         loginIntent.putExtra("mode", 600);
        }

        // The login screen is started by action name, and 600 routes its result to
        // onLoginActivityResult.
        startActivityForResult(loginIntent, 600);
    }



    //SHOW MESSAGE ----------------------------------------------------------------------------------------
    void showPromoDialog()
    {
        // Shown after UserAuthTask has created a new user with a positive starting balance, and
        // the amount shown is that balance.
        new android.app.AlertDialog.Builder(this)
                .setTitle("New CamerLender account created for you!")
                .setMessage("Within the ongoing PROMO period you have been AWARDED with " +
                        this.appState.dbUser.balance +
                        " virtual Tokens BONUS which you may spend posting new photo/video requests!")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Builds the payment sentence for the debtor dialogs. It returns an empty string when no
     * debtor address is stored, including the text "null". pUSD and pEUR are shown as USD and EUR,
     * so amount "5" in pEUR reads " You have to pay 5 EUR to the Worker address" followed by the
     * address.
     */
    String getPaymentMessage()
    {
            String result_msg = "";

        if (this.appState.dbUser.debtorPayAddr == null || this.appState.dbUser.debtorPayAddr.equals("null") || this.appState.dbUser.debtorPayAddr.equals("")) {}
        else result_msg = " You have to pay " + this.appState.dbUser.debtorPayAmount + " " +
                    this.appState.dbUser.debtorPayUnits.replace("pUSD", "USD").replace("pEUR", "EUR")
                    + " to the Worker address " + this.appState.dbUser.debtorPayAddr;


        return result_msg;
    }



  //USER AND DEBTOR DATA --------------------------------------------------------------------------------------
   void updateUserFromDb()
   {    String tag = this.toString() + " myDbUser_GetById_Thread_Progress(): ";       logMessage(7, tag, " --- START");

        // Same guard as putUserUpdate: no server call and no stage change for a user who cannot be
        // fetched.
        if (this.appState.dbUser.id == null || this.appState.dbUser.id.equals("NO_DB_USER_AUTH") || !this.appState.appUserState.loggedIn || !this.appState.appUserState.isFoundInDb || this.appState.dbUser.state.equals("banned"))
                            { logMessage(5, tag, " --- dbUserId = null / NoAuth / notLogged / banned !!!  ---  RETURN"); return; }

        // Stage 210 marks the fetch.
        this.appState.changeState(tag, 210);

        // A balance of -1 marks a user who was never loaded. Only then does the progress dialog
        // stay up until the thread ends.
        final boolean wasNeverLogged    = ( this.appState.dbUser.balance == -1 );
        final int     balance_was       = this.appState.dbUser.balance;
        // createProgressDialog shows the dialog straight away, so for a known user the line below
        // dismisses it at once.
        final ProgressDialog pd = createProgressDialog(10, 0, "Updating user data...");
                                if (wasNeverLogged)  logMessage(9, tag, " --- pd.start");
                                  else pd.dismiss();


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try
                {
                    logMessage(7, tag, " --- calling API: USER / GET");
                    final String response = actMainMap.this.appState.callApi("USER/get/id", "https://api.appserver.example:9903/v01/user/"+actMainMap.this.appState.dbUser.id, "GET", "signa=YOUR_API_SIGNATURE");

                    // Replies of two characters or fewer are treated as empty and leave the record
                    // unchanged.
                    if (response != null && response.length() > 2)
                    {
                        logMessage(1, tag, " --- USER / GET: res1 = " + response);
                        final JSONObject jsonUserObj = new JSONObject(response);

                        actMainMap.this.appState.dbUser.id = getStringIfHas(jsonUserObj, "_id");
                        // u_has_vTok must be a whole number. Anything else throws into the generic
                        // catch, and the fields read before it have already been replaced.
                        actMainMap.this.appState.dbUser.balance = Integer.parseInt(getStringIfHas(jsonUserObj, "u_has_vTok"));
                        actMainMap.this.appState.dbUser.state = getStringIfHas(jsonUserObj, "u_state");
                        actMainMap.this.appState.dbUser.shared = getStringIfHas(jsonUserObj, "u_shared");

                        actMainMap.this.appState.dbUser.payAddrPPal = getStringIfHas(jsonUserObj, "u_pay_addr_PPal");
                        actMainMap.this.appState.dbUser.addrBtc = getStringIfHas(jsonUserObj, "u_pay_addr_BTC");
                        actMainMap.this.appState.dbUser.addrLtc = getStringIfHas(jsonUserObj, "u_pay_addr_LTC");
                        actMainMap.this.appState.dbUser.addrEth = getStringIfHas(jsonUserObj, "u_pay_addr_ETH");
                        actMainMap.this.appState.dbUser.nick = getStringIfHas(jsonUserObj, "u_nick");

                            actMainMap.this.appState.dbUser.debtorRequId = getStringIfHas(jsonUserObj, "u_debtor_requ_id");
                            actMainMap.this.appState.dbUser.debtorWorkerId = getStringIfHas(jsonUserObj, "u_debtor_worker_id");
                            actMainMap.this.appState.dbUser.debtorPayAmount = getStringIfHas(jsonUserObj, "u_debtor_pay_amount");


                            actMainMap.this.appState.dbUser.debtorPayUnits = getStringIfHas(jsonUserObj, "u_debtor_pay_units");
                            actMainMap.this.appState.dbUser.debtorPayAddr = getStringIfHas(jsonUserObj, "u_debtor_pay_addr");

                        logMessage(1, tag, " --- user EXISTS: uid = " + actMainMap.this.appState.dbUser.id);
                        logMessage(1, tag, " --- user EXISTS: poi = " + actMainMap.this.appState.dbUser.balance);
                        logMessage(1, tag, " --- user EXISTS: was = " + balance_was);
                        logMessage(1, tag, " --- user EXISTS: sha = " + actMainMap.this.appState.dbUser.shared);
                        logMessage(1, tag, " --- user EXISTS: sta = " + actMainMap.this.appState.dbUser.state);

                        logMessage(1, tag, " --- user EXISTS: PPal= " + actMainMap.this.appState.dbUser.payAddrPPal);
                        logMessage(1, tag, " --- user EXISTS: BTC = " + actMainMap.this.appState.dbUser.addrBtc);
                        logMessage(1, tag, " --- user EXISTS: LTC = " + actMainMap.this.appState.dbUser.addrLtc);
                        logMessage(1, tag, " --- user EXISTS: ETH = " + actMainMap.this.appState.dbUser.addrEth);

                        logMessage(1, tag, " --- user EXISTS: Nick= " + actMainMap.this.appState.dbUser.nick);



                        // A banned user is logged out locally: loggedIn and isFoundInDb both
                        // become false.
                        if (actMainMap.this.appState.dbUser.state.equals("banned")) { actMainMap.this.appState.appUserState.loggedIn = false; actMainMap.this.appState.appUserState.isFoundInDb = false; logMessage(1, tag, " --- user EXISTS: BANNED: loggedOFF !!! "); }

                    }


                    // balance     IS  GREATER     than was
                    if (!wasNeverLogged && actMainMap.this.appState.dbUser.balance > balance_was)
                    {
                        // For a user loaded before, a rise in balance since the call began is
                        // announced with the difference: 100 before and 150 after gives "50
                        // virtual credits funded".
                        logMessage(7, tag, " --- dbUserBalance UPDATED: was: " + balance_was + " now: " + actMainMap.this.appState.dbUser.balance);
                        int balance_diff = actMainMap.this.appState.dbUser.balance - balance_was;
                        AppGlobals.notificationBuilder.setContentText(balance_diff + " virtual credits funded");
                        AppGlobals.notificationManager.notify(1, AppGlobals.notificationBuilder.build());      // Issue the notification

                    }
                }
                catch (JSONException e) { logMessage(5, tag, " --- EXCEPTION: not valid JSON: " + e.getMessage());  ; }
                catch (Exception e) { logMessage(5, tag, " --- EXCEPTION: " + e.getMessage()); e.printStackTrace(); }

                if (wasNeverLogged)
                {
                    pd.dismiss();
                    logMessage(9, tag, " --- pd.dismiss");
                }

            }
        };
        new Thread(runnable).start();
        logMessage(7, tag, " --- END");
    }



    /**
     * Downloads one media file of selectedRequest, or the current photo of a PhotoSet, into the
     * media directory while showing a horizontal progress dialog. onPostExecute passes a success
     * to photoSetDownloadLoop and reports a failure.
     */
    class FileDownloadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Downloads the media file of the selected Request
         * and saves it to a file in the media directory.
         *
         * @param  param    [0] par_mediaType:  "Photo", "PhotoSet" or "Video"
         *                  [1] par_Acc_or_Pub: "Accept/Reject Media" or another caller
         * @return Integer  HTTP response statuscode (and closes the fileStream);
         *                  negated unless par_Acc_or_Pub is "Accept/Reject Media";
         *                  0 after an exception
         */

        protected Integer doInBackground(String... param) {
            int        httpStatusCode = 0;
            HttpsURLConnection conn = null;
            AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- START");

            // Stage 510 holds while the download runs.
            appState.changeState(" MyAsync_getRequ_FileDownload::doInBackground(): ", 510);

            String par_mediaType  = param[0];
            String par_Acc_or_Pub = param[1];
            AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- START: par_mediaType  = " + par_mediaType);
            AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- START: par_Acc_or_Pub = " + par_Acc_or_Pub);

            // INIT/SET environ.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }

            try {
                // a PhotoSet takes the file name of its current slot
                String fileName = appState.selectedRequest.prodFile;
                if (appState.selectedRequest.prodType.equals("PhotoSet")) {
                    // downloadCounter 1 to 9 picks prodPhsetFile1 to 9, and any other value keeps
                    // prodFile.
                    switch (appState.transitionState.downloadCounter) {
                        case 1 : fileName = appState.selectedRequest.prodPhsetFile1; break;
                        case 2 : fileName = appState.selectedRequest.prodPhsetFile2; break;
                        case 3 : fileName = appState.selectedRequest.prodPhsetFile3; break;
                        case 4 : fileName = appState.selectedRequest.prodPhsetFile4; break;
                        case 5 : fileName = appState.selectedRequest.prodPhsetFile5; break;
                        case 6 : fileName = appState.selectedRequest.prodPhsetFile6; break;
                        case 7 : fileName = appState.selectedRequest.prodPhsetFile7; break;
                        case 8 : fileName = appState.selectedRequest.prodPhsetFile8; break;
                        case 9 : fileName = appState.selectedRequest.prodPhsetFile9; break;
                    }
                }
                URL url = new URL("https://backend.example:9903/v01/requ/" +
                        appState.selectedRequest.requestId + "/f?f_name=" +
                        fileName +
                        "&signa=SIGNATURE_PLACEHOLDER");
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 1 GET: " + url.toString().replaceAll("signa=[^&]*", "signa=***"));

                conn = (javax.net.ssl.HttpsURLConnection)url.openConnection();
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 2 openConnection ");

                // install the app's hostname verifier for this backend connection only
                conn.setHostnameVerifier(new AppGlobals.PinnedCertHostnameVerifier());
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 2x setHostnameVerifier ");
                // The connection takes its sockets from the app's SSL context, which is set on
                // this connection only.
                conn.setSSLSocketFactory(appState._sslContext.getSocketFactory());
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 3 conn.setSSL");

                conn.setRequestMethod("GET");

                // HTTP_header.. timeouts from the app config
                conn.setConnectTimeout(appState.appConfig.timeoutMs);
                // timeoutMs from the config applies to both connecting and reading. A stalled
                // stream ends in the SocketTimeoutException catch.
                conn.setReadTimeout(appState.appConfig.timeoutMs);
                conn.setUseCaches (false);
                conn.addRequestProperty("Accept-Charset", "UTF-8");

                // HTTP GET request *** the response to the GET request ***
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 10 before getResponse");
                // A status other than 200 is only logged here. For error statuses, getInputStream
                // below then throws, which ends in the IOException catch and a result of 0.
                httpStatusCode = conn.getResponseCode();
                AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- HTTP_status_CODE = " + httpStatusCode);

                if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- HTTP_unAUTH");
                } else {
                    if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                        AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- HTTP_not_OK");
                    }
                }


                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 20 inputStream");
                InputStream inputStream = conn.getInputStream();


                // OPEN FILE
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 21 newFile");
                // The file is named as on the server. An existing file of that name is reused and
                // overwritten by the output stream.
                appState.outputFile = new File (deviceInfo.mediaDir.getPath(), fileName);
                appState.outputFile.createNewFile();
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 22 to file:  " + appState.outputFile.toString());
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 23 exists:   " + appState.outputFile.exists());
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 24 canWrite: " + appState.outputFile.canWrite());
                FileOutputStream fileOutStream = new FileOutputStream(appState.outputFile);


                // READ HTTP RESPONSE
                if ( (par_mediaType.equals("Photo"))  ||
                        (par_mediaType.equals("PhotoSet")) ) {
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 25a type=Photo / PhotoSet ");
                    // Photos are decoded and re-encoded as JPEG at quality 100 rather than copied
                    // byte for byte. A stream that does not decode gives a null bitmap and a
                    // NullPointerException, which the RuntimeException catch below handles.
                    appState.photoBitmap = BitmapFactory.decodeStream(inputStream);
                    appState.photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 25b IMAGE saved to file");

                    // Put this Bitmap into the PhotoSet too.
                    if (par_mediaType.equals("PhotoSet")) {
                        AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 35a type=PotoSet ");
                        // Slot downloadCounter minus 1 keeps the bitmap and the file for the
                        // viewer.
                        appState.photoBitmaps[appState.transitionState.downloadCounter-1] = appState.photoBitmap;
                        appState.photoFiles[appState.transitionState.downloadCounter-1] = appState.outputFile;
                    }

                }
                else if (par_mediaType.equals("Video")) {
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 26a type=VIDEO ");

                    int bytesDownloaded = 0;
                    int bytesRead = 0;
                    byte[] buffer = new byte[1024];
                    // estimated total size; grows once past half so the percentage stays below 100
                    int estimatedTotalSize = 50111000;

                    // With the estimate of 50,111,000 bytes, the percentage passes 50 after about
                    // 25 MB. From then on each buffer also adds its own size to the estimate, so
                    // the percentage climbs ever more slowly.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        fileOutStream.write(buffer, 0, bytesRead);
                        bytesDownloaded += bytesRead;
                        int percentFilled = (int) (((float) bytesDownloaded*100.0) / (float) estimatedTotalSize);
                        if (percentFilled > 50) {
                            estimatedTotalSize += bytesRead;
                        }
                        publishProgress(percentFilled);
                    }
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 26b VIDEO saved to file");
                }
                else {
                    AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 26c error:  UNKNOWN media type: " + par_mediaType);
                }


                // CLOSE & CLEANUP
                fileOutStream.flush();
                fileOutStream.close();
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 27 file Stream closed");

                // ** RETURN ** ======================================
                AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- END1: return httpStatus: " + httpStatusCode);
                // The sign carries the caller's mode through to onPostExecute: 200 for
                // Accept/Reject and -200 for viewing. An error status comes back signed in the
                // same way.
                if (par_Acc_or_Pub.equals("Accept/Reject Media")) {
                    return httpStatusCode;
                } else {
                    return -httpStatusCode;
                }
            } catch (MalformedURLException urlEx) {
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- EXCEPTION: malformed_URL: " + urlEx.getMessage());
            } catch (SocketTimeoutException timeEx) {
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- EXCEPTION: timeout: " + timeEx.getMessage());
            } catch (IOException ioEx) {
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- EXCEPTION: io / cannot read stream: " + ioEx.getMessage());
            } catch (OutOfMemoryError errJavaVM) {
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- EXCEPTION: OutOfMem !!! " + errJavaVM.getMessage());
            } catch (RuntimeException errSys) {
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- EXCEPTION: RunTimeExc !!! " + errSys.getMessage());
            } catch (Exception ex) {
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- EXCEPTION: ***###*** " + ex.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

            }
            // ** RETURN ** ======================================
            AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- END2_exception");
            // Returns 0 after any exception, which onPostExecute treats as a failure.
            return 0;
        }

		private ProgressDialog dialog;

		protected void onProgressUpdate(Integer... values) {
			AppGlobals.logMessage(10, " MyAsync_getRequ_FileDownload::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			dialog.setProgress(values[0]);
			AppGlobals.logMessage(10, " MyAsync_getRequ_FileDownload::onProgressUpdate(): ", " --- END");
		}

		protected void onPostExecute(Integer res) {
	    	
			AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- START: res = " + res);

			// Math.abs accepts 200 from either mode, and res keeps its sign for
			// photoSetDownloadLoop.
			if (Math.abs(res) == HttpURLConnection.HTTP_OK) {
				AppGlobals.logMessage(1, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- http GET FileDownload completed OK: calling myPhotoSet_DownLoop:");
				photoSetDownloadLoop(res);
			}
			else {
				AppGlobals.logMessage(1, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- FileDownload FAILED !!!");
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "downloadFailed", appState.selectedRequest, 0, 0, 0, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
				Toast.makeText(actMainMap.this.getApplicationContext(), "Media download FAILED... Your mobile may run OUT OF MEMORY...", Toast.LENGTH_LONG).show();
				// A failed download returns to stage 250 without changing the request's state on
				// the server.
				appState.changeState(" MyAsync_getRequ_FileDownload::onPostExecute(): ", 250);
			}
			dialog.dismiss();
			AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- END");
		}
		
		protected void onPreExecute() {
	    	
			AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPreExecute(): ", " --- START");

			// Download sets progressMarker to startFactor times 1, where upload uses times 2.
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 1;

			super.onPreExecute();
			
			String msgPhset = "Downloading media file...";
			if (appState.selectedRequest.prodType.equals("PhotoSet")) {
				msgPhset = "Downloading media file... " + appState.transitionState.downloadCounter + " / " + appState.selectedRequest.taskPhsetNumPh ;
			}
			
			// Style 1 is the horizontal bar that onProgressUpdate fills with percentages.
			dialog = createProgressDialog(0, 1, msgPhset);
			
    		AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPreExecute(): ", " --- END");
		}
    }
	// ASYNC TASKS

		class FileUploadTask extends AsyncTask<Void, Integer, Integer> {
			
			/**
			 * Uploads mediaFile for latestRequest as one multipart PUT. This dialog is created in
			 * onPreExecute, updated from the published percentages and dismissed in onPostExecute.
			 */
			private ProgressDialog progressDialog;

			@Override
			protected Integer doInBackground(Void... params) {
			
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- START");
				// Stage 2640 holds while the upload runs.
				appState.changeState(" MyAsync_putRequ_FileUpload::doInBackground(): ", 2640);

				// disable HTTP keep-alive on very old Android versions
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) System.setProperty("http.keepAlive", "false");

				HttpsURLConnection conn = null;

				// upload photo : the MIME way
				
				try {

					// Uploads that are not a PhotoSet always use file reference 1 and number 1.
					// For a PhotoSet with request 42, user 7, uploadCounter 3 and 5 photos, the URL ends
					// in /requ/42/p/7/f/3/t/5.
					String fileIndex = "1";
					String fileCount = "1";

					if (appState.latestRequest.prodType.equals("PhotoSet")) {
						fileIndex = String.valueOf(appState.transitionState.uploadCounter);
						fileCount = String.valueOf(appState.latestRequest.taskPhsetNumPh);
					}

					URL url = new URL("https://files.app.example:9903/v02/requ/" + appState.latestRequest.requestId
							+ "/p/" + appState.dbUser.id + "/f/" + fileIndex + "/t/" + fileCount);

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- URL = " + url.toString());

					conn = (HttpsURLConnection) url.openConnection();

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 2 openConnection ");

					// The sockets come from the shared SSL context.
					conn.setSSLSocketFactory(AppGlobals._sslContext.getSocketFactory());

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 3 conn.setSSL");

					conn.setRequestMethod("PUT");
					conn.setConnectTimeout(appState.appConfig.timeoutMs); // milliseconds
					conn.setReadTimeout(appState.appConfig.timeoutMs); // milliseconds
					conn.setUseCaches(false);
					conn.addRequestProperty("Accept-Charset", "UTF-8");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 4 set properties");

					String attachmentName = "uploaded_file";
					String twoHyphens = "--";
					// The boundary is built from the current time, and the same string closes the
					// body below.
					String boundary = "===" + Long.toString(System.currentTimeMillis()) + "===";

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 5 post / put / content=MultiPart");

					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					conn.setRequestProperty("Test", "Bonjour");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 5 post / put AAA ");

					conn.setDoInput(true);
					conn.setDoOutput(true);
					// Chunked streaming sends the body in 256 KiB chunks instead of buffering the
					// whole file to learn its length first.
					conn.setChunkedStreamingMode(256*1024);

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 5 post / put BBB ");

					DataOutputStream request = new DataOutputStream(conn.getOutputStream());

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 6 PUT FILE ");

					request.writeBytes(twoHyphens + boundary + "\r\n");
					// One part named uploaded_file, with mediaFileName as its file name. No
					// Content-Type is given for the part.
					request.writeBytes("Content-Disposition: form-data; name='"+attachmentName+"';filename="+appState.mediaFileName +"" + "\r\n");
					request.writeBytes("\r\n");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 6 PUT FILE OPEN: "+appState.mediaFile.exists()+" "+appState.mediaFile.toString() );

					FileInputStream fileInputStream = new FileInputStream(appState.mediaFile);

					int bytesAvailable = fileInputStream.available();
					Long fileSize = appState.mediaFile.length();
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 7 PUT FILE: bytes=" + bytesAvailable);
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 7 PUT FILE: size =" + fileSize);

					int maxBufferSize = 256*1024;
					// The buffer is sized from what the stream reports as available, at most 256
					// KiB. An empty file gives a zero-length read, and the loop body never runs.
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					int bytesPut = 0 ;
					int percentsPut = 0;

					while (bytesRead > 0) {

						// progress is reported from the bytes counted before this buffer
						percentsPut = (int) (((float) bytesPut) / fileSize.intValue() * 100);

						// For a 1,000,000-byte file, the second pass reports 262144 / 1000000 *
						// 100, which gives 26.
						publishProgress(percentsPut);
						
						AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- STREAM_LOOP: " + bytesRead + " S=" + bytesPut + " T=" + fileSize.intValue() + " P=" + percentsPut);

						request.write(buffer, 0, bufferSize);
						bytesPut = bytesPut + bytesRead;

						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					fileInputStream.close();

					// The closing boundary is the boundary with two hyphens before and after it.
					request.writeBytes("\r\n");
					request.writeBytes("--" + boundary + "--\r\n");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 8 PUT FILE sent");

					request.flush();
					request.close();

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 10 before getResponse");
					int responseCode = conn.getResponseCode();

					AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- HTTP_status_CODE = " + responseCode);					

					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- HTTP_unAUTH  !!!");
					}
					else if (responseCode != HttpURLConnection.HTTP_OK) {
						AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- HTTP_NOT_ok  !!!");
					}
					AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- END_1: return " + responseCode);
					// The raw status is returned, and only 200 counts as success in onPostExecute.
					return responseCode;
				}

				catch (MalformedURLException e) {
					AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- EXCEPTION: malformed_URL: " + e.getMessage());
				}

				catch (SocketTimeoutException e) {
					AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- EXCEPTION: timeout: " + e.getMessage());
				}

				catch (IOException e) {
					AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- EXCEPTION: cannot read stream / io problems: " + e.getMessage());
				}

				catch(OutOfMemoryError e) {
					AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- EXCEPTION: OutOfMem !!! " + e.getMessage());
				} 

				catch (RuntimeException e) {
					AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- EXCEPTION: RunTimeExc !!! " + e.getMessage());
				} 

				catch (Exception e) {
					AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- EXCEPTION: ***###*** " + e.getMessage());
				}

				finally {
					if (conn != null) conn.disconnect();
				}

				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- END_2: return -1");
				// Returns -1 after any exception.
				return -1;
			}

			protected void onProgressUpdate(Integer... values) {
				AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::onProgressUpdate(): ", " --- START");
				AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::onProgressUpdate(): ", " --- values[0] = " + values[0]);
				super.onProgressUpdate(values);
				progressDialog.setProgress(values[0]);
				AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::onProgressUpdate(): ", " --- END");
			}

			protected void onPostExecute(Integer res) {
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- START: res=" + res);

				progressDialog.dismiss();
					
				// Success carries the chain on in uploadPhotoSetLoop, which may start another
				// FileUploadTask.
				if (res == HttpURLConnection.HTTP_OK) {
					AppGlobals.logMessage(1, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- http PUT FileUpload completed OK");
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- calling putRequProd_Details");
					uploadPhotoSetLoop();
				}
				else {
					AppGlobals.logMessage(1, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- http PUT FileUpload FAILED !!!");
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- calling putRequState(pending)");
					// Stage 2650 marks the failed upload before the request is put back to
					// pending.
					appState.changeState(" MyAsync_putRequ_FileUpload::onPostExecute(): ", 2650);
					putRequState(appState.latestRequest, "pending");
					// putRequState and postLogAction read latestRequest, so it is cleared only
					// after them.
					postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "lockErrUploadFails", appState.latestRequest, 0, 0, 0, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
					Toast.makeText(actMainMap.this.getApplicationContext(), "Media upload FAILED... Please try again later...", Toast.LENGTH_LONG).show();
					appState.latestRequest = null;
					appState.transitionState.progressMarker = appState.transitionState.endFactor * 2;
					drawRequestMarkers(appState.requestList);
				}
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- END");
			}

			protected void onPreExecute() {
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPreExecute(): ", " --- START");
				
				// Upload sets progressMarker to twice startFactor; a failed upload later sets it to twice
				// endFactor.
				appState.transitionState.progressMarker = appState.transitionState.startFactor * 2;

				super.onPreExecute();
				
				String msgPhset = "Uploading media file...";
				
				if (appState.latestRequest.prodType.equals("PhotoSet")) {
					msgPhset = "Uploading media file... " + appState.transitionState.uploadCounter + " / " + appState.latestRequest.taskPhsetNumPh ;
				}
				
				progressDialog = createProgressDialog(0, 1, msgPhset);
				
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPreExecute(): ", " --- END");
			}
		}

	// ------------- Actions
	class MyActivitiesTask extends AsyncTask<Void, Integer, Integer>
	{
		/**
		 * MyActivitiesTask loads the user's requests and then always starts ActivityLogTask, which
		 * opens the activity log screen. progress counts up by 10 on each published update.
		 */
		private Integer progress;
		private ProgressDialog progressDialog;
		@Override
		protected Integer doInBackground(Void... params)
		{
			String funcName = "getDbUserRequ_2_dbgetDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- START");
			String response = null;
			try
			{
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- calling API: user/uid/RequList");
				// The list is read with a GET from the user's RequList endpoint.
				response = appState.callApi("USER/id/Requ", "https://api.backend.example:9903/v01/user/" + appState.dbUser.id + "/RequList", "GET", "signa=YOUR_API_SIGNATURE");
				// A reply shorter than two characters counts as a failure and returns -1. A reply
				// that parses to an empty array, such as "[]", still returns 200 and
				// leaves allRequests null.
				if (response != null && response.length() >= 2)
				{
					AppGlobals.logMessage(1, " MyAsync_" + funcName + "::doInBackground(): ", " --- user/uid/RequList: res = " + response);
					JSONArray jsonArray = new JSONArray(response);
					AppGlobals.logMessage( 9, " MyAsync_" + funcName + "::doInBackground(): ", " --- Array length = " + jsonArray.length() );
					appState.allRequests = null;
					if( jsonArray.length() >= 1 )
					{
						appState.allRequests = appState.parseRequestList( jsonArray );
					}
					return 200;
				}
			}
			catch (Exception e)
			{
				AppGlobals.logMessage(5, " MyAsync_" + funcName + "::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
				e.printStackTrace();
			}
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END (should never come here)");
			return -1;
		}

		@Override
		protected void onPostExecute(Integer res)
		{
			String funcName = "getDbUserRequ_2_getDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: res=" + res);
			progressDialog.dismiss();
			// On failure, allRequests is cleared and the failure is logged as -702. The activity
			// log is still loaded next.
			if (res.intValue() != 200)
			{
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- FAILED to getDbActLog !!!");
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "getActListFail", appState.pendingRequest, -702, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
				appState.allRequests = null;
			}
			// Next stage: download the activity log
			new ActivityLogTask().execute();
			// endFactor times 4 pairs with the startFactor times 4 set in onPreExecute.
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 4;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... values)
		{
			String funcName = "getDbUserRequ_2_dbgetDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			this.progress += 10;
			progressDialog.setProgress(this.progress);
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected void onPreExecute()
		{
			String funcName = "getDbUserRequ_2_dbgetDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- START");
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 4;
			super.onPreExecute();
			progress = 0;
			// Create a progressBar
			progressDialog = createProgressDialog(0,0, "Downloading your Tasks data...");
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- END");
		}

	}	//end-class MyActivitiesTask

	/**
	 * Loads the user's action log. On success with entries it opens the log screen under 500, on
	 * an empty list it shows a toast, and on failure it logs -701.
	 */
	class ActivityLogTask extends AsyncTask<Void, Integer, Integer> {
		private Integer progress;
		private ProgressDialog progressDialog;
		@Override
		protected Integer doInBackground( Void... params )
		{
			String funcName = "getDbUserAct_actActLog";
			AppGlobals.logMessage( 7, " MyAsync_" + funcName + "::doInBackground(): ", " --- START" );
			String response = null;
			try
			{
				AppGlobals.logMessage( 7, " MyAsync_" + funcName + "::doInBackground(): ", " --- calling API: logAction/uid" );
				response = appState.callApi( "GET/logActions", "https://api.backend.example:9903/v01/logAction/" + appState.dbUser.id, "GET", "signa=YOUR_API_SIGNATURE" );
				// Same rule as the request list: fewer than two characters means failure. An empty
				// parsed array returns 200 with activityLogs null, so the empty-list toast shows.
				if( response != null && response.length() >= 2 )
				{
					AppGlobals.logMessage( 1, " MyAsync_" + funcName + "::doInBackground(): ", " --- logAction/uid: res = " + response );
					JSONArray jsonArray = new JSONArray( response );
					AppGlobals.logMessage( 9, " MyAsync_" + funcName + "::doInBackground(): ", " --- Array length = " + jsonArray.length() );
					appState.activityLogs = null;
					if( jsonArray.length() >= 1 )
					{
						appState.activityLogs = appState.parseActivityLogList( jsonArray );
					}
					return 200;
				}
			}
			catch( Exception e )
			{
				AppGlobals.logMessage( 5, " MyAsync_" + funcName + "::doInBackground(): ", " --- EXCEPTION: " + e.getMessage() );
				e.printStackTrace();
			}
			AppGlobals.logMessage( 7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END" + " (should never come here)" );
			return -1;
		}

		@Override
		protected void onPostExecute(Integer res)
		{
			String funcName = "getDbUserAct_actActLog";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: res=" + res);
			progressDialog.dismiss();
			if (res.intValue() != 200)
			{
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- FAILED to getDbActLog !!!");
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "getActListFail", appState.pendingRequest, -701, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
				appState.activityLogs = null;
			}
			else if (appState.activityLogs != null)
			{
				// Show the activity log screen
				Intent intent = new Intent(appState.packageName + ".actActionsLog");
				intent.putExtra("mode", 500);
				startActivityForResult(intent, 500);
			}
			else
			{
				Toast.makeText(actMainMap.this, "List of activities is empty...", Toast.LENGTH_LONG).show();
			}
			deviceInfo.cleanMemory();
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 5;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... values)
		{
			String funcName = "getDbUserAct_actActLog";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			this.progress += 10;
			progressDialog.setProgress(this.progress);
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected void onPreExecute()
		{
			String funcName = "getDbUserAct_actActLog";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- START");
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 5;
			super.onPreExecute();
			progress = 0;
			// Create a progressBar
			progressDialog = createProgressDialog(0, 0, "Downloading your activity log...");
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- END");
		}

	}	//end-class ActivityLogTask

	class TaskLockTask extends AsyncTask<Void, Integer, Boolean>
	{
		private Integer progress;
		private ProgressDialog progressDialog;
		@Override
		protected Boolean doInBackground(Void... params)
		{
			String funcName = "dbRequLock_CaptureMedia";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- START");
			String response = null;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- calling API: REQU / PUT / state LOCK ");
			// Stage 400 holds while the lock is requested.
			appState.changeState(" MyAsync_" + funcName + "::doInBackground(): ", 400);
			AppGlobals.logMessage(9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state: TASK_LON = " + appState.latestRequest.taskLon);
			// The result starts as the configured cannotLockState and becomes locked only when the
			// server replies with ok equal to 1. A missing or non-numeric ok leaves the default.
			String newState = appState.appConfig.cannotLockState;
			// The PUT asks for the locked state on behalf of the current user. task_date_max is
			// sent as the fixed text not_used.
			response = appState.callApi("REQU/put/State", "https://api.backend.example:9903/v04/requ/" +
					appState.latestRequest.requestId + "/s", "PUT",
					"signa=YOUR_API_SIGNATURE" +
							"&requ_state_by=" + appState.dbUser.id +
							"&requ_state=locked" +
							"&task_date_max=not_used" +
							"&task_lon=" + appState.latestRequest.taskLon);
			// -----------------------------------------
			if (response != null)
			{
				AppGlobals.logMessage(1, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: res5 = " + response);
				try
				{
					JSONObject json = new JSONObject(response);
					if(json.getInt("ok") == 1) {newState = "locked";}
				}
				catch( JSONException e )
				{
					AppGlobals.logMessage( 9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: EXCEPTION: " + e.getMessage() );
					e.printStackTrace();
				}
				catch (Exception e)
				{
					AppGlobals.logMessage(5, " MyAsync_" + funcName + "::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
				}
			}
			// Success is judged by newState still equalling the configured default. If
			// cannotLockState were itself "locked", every attempt would be reported as a failure.
			if(newState.equals(appState.appConfig.cannotLockState)) {
				AppGlobals.logMessage(9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: dbRequ NOT Locked !!! " + appState.appConfig.cannotLockState);
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END1 / failed to Lock");
				return false;
			}

			AppGlobals.logMessage(9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: dbRequ Locked OK");
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END2 / Locked OK");
			return true;
		}

		protected void onProgressUpdate(Integer... values)
		{
			String funcName = "dbRequLock_CaptureMedia";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			this.progress += 10;
			progressDialog.setProgress(this.progress);
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected void onPreExecute()
		{
			String funcName = "dbRequLock_CaptureMedia";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- START");
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 6;
			super.onPreExecute();
			progress = 0;
			// Create a progressBar
			progressDialog = createProgressDialog(0, 0, "Reserving the Task for you...");
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- END");
		}


		protected void onPostExecute(final Boolean res)
		{
			String funcName = "dbRequLock_CaptureMedia";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START" + ": res=" + res);
			progressDialog.dismiss();

			if(res == false) {
				// Lock operation failed
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: can NOT lock 1 !!");
				// Only the local entry and list go back to pending, and no state is sent to the
				// server.
				appState.latestRequest.requestState = "pending";
				appState.requestList = appState.overwriteRequestById(appState.latestRequest.requestId, appState.latestRequest);

				new AlertDialog.Builder(actMainMap.this)
						.setTitle("Task taken by other...")
						.setMessage("Sorry, this task is already taken by someone else and can NOT be reserved for you...")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "lockErrNotAvail", appState.latestRequest, 0, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");

				appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 250);
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: can NOT lock 2 !!");
			} else {
				// Lock operation was a success, we can proceed with Capturing the Media...
				appState.latestRequest.requestState = "locked";
				// The local copy and requestList are updated before the server call, so the list
				// shows the lock even if putRequState does not succeed.
				appState.latestRequest.requestStateBy = appState.dbUser.id;	// current user locked it
				appState.requestList = appState.overwriteRequestById(appState.latestRequest.requestId, appState.latestRequest);
				putRequState( appState.latestRequest, "locked");
				// Photo, PhotoSet and Video can be captured; any other type is put back to
				// pending.
				if(appState.latestRequest.prodType.equals("Photo") || appState.latestRequest.prodType.equals("PhotoSet") || appState.latestRequest.prodType.equals("Video") ) {
					// Supported media type
					appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 410);
					postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "lockOkLocked", appState.latestRequest, 0, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");

					// requLockExpMin from the config tells the user how long the reservation
					// lasts. The payout address for the offer's unit is appended so the user can
					// check it.
					String lockMessage = "Task reserved successfully!\nYou have " + appState.appConfig.requLockExpMin + " MINUTES to capture and upload the media. Please make sure that you have ENOUGH SPACE on your phone";
					if(appState.latestRequest.taskOfferUnits.equals("pUSD") || appState.latestRequest.taskOfferUnits.equals("pEUR"))
						lockMessage += " and that your PayPal ADDRESS to receive reward is: " + appState.dbUser.payAddrPPal;
					if(appState.latestRequest.taskOfferUnits.equals("BTC"))
						lockMessage += " and that your " + appState.latestRequest.taskOfferUnits + " ADDRESS to receive reward is: " + appState.dbUser.addrBtc;
					if(appState.latestRequest.taskOfferUnits.equals("LTC"))
						lockMessage += " and that your " + appState.latestRequest.taskOfferUnits + " ADDRESS to receive reward is: " + appState.dbUser.addrLtc;
					if(appState.latestRequest.taskOfferUnits.equals("ETH"))
						lockMessage += " and that your " + appState.latestRequest.taskOfferUnits + " ADDRESS to receive reward is: " + appState.dbUser.addrEth;

					new AlertDialog.Builder(actMainMap.this)
							.setTitle("Task locked for you")
							.setMessage(lockMessage)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- taskLock_ALERT: clicked OK");

									// A PhotoSet moves to 420 with photoNumber 1 and ready false,
									// and a Photo to 411 with photoNumber -1; both use the custom
									// capture screen. Video moves to 412 and uses the system
									// capture.
									if (appState.latestRequest.prodType.equals("Photo") || appState.latestRequest.prodType.equals("PhotoSet")) {
										AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- calling Camera/IMG");
										// Set the next State, depending on what type of recording the Request is for..
										if (appState.latestRequest.prodType.equals("PhotoSet")) {
											appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 420);
											appState.transitionState.photoNumber = 1;
											appState.ready = false;	//special state, still NOT ready...
										} else {
											appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 411); // go to the Image Capture
											appState.transitionState.photoNumber = -1;
										}
										takeCustomPhoto();
									} else if (appState.latestRequest.prodType.equals("Video")) {
										AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- calling Camera/VID");
										appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 412);	// go to the Video Capture
										captureVideo();
									}
								}
							})
							.show();
				} else {
					// Media type NOT supported yet...
					AppGlobals.logMessage(5, " MyAsync_" + funcName + "::onPostExecute(): ", " --- prod type unsupported: " + appState.latestRequest.prodType);
					// putRequState sets the server copy, latestRequest and requestList back to
					// pending, and the state to 250 once the server has answered.
					putRequState( appState.latestRequest, "pending");
					postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance, "lockErrMediaType", appState.latestRequest, 0, 0.0f, 0.0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
					Toast.makeText(getApplicationContext(), "Media type not supported yet: " + appState.latestRequest.prodType, Toast.LENGTH_LONG).show();
				}
			} // end else of lock operation
			// Set when onPostExecute returns, before the dialog's button is pressed.
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 6;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- END");
		}	// end-onPostExecute

	}	//end-class TaskLockTask

	// ------------- Actions - end
	class RequestListLoader extends AsyncTask<Void, Integer, Integer> {
		/**
		 * RequestListLoader fetches the requests inside the stored bounds using the currency show
		 * flags. It replaces requestList and always redraws, keeping the old list when the fetch
		 * fails.
		 */
		private ProgressDialog progressDialog;
		private Integer progress;

		@Override
		protected void onPreExecute() {
			appState.logMessage(7, " MyAsyncGetDbRequList::onPreExecute(): ", " --- START");
			// The task raises progressMarker to startFactor * 7, and onPostExecute always sets it to
			// endFactor * 7, on both success and failure.
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 7;
			super.onPreExecute();
			progress = 0;
			progressDialog = createProgressDialog(0,0,"Updating Task list...");
			appState.logMessage(7, " MyAsyncGetDbRequList::onPreExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... values) {
			appState.logMessage(7, " MyAsyncGetDbRequList::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			progress = progress + 10;
			progressDialog.setProgress(progress);
			appState.logMessage(7, " MyAsyncGetDbRequList::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected Integer doInBackground(Void... params) {

			appState.logMessage(7, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- START");

			// Stage 220 holds while the list loads, and drawRequestMarkers in onPostExecute sets
			// 250.
			appState.changeState(" MyAsyncMyGetDbRequList::doInBackground(): ", 220);
			try {

				appState.logMessage(7, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- calling API: REQU / GET / LIST");
				// ------ CONSTRUCT request - START
				// The pairings here are lo1/lo2 for mapLatB3/mapLonL3 and la1/la2 for
				// mapLatT3/mapLonR3; keep them if fields are renamed. Booleans are sent as "true" or
				// "false".
				String url_data = "signa=API_SIGNATURE_PLACEHOLDER"
						+ "&lo1="  + appState.mapLatB3
						+ "&lo2="  + appState.mapLonL3
						+ "&la1="  + appState.mapLatT3
						+ "&la2="  + appState.mapLonR3
						+ "&showVP="   + AppGlobals.prefs.getBoolean("pref_checkBox_ShowVpV",  false)
						+ "&showPusd=" + AppGlobals.prefs.getBoolean("pref_checkBox_ShowPpUsdV",false)
						+ "&showPeur=" + AppGlobals.prefs.getBoolean("pref_checkBox_ShowPpEurV",false)
						+ "&showBTC="  + AppGlobals.prefs.getBoolean("pref_checkBox_ShowBtcV", false)
						+ "&showLTC="  + AppGlobals.prefs.getBoolean("pref_checkBox_ShowLtcV", false)
						+ "&showETH="  + AppGlobals.prefs.getBoolean("pref_checkBox_ShowEthV", false)
						;
				String response = appState.callApi ("REQU/get/map", "https://backend.tasks.example:9903/v01/requList", "GET", url_data);
				// ------ API_REQU_GET- END

				if (response != null && response.length() > 0) {

					appState.logMessage(1, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- REQU / GET: List = " + response);
					JSONArray jArr = new JSONArray(response);

					appState.logMessage(9, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- Array length = " + jArr.length());
					// Any non-empty reply is parsed as a JSON array and replaces requestList. A
					// reply that is not an array throws, and the old list stays.
					appState.requestList = appState.parseRequestList (jArr);
					return 200;
				} else {
					appState.logMessage(5, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- REQU / GET: ERROR !!!  List.length = " + (response == null ? "null" : response.length()));
				}
			} catch (Exception e) {
				appState.logMessage(5, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
				e.printStackTrace();
			}
			appState.logMessage(7, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- END_2: return -1");
			return -1;
		}

		protected void onPostExecute(Integer result) {
			appState.logMessage(7, " MyAsyncGetDbRequList::onPostExecute(): "," --- START: res=" + result);

			if (result == 200) {
				appState.logMessage(7, " MyAsyncGetDbRequList::onPostExecute(): ", " --- myGetDbRequList DONE / calling drawDbMarkers");
			} else {
				appState.logMessage(1, " MyAsyncGetDbRequList::onPostExecute(): ", " --- myGetDbRequList_AsyncTask FAILED !!!");

				postLogAction(
						appState.transitionState.stateCurrent, appState.dbUser.id,
						deviceInfo.carrierText,
						deviceInfo.androidId,
						appState.dbUser.balance,
						"getTaskListFail",
						appState.pendingRequest,
						0,0,0, 0,
						deviceInfo.longitude,
						deviceInfo.latitude,"","","","");
				Toast.makeText(getApplicationContext(),
						"Can not get Tasks from DB server...\nTry again later", Toast.LENGTH_LONG).show();
			}

			// Drawn on both outcomes, from the new list or from the previous one.
			drawRequestMarkers(appState.requestList);

			progressDialog.dismiss();
			deviceInfo.cleanMemory ();

			appState.transitionState.progressMarker = appState.transitionState.endFactor * 7;

			appState.logMessage(7, " MyAsyncGetDbRequList::onPostExecute(): ", " --- END");
		}
	}

	class NewRequestPoster extends AsyncTask<Void,Integer,Boolean> {

		/**
		 * NewRequestPoster posts lockedRequest as a new task, writes the returned id, bonus and
		 * state date into it and appends it to requestList.
		 */
		private ProgressDialog progressDialog;
		private Integer progress;

		@Override
		protected void onPreExecute() {
			appState.logMessage(7, " MyAsync_postNewRequ::onPreExecute(): ", " --- START");
			// Same pairing as the list loader, with factor 8; onPostExecute sets it to endFactor *
			// 8 on either outcome.
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 8;
			super.onPreExecute();
			progress = 0;
			progressDialog = createProgressDialog(0,0,"Uploading new Task to server...");
			appState.logMessage(7, " MyAsync_postNewRequ::onPreExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... values) {
			appState.logMessage(7, " MyAsync_postNewRequ::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			progress = progress + 10;
			progressDialog.setProgress(progress);
			appState.logMessage(7, " MyAsync_postNewRequ::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			appState.logMessage(7, " MyAsync_postNewRequ::doInBackground(): ", " --- START");
			appState.logMessage(7, " MyAsync_postNewRequ::doInBackground(): ", " --- calling API: REQU / POST / NEW");

			try {
				// The city name is looked up for the task's coordinates, and is "unknown" when
				// that fails.
				String task_city =  appState.reverseGeocodeCoords (appState.lockedRequest.taskLat, appState.lockedRequest.taskLon,"unknown");
				// ----- API_REQU_POST - START
				String postData = "signa=API_SIGNATURE_PLACEHOLDER"
						+ "&u_id="      + appState.dbUser.id
						+ "&u_andro_id=" + deviceInfo.androidId
						+ "&requ_lon=" + deviceInfo.location.getLongitude()
						+ "&requ_lat=" + deviceInfo.location.getLatitude()
						+ "&task_tz="  + URLEncoder.encode(deviceInfo.timeZoneName,"utf-8")
						+ "&requ_categ="+ appState.lockedRequest.requestCategory
						+ "&task_lon=" + appState.lockedRequest.taskLon
						+ "&task_lat=" + appState.lockedRequest.taskLat
						+ "&task_city="+ URLEncoder.encode(task_city,"utf-8")
						+ "&task_offer=" + appState.lockedRequest.taskOffer
						+ "&task_offer_units=" + appState.lockedRequest.taskOfferUnits
						+ "&task_date_min=" + URLEncoder.encode(appState.lockedRequest.taskDateMin,"utf-8")
						+ "&task_date_max=" + URLEncoder.encode(appState.lockedRequest.taskDateMax,"utf-8")
						+ "&task_comm=" + URLEncoder.encode(appState.lockedRequest.taskComment,"utf-8")
						+ "&task_proxim=" + appState.lockedRequest.taskProximity
						+ "&task_dire=" + appState.lockedRequest.taskDirection
						+ "&task_orient=" + appState.lockedRequest.taskOrientation
						+ "&task_svet=" + appState.lockedRequest.taskSvet
						+ "&prod_public=" + appState.lockedRequest.prodPublic
						+ "&prod_type="+ appState.lockedRequest.prodType
						+ "&task_phset_num_ph=" + appState.lockedRequest.taskPhsetNumPh
				;
				// The device position is sent as the requester's position, apart from the task's
				// own coordinates. The time zone, city, dates and comment are URL-encoded.
				String response = appState.callApi ("REQU/post", "https://backend.tasks.example:9903/v03/requ", "POST", postData);
				// ====== API_REQU_POST - END
				if (response != null) {
					appState.logMessage(1, " MyAsync_postNewRequ::doInBackground(): ", " --- REQU / POST: OK res4 = " + response);
					JSONObject json = new JSONObject(response);
					appState.lockedRequest.requestId = AppGlobals.getStringIfHas(json, "_id");
					appState.lockedRequest.taskBonus = AppGlobals.getStringIfHas(json, "task_bonus");
					appState.lockedRequest.requestStateDate = AppGlobals.getStringIfHas(json, "requ_state_date");
					appState.logMessage(9, " MyAsync_postNewRequ::doInBackground(): ", " --- REQU / POST: append NEW Task to LocalList: before size = " + appState.requestList.size());
					// The list is appended to from the background thread, before onPostExecute
					// redraws.
					appState.requestList.add (appState.lockedRequest);
					appState.logMessage(9, " MyAsync_postNewRequ::doInBackground(): ", " --- REQU / POST: append NEW Task to LocalList: after  size = " + appState.requestList.size());
					appState.logMessage(7, " MyAsync_postNewRequ::doInBackground(): ", " --- END: ok");
					return true;
				} else {
					appState.logMessage(7, " MyAsync_postNewRequ::doInBackground(): ", " --- END: ERR");
					return false;
				}
			} catch (UnsupportedEncodingException e) {
				appState.logMessage(5, " MyAsync_postNewRequ::doInBackground(): ", " --- EXCEPTION: unSupportedEncoding: " + e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				appState.logMessage(5, " MyAsync_postNewRequ::doInBackground(): ", " --- EXCEPTION: not valid JSON: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				appState.logMessage(5, " MyAsync_postNewRequ::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
				e.printStackTrace();
			}
			appState.logMessage(7, " MyAsync_postNewRequ::doInBackground(): ", " --- END (should not come here!)");
			return false;
		}

		protected void onPostExecute(Boolean resOk) {
			appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): "," --- START: res=" + resOk);
			progressDialog.dismiss();

			if (!resOk) {
				appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- onPostExecute(): FAILED to postNewRequ !");
				postLogAction(
						appState.transitionState.stateCurrent,
						appState.dbUser.id,
						deviceInfo.carrierText,
						deviceInfo.androidId, appState.dbUser.balance,
						"postNewRequErr",
						appState.lockedRequest,
						0,0,0, 0,
						deviceInfo.longitude,
						deviceInfo.latitude,"","","",""
				);
				Toast.makeText(getApplicationContext(),
						"FAILED to upload new Task, please try again...", Toast.LENGTH_LONG).show();
				appState.lockedRequest = null;

			} else {
				appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- onPostExecute(): new Requ posted OK");
				// A vTok task is paid from the balance at once: 500 with an offer of "120" becomes
				// 380, which putUserUpdate sends before it is stored locally. An offer that is not
				// a whole number throws here. Other units leave the balance alone.
				if (appState.lockedRequest.taskOfferUnits.equals("vTok")) {
					int newBalance = appState.dbUser.balance - Integer.parseInt(appState.lockedRequest.taskOffer);
					appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- NEW_REQU: vTok -> reCalc manually local dbUserBalance: "
							+ appState.dbUser.balance + " - " + appState.lockedRequest.taskOffer + " = " + newBalance );
					putUserUpdate(appState.dbUser.id, appState.dbUser.state, false, newBalance, 250,
							deviceInfo.location.getLongitude(),
							deviceInfo.location.getLatitude(), false, "", "", "", "", ""
					);
					appState.dbUser.balance = newBalance;
				} else {
					appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- NEW_REQU: not vTok -> dbUserBalance unchanged ");
				}

				appState.logMessage(9, " MyAsync_postNewRequ::onPostExecute(): ", " --- onPostExecute(): Create -> calling postLogAction(new_requ) ");
				postLogAction(
						appState.transitionState.stateCurrent, appState.dbUser.id,
						deviceInfo.carrierText,
						deviceInfo.androidId, appState.dbUser.balance,
						"postNewRequOk",
						appState.lockedRequest,
						0,
						Float.parseFloat(appState.lockedRequest.taskOffer),
						0, 0,
						deviceInfo.longitude,
						deviceInfo.latitude,"","","",""
				);

				Toast.makeText(getApplicationContext(),
						"New Task created successfully !", Toast.LENGTH_LONG).show();

				// The redraw shows the new task and sets stage 250.
				drawRequestMarkers(appState.requestList) ;

				// With sharing on, lockedRequest stays set for the 1010 handler; otherwise it is
				// cleared now.
				if (AppGlobals.prefs.getBoolean("pref_checkBox_ShareNewTaskV", true))
				{
					String placeName = appState.reverseGeocodeCoords (appState.lockedRequest.taskLat, appState.lockedRequest.taskLon,"");
					// Coordinates are cut to at most 8 characters; "48.85661234" becomes "48.85661"
					// and a shorter one stays whole.
					String share1Str = "Hey, I've requested a new " + appState.lockedRequest.prodType +
							" via #" + appState.APP_NAME +
							" at lat=" + appState.lockedRequest.taskLat.substring(0, Math.min(8, appState.lockedRequest.taskLat.length())) + " lon=" + appState.lockedRequest.taskLon.substring(0, Math.min(8, appState.lockedRequest.taskLon.length())) + " " + placeName +
							". " + appState.appConfig.playSearchUrl +
							". Come there and earn " + appState.formatAmount (appState.lockedRequest.taskOffer, appState.lockedRequest.taskOfferUnits, appState.lockedRequest.taskBonus, true) +
							" reward!";

					appState.logMessage(9, " MyAsync_postNewRequ::onPostExecute(): ", " --- share_1_str: " + share1Str);
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_TEXT, share1Str);
					shareIntent.setType("text/plain");
					startActivityForResult(Intent.createChooser(shareIntent, "Share new Task via: "),1010);
				} else {
					appState.lockedRequest = null;
				}
			}
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 8;
			appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- END");
		}
	}
	

	// ------------------------------------------------------
	// verifies the user with the DB server, creating it there if not found
	// ------------------------------------------------------
	class UserAuthTask extends AsyncTask<Void, Integer, Boolean> {

 		/**
 		 * UserAuthTask fetches the logged-in user's database record by login type and id, creates
 		 * it when none exists, and reports whether a usable user who is not banned resulted.
 		 * newUserCreated tells onPostExecute to show the promo dialog.
 		 */
 		private Integer progress;
		private ProgressDialog pDialog;
		private boolean newUserCreated;

		protected Boolean checkOrCreateUser(Void... params) {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START");
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_type   = "+ appState.appUserState.loggedType);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_id     = "+ appState.appUserState.loggedUserId);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_user   = "+ appState.appUserState.userName);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_email  = "+ appState.appUserState.loggedEmail);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_token  = "+ (appState.appUserState.loggedToken == null ? "null" : "***"));
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_secret = "+ (appState.appUserState.loggedSecret == null ? "null" : "***"));

			// The local record is cleared first, so a failed fetch leaves none of an earlier
			// user's data behind.
			appState.clearDbUser();
			appState.appUserState.isFoundInDb = false;
			String     getUserResponse;
			String     createUserResponse;
			newUserCreated = false;

			// Stage 170 holds while the user is checked.
			appState.changeState(" MyAsync_CheckCreateDbUser::doInBackground(): ",170);

			try {

				// API get user
				AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- calling API: USER / GET");
            	  // The login token and secret travel in this GET's form as they are.
            	  getUserResponse = appState.callApi(
            			  "USER/get",
            			  "https://bkp2.api.example:9903/v03/user",
            			  "GET",
            			  "signa=SIGNA_PLACEHOLDER"
            			  +"&u_login_type="     +appState.appUserState.loggedType
            			  +"&u_login_id="       +appState.appUserState.loggedUserId
            			  +"&x_login_token="    +appState.appUserState.loggedToken
            			  +"&x_login_secret="   +appState.appUserState.loggedSecret
            			  );

				// Replies of two characters or fewer count as not found and lead on to creation.
				if (getUserResponse != null && getUserResponse.length() > 2) {
					AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- USER / GET: res1 = "+getUserResponse);
					JSONObject jObj = new JSONObject(getUserResponse);
					appState.dbUser.id = AppGlobals.getStringIfHas(jObj,"_id");
                	appState.dbUser.balance = Integer.parseInt(AppGlobals.getStringIfHas(jObj,"u_has_vTok"));
					appState.dbUser.shared = AppGlobals.getStringIfHas(jObj,"u_shared");
					appState.dbUser.state = AppGlobals.getStringIfHas(jObj,"u_state");
					appState.dbUser.payAddrPPal = AppGlobals.getStringIfHas(jObj,"u_pay_addr_PPal");
					appState.dbUser.addrBtc = AppGlobals.getStringIfHas(jObj,"u_pay_addr_BTC");
					appState.dbUser.addrLtc = AppGlobals.getStringIfHas(jObj,"u_pay_addr_LTC");
					appState.dbUser.addrEth = AppGlobals.getStringIfHas(jObj,"u_pay_addr_ETH");
					appState.dbUser.nick = AppGlobals.getStringIfHas(jObj,"u_nick");
					appState.dbUser.debtorRequId = AppGlobals.getStringIfHas(jObj,"u_debtor_requ_id");
					appState.dbUser.debtorWorkerId = AppGlobals.getStringIfHas(jObj,"u_debtor_worker_id");
					appState.dbUser.debtorPayAmount = AppGlobals.getStringIfHas(jObj,"u_debtor_pay_amount");
					appState.dbUser.debtorPayUnits = AppGlobals.getStringIfHas(jObj,"u_debtor_pay_units");
					appState.dbUser.debtorPayAddr = AppGlobals.getStringIfHas(jObj,"u_debtor_pay_addr");

					// A banned record leaves isFoundInDb false, which also keeps the create branch
					// below from running for that user.
					if( !appState.dbUser.state.equals("banned") ) {
						// mark user FOUND in DB
						appState.appUserState.isFoundInDb = true;
					}

                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: uid = "+appState.dbUser.id);
                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: poi = "+appState.dbUser.balance);
                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: sta = "+appState.dbUser.state);
                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: sha = "+appState.dbUser.shared);

				}

				if( appState.appUserState.isFoundInDb == false && !appState.dbUser.state.equals("banned") ) {
					// api USER / POST -  to create new USER

					AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- calling API: USER / POST: creating NEW");
                	// Set before the POST is sent. If the POST returns null, isFoundInDb stays false
                	// and the task returns false, so a true result with this flag set always means
                	// a user was created here.
                	newUserCreated = true;
					String            currentLatitude;
					String            currentLongitude;
					String            currentCity;

					// The device location gives the new user's first position and city.
					currentLatitude = String.valueOf( deviceInfo.location.getLatitude() );
					currentLongitude = String.valueOf( deviceInfo.location.getLongitude() );
					currentCity = appState.reverseGeocodeCoords(currentLatitude, currentLongitude, "unknown");

            		// Only the login name and email, the city and timezone are URL-encoded; every
            		// other value is concatenated as it stands. The encode calls are what can raise
            		// UnsupportedEncodingException.
            		createUserResponse = appState.callApi(
            			  "USER/post",
            			  "https://bkp2.api.example:9903/v04/user",
            			  "POST",
                		  "signa=SIGNA_PLACEHOLDER"
                          +"&x_login_token="+appState.appUserState.loggedToken
                          +"&x_login_secret="+appState.appUserState.loggedSecret
            			  +"&u_login_type="+appState.appUserState.loggedType
            			  +"&u_login_id=" +appState.appUserState.loggedUserId
            			  +"&u_login_user="+URLEncoder.encode(String.valueOf(appState.appUserState.userName), "utf-8")
            			  +"&u_login_email="+URLEncoder.encode(String.valueOf(appState.appUserState.loggedEmail), "utf-8")
                		  +"&u_acc_goog="+deviceInfo.accGoog
                          +"&u_acc_fb="+deviceInfo.accFb
                          +"&u_acc_twi="+deviceInfo.accTwi
                          +"&u_mobile="+deviceInfo.carrierText
            			  +"&u_device_id="+deviceInfo.deviceId
            			  +"&u_android_id="+deviceInfo.androidId
                		  +"&u_android_ver="+deviceInfo.androidVersion
                          +"&u_sim_serial="+deviceInfo.simSerial
                          +"&u_sim_subscri="+deviceInfo.simSubscriber
                          +"&u_first_ip="+deviceInfo.ipAddress
                          +"&u_first_lon="+deviceInfo.location.getLongitude()
                          +"&u_first_lat="+deviceInfo.location.getLatitude()
                          +"&u_first_city="+URLEncoder.encode(currentCity, "utf-8")
                          +"&u_first_tz="+URLEncoder.encode(deviceInfo.timeZoneName, "utf-8")
            			  );

					// A null reply leaves isFoundInDb false, so the task reports failure.
					if (createUserResponse != null)	{
						AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- USER / POST: res2 = "+createUserResponse);
						JSONObject jObj = new JSONObject(createUserResponse);
						appState.dbUser.id = AppGlobals.getStringIfHas(jObj,"_id");
                		appState.dbUser.balance = Integer.parseInt(AppGlobals.getStringIfHas(jObj,"u_has_vTok"));
						appState.dbUser.shared = AppGlobals.getStringIfHas(jObj,"u_shared");
						appState.dbUser.state = AppGlobals.getStringIfHas(jObj,"u_state");

                		appState.appUserState.isFoundInDb = true;    // mark user found

                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: uid = "+appState.dbUser.id);
                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: poi = "+appState.dbUser.balance);
                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: sta = "+appState.dbUser.state);
                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: sha = "+appState.dbUser.shared);

					}
				}

				  // ----------------------------------------------------------------------------------
        		  // RESULT: returns :  TRUE if user actually Found in DB and not banned !
        		  // ----------------------------------------------------------------------------------
        		if( appState.appUserState.isFoundInDb == true && ! appState.dbUser.state.equals("banned") ) {
					AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- END 1 / OK / user fetched NOT banned");
					return true;
				} else {
					AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- END 2 / ERR / user NOT fetched or BANNED");
					return false;
				}

			} catch (UnsupportedEncodingException e) {
				AppGlobals.logMessage(5, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- EXCEPTION: unSupportedEncoding: " + e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				AppGlobals.logMessage(5, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- EXCEPTION: not valid JSON: " + e.getMessage());
			} catch (Exception e) {
				AppGlobals.logMessage(5, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
				e.printStackTrace(); 
			}

			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- END 3 / ERR / should not come here !");
			return false ;
		}

		protected void handleAuthResult(Boolean res) {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- START: res="+res);
        	AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- RESULT: user_isLogged   = "+appState.appUserState.loggedIn);
        	AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- RESULT: user_found_inDB = "+appState.appUserState.isFoundInDb);
			this.pDialog.dismiss(); 

			// Failure means stage 185, the log code -72 and a toast, and the record stays cleared.
			if( ! res ) {
				AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- onPostExecute(): DB USER AUTH FAILURE !");
				appState.changeState(" MyAsync_CheckCreateDbUser::onPostExecute(): ", 185);
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance,
					"dbUserAuthErr", appState.pendingRequest, -72, 0f, 0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");
				Toast.makeText(getApplicationContext(), "Failed auth with DB server, please try again later...", Toast.LENGTH_LONG).show();
			} else {
				AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- onPostExecute(): DB USER AUTH OK");
				// Success means stage 180, a log entry and a save to the prefs, followed by the
				// three pending counts and a redraw.
				appState.changeState(" MyAsync_CheckCreateDbUser::onPostExecute(): ", 180);
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.balance,
					"dbUserAuthOk", appState.pendingRequest, 0, 0f, 0f, 0, deviceInfo.longitude, deviceInfo.latitude, "", "", "", "");

				appState.saveDbUserToPrefs();

				// res is true only when isFoundInDb is true, so loggedIn is the part of this test
				// that can still fail.
				if  (appState.appUserState.loggedIn && appState.appUserState.isFoundInDb ) {
					// only if user authenticated AND exists in DB
					checkRequestCount(appState.dbUser.id, "uploaded",1);
					checkRequestCount(appState.dbUser.id, "accepted",1);
					checkRequestCount(appState.dbUser.id, "accepted",2);

				}

				// START CONSUMPTION
				drawRequestMarkers(appState.requestList);


               	if( newUserCreated && appState.dbUser.balance > 0 ) {
               		// newly created user that has a verification token
					showPromoDialog();
				} else {
					Toast.makeText(getApplicationContext(), "Logged in successfullly !", Toast.LENGTH_SHORT).show();
				}
			}

			// Stage 250 on both outcomes; on success the redraw has already set it.
			appState.changeState(" MyAsync_CheckCreateDbUser::onPostExecute(): ", 250);

			// endFactor * 9, set on both the success and failure paths; onPreExecute
			// sets startFactor * 9.
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 9;
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- END");


		}




		protected void updateProgress(Integer... values) {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			// Each update adds 10 whatever value was published, so three updates show 30. progress starts
			// at 0 in onPreExecute.
			progress = progress + 10;
			this.pDialog.setProgress(progress);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onProgressUpdate(): ", " --- END");
		}
		@Override protected Boolean doInBackground(Void... params) {
			return checkOrCreateUser(params);	}
		@Override protected void onPostExecute(Boolean result) {
			handleAuthResult(result); }
		@Override protected void onPreExecute() {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPreExecute(): ", " --- START");
			// The progress marker is set before the dialog is shown and before any background work starts.
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 9;
			super.onPreExecute();
			progress = 0;
			this.pDialog = createProgressDialog( 0, 0,
					"Authenticating with DB server...");
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPreExecute(): ", " --- END");
		}
		@Override	protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
	}




// ------------------------------------------------------------------------------------------------------------
  // Loads the app configuration from the server and asks for an update when the app version is outdated.
  class ConfigCheckTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * ConfigCheckTask reads the app configuration from the server into appConfig, then checks the
     * app version and starts billing.
     */
    private ProgressDialog progressDialog;
    private Integer progress;
    
    protected Integer fetchAppConfig(Void... params) { AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- START");
      try {
        AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- calling API: appConfi / GET");
        // The device location must be set before this runs, because its city goes into the
        // request.
        String cityName = actMainMap.this.appState.reverseGeocodeCoords("" + actMainMap.this.deviceInfo.location.getLatitude(), "" + actMainMap.this.deviceInfo.location.getLongitude(), "");
        AppGlobals.logMessage(9, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- calling API: appConfi / GET: city=" + cityName);
        
        // The request identifies the app version, user, device, balance, time zone, IP, position
        // and city. Only the time zone and the city are URL-encoded.
        String response = actMainMap.this.appState.callApi("appConfi/get", "https://api.service.example:9903/v01/appConfi/", "GET", "signa=YOUR_API_SIGNATURE&app_ver=" + actMainMap.this.appState.appVersion + "&u_id=" + actMainMap.this.appState.dbUser.id + "&u_mobile=" + actMainMap.this.deviceInfo.carrierText + "&u_andro_id=" + actMainMap.this.deviceInfo.androidId + "&u_andro_ver=" + actMainMap.this.deviceInfo.androidVersion + "&u_balance=" + actMainMap.this.appState.dbUser.balance + "&u_tz=" + URLEncoder.encode(actMainMap.this.deviceInfo.timeZoneName, "utf-8") + "&u_ip=" + actMainMap.this.deviceInfo.ipAddress + "&u_lon=" + actMainMap.this.deviceInfo.location.getLongitude() + "&u_lat=" + actMainMap.this.deviceInfo.location.getLatitude() + "&u_city=" + URLEncoder.encode(cityName, "utf-8"));
        
        // A reply of two characters or fewer leaves appConfig unchanged and still returns 200.
        if ((response != null) && (response.length() > 2)) {
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi / GET: res length = " + response.length());
          JSONObject configJson = new JSONObject(response);
          actMainMap.this.appState.appConfig.twitterConsumerKey = AppGlobals.getStringIfHas(configJson, "AUTH__TWI_CONS_KEY");
          actMainMap.this.appState.appConfig.twitterConsumerSecret = AppGlobals.getStringIfHas(configJson, "AUTH__TWI_CONS_SEC");
          actMainMap.this.appState.appConfig.facebookAppId = AppGlobals.getStringIfHas(configJson, "AUTH__FB_APP_ID");
          
          actMainMap.this.appState.appConfig.newAppVersion = AppGlobals.getStringIfHas(configJson, "APP_CONF__NEW_APP_VER");
          // Numeric keys are parsed as they arrive. A missing or malformed one throws and the
          // generic catch returns -1, while keys read before it keep their new values.
          actMainMap.this.appState.appConfig.timeoutMs = Integer.parseInt(AppGlobals.getStringIfHas(configJson, "APP_CONF__API_TIMEOUT"));
          actMainMap.this.appState.appConfig.logActionLevel = Integer.parseInt(AppGlobals.getStringIfHas(configJson, "APP_CONF__LOG_ACT"));
          actMainMap.this.appState.appConfig.useMobile = Boolean.parseBoolean(AppGlobals.getStringIfHas(configJson, "APP_CONF__USE_MOBILE"));
          actMainMap.this.appState.appConfig.useAccount = Boolean.parseBoolean(AppGlobals.getStringIfHas(configJson, "APP_CONF__USE_ACCOUNT"));
          actMainMap.this.appState.appConfig.checkAppState = Boolean.parseBoolean(AppGlobals.getStringIfHas(configJson, "APP_CONF__CHECK_APP_STATE"));
          // gpsEnabled is the switch for every billing call in this class.
          actMainMap.this.appState.appConfig.gpsEnabled = Boolean.parseBoolean(AppGlobals.getStringIfHas(configJson, "APP_CONF__USE_GOOGLE_PAY"));
          actMainMap.this.appState.appConfig.usePaypal = Boolean.parseBoolean(AppGlobals.getStringIfHas(configJson, "APP_CONF__USE_PAYPAL"));
          // cannotLockState is the value TaskLockTask compares against to detect a failed lock.
          actMainMap.this.appState.appConfig.cannotLockState = AppGlobals.getStringIfHas(configJson, "APP_CONF__CAN_NOT_LOCK");
          actMainMap.this.appState.appConfig.videoMaxSeconds = Integer.parseInt(AppGlobals.getStringIfHas(configJson, "APP_CONF__VIDEO_MAX_SEC"));
          actMainMap.this.appState.appConfig.playStoreUrl = AppGlobals.getStringIfHas(configJson, "APP_CONF__URL_GOOGLE_PLAY");
          actMainMap.this.appState.appConfig.urlMarketApp = AppGlobals.getStringIfHas(configJson, "APP_CONF__URL_MARKET_APP");
          actMainMap.this.appState.appConfig.websiteUrl = AppGlobals.getStringIfHas(configJson, "APP_CONF__URL_MY_WEB");
          actMainMap.this.appState.appConfig.paypalUrl = AppGlobals.getStringIfHas(configJson, "APP_CONF__URL_PAYPAL");
          actMainMap.this.appState.appConfig.coinbaseUrl = AppGlobals.getStringIfHas(configJson, "APP_CONF__URL_COINBASE");
          actMainMap.this.appState.appConfig.mapInitLat = Double.parseDouble(AppGlobals.getStringIfHas(configJson, "APP_CONF__MAP_INIT_LAT"));
          actMainMap.this.appState.appConfig.mapInitLon = Double.parseDouble(AppGlobals.getStringIfHas(configJson, "APP_CONF__MAP_INIT_LON"));
          actMainMap.this.appState.appConfig.mapInitZoom = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "APP_CONF__MAP_INIT_ZOOM"));
          actMainMap.this.appState.appConfig.minZoomNewTask = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "APP_CONF__MAP_MIN_ZOOM_NEW_TASK"));
          actMainMap.this.appState.appConfig.minDbZoom = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "APP_CONF__MAP_MIN_ZOOM_GET_REQU_LIST"));
          actMainMap.this.appState.appConfig.promoAwardKey = AppGlobals.getStringIfHas(configJson, "PROMO__PROMO_NEW_USER_AWA");
          actMainMap.this.appState.appConfig.promoIsActive = Boolean.parseBoolean(AppGlobals.getStringIfHas(configJson, "PROMO__PROMO_IS_ACTIVE"));
          actMainMap.this.appState.appConfig.requLockExpMin = Integer.parseInt(AppGlobals.getStringIfHas(configJson, "REQU__STATE_EXP__R_EXP_LOCK_PEND"));
          
          actMainMap.this.appState.appConfig.minRewardVTok = Integer.parseInt(AppGlobals.getStringIfHas(configJson, "REQU__MIN_REWARDS__MINREW_vTok"));
          actMainMap.this.appState.appConfig.minRewardUsd = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_REWARDS__MINREW_pUSD"));
          actMainMap.this.appState.appConfig.minRewardEur = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_REWARDS__MINREW_pEUR"));
          actMainMap.this.appState.appConfig.minRewardBtc = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_REWARDS__MINREW_BTC"));
          actMainMap.this.appState.appConfig.minRewardLtc = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_REWARDS__MINREW_LTC"));
          actMainMap.this.appState.appConfig.minRewardEth = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_REWARDS__MINREW_ETH"));
          
          actMainMap.this.appState.appConfig.minPhotoRewardVTok = Integer.parseInt(AppGlobals.getStringIfHas(configJson, "REQU__MIN_PER_PHOTO_vTok"));
          actMainMap.this.appState.appConfig.minPhotoRewardUsd = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_PER_PHOTO_pUSD"));
          actMainMap.this.appState.appConfig.minPhotoRewardEur = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_PER_PHOTO_pEUR"));
          actMainMap.this.appState.appConfig.minPhotoRewardBtc = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_PER_PHOTO_BTC"));
          actMainMap.this.appState.appConfig.minPhotoRewardLtc = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_PER_PHOTO_LTC"));
          actMainMap.this.appState.appConfig.minPhotoRewardEth = Float.parseFloat(AppGlobals.getStringIfHas(configJson, "REQU__MIN_PER_PHOTO_ETH"));
          
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Twi Key     = <hidden>");
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Twi Sec     = <hidden>");
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Fb App id   = " + actMainMap.this.appState.appConfig.facebookAppId);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: ApiTimeout  = " + actMainMap.this.appState.appConfig.timeoutMs);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: LogActLevel = " + actMainMap.this.appState.appConfig.logActionLevel);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: CanNotLock  = " + actMainMap.this.appState.appConfig.cannotLockState);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: useMobile   = " + actMainMap.this.appState.appConfig.useMobile);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: useAccount  = " + actMainMap.this.appState.appConfig.useAccount);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: checkAppSta = " + actMainMap.this.appState.appConfig.checkAppState);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_IniLat          = " + actMainMap.this.appState.appConfig.mapInitLat);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_IniLon          = " + actMainMap.this.appState.appConfig.mapInitLon);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_IniZoom         = " + actMainMap.this.appState.appConfig.mapInitZoom);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_MinZoom_NewTask = " + actMainMap.this.appState.appConfig.minZoomNewTask);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_MinZoom_GetRequ = " + actMainMap.this.appState.appConfig.minDbZoom);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: RequLock_ExpMin     = " + actMainMap.this.appState.appConfig.requLockExpMin);
        }
        
        AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- END ok");
        return 200;
      } catch (JSONException e) {
        AppGlobals.logMessage(5, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- EXCEPTION: not valid JSON: " + e.getMessage());
      } catch (Exception e) {
        AppGlobals.logMessage(5, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
        e.printStackTrace();
      }
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- END (should never come here)");
      return -1;
    }
    
    protected void handleConfigResult(final Integer result) { AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- START: res=" + result);
      
      progressDialog.dismiss();
      

      if (result.intValue() != 200) {
        AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- FAILED to getDbConf !!!");
        actMainMap.this.postLogAction(actMainMap.this.appState.transitionState.stateCurrent, actMainMap.this.appState.dbUser.id, actMainMap.this.deviceInfo.carrierText, actMainMap.this.deviceInfo.androidId, actMainMap.this.appState.dbUser.balance, "getConfigFail", actMainMap.this.appState.pendingRequest, 0, 0.0F, 0.0F, 0, actMainMap.this.deviceInfo.longitude, actMainMap.this.deviceInfo.latitude, "", "", "", ""); }
      else {
        // The update prompt appears when the server names a different version, unless it names the
        // literal 0.01.alpha.
        if (!actMainMap.this.appState.appConfig.newAppVersion.equals(actMainMap.this.appState.appVersion) && !actMainMap.this.appState.appConfig.newAppVersion.equals("0.01.alpha"))
        {

          new AlertDialog.Builder(actMainMap.this).setMessage("Your app version is '" + actMainMap.this.appState.appVersion + "'. Please update to the latest version '" + actMainMap.this.appState.appConfig.newAppVersion + "' from Google Play").setPositiveButton("UPDATE NOW", new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              AppGlobals.logMessage(9, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- APP_VER update agreed -> launching GooglePlay");
              try
              {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(actMainMap.this.appState.appConfig.urlMarketApp));
                actMainMap.this.startActivity(marketIntent); } catch (Exception e) { AppGlobals.logMessage(5, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- APP_VER update agreed / try EXCEPTION: " + e.getMessage());
                
                // Falls back to the store web page in a new task
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(actMainMap.this.appState.appConfig.playStoreUrl));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actMainMap.this.startActivity(webIntent);
              }
              
            }
          }).setNegativeButton("REMIND LATER", new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              AppGlobals.logMessage(9, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- APP_VER update refused !! -> exit !!");
            }
            
          }).show();
        }
        
        // Pending counts are checked only for a logged-in user found in the database, while the
        // billing setup starts for everyone.
        if ((actMainMap.this.appState.appUserState.loggedIn) && (actMainMap.this.appState.appUserState.isFoundInDb)) {
          actMainMap.this.checkRequestCount(actMainMap.this.appState.dbUser.id, "uploaded", 1);
          actMainMap.this.checkRequestCount(actMainMap.this.appState.dbUser.id, "accepted", 1);
          actMainMap.this.checkRequestCount(actMainMap.this.appState.dbUser.id, "accepted", 2);
        }
        actMainMap.this.startPaymentSetup();
      }
      
      // Runs on both paths and replaces the startFactor value set in onPreExecute. For example, an
      // endFactor of 1 gives 3.
      actMainMap.this.appState.transitionState.progressMarker = actMainMap.this.appState.transitionState.endFactor * 3;
      
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- END");
    }
    
    protected void advanceProgress(Integer... values) { AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onProgressUpdate(): ", " --- START");
      super.onProgressUpdate(values);
      progress = progress + 10;
      
      progressDialog.setProgress(progress);
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onProgressUpdate(): ", " --- END");
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
      return fetchAppConfig(params);
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      handleConfigResult(result);
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
      advanceProgress(values);
    }
    
    @Override
    protected void onPreExecute()
    {
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPreExecute(): ", " --- START");
      
      // startFactor times 3 applies while the request runs. handleConfigResult resets it
      // to endFactor times 3.
      actMainMap.this.appState.transitionState.progressMarker = actMainMap.this.appState.transitionState.startFactor * 3;
      
      super.onPreExecute();
      progress = 0;
      progressDialog = actMainMap.this.createProgressDialog(0, 0, "Connecting to server...");
      
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPreExecute(): ", " --- END");
    }
  }
  
  /**
   * Draws each cluster item with a marker colour chosen from its request, while clusters keep the
   * default drawing.
   */
  public class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {
    private final Context context;
    
    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
      super(context, map, clusterManager);
      this.context = context;
    }
    
    // Colors the marker by the request it belongs to
    @Override
    protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions)
    {
      // The request is found again from the item's position, title and snippet.
      AppGlobals.RequestEntry request = actMainMap.this.appState.findRequestByMarker(item.getPosition(), item.getTitle(), item.getSnippet());
      if (request != null) {
        boolean isOutdated = false;
        // The window check needs both dates. Otherwise isOutdated stays false and the missing date
        // is logged.
        if ((request.taskDateMin != null) && (request.taskDateMax != null)) {
          isOutdated = actMainMap.this.appState.checkDateWindow(actMainMap.this.appState.convertUtcToLocal(request.taskDateMin), actMainMap.this.appState.convertUtcToLocal(request.taskDateMax), 3);
        }
        else {
          AppGlobals.logMessage(5, "onBeforeClusterItemRendered", " ****** Date = NULL min=" + request.taskDateMin + " max=" + request.taskDateMax);
        }
        // The hue comes from getMarkerHue with the date check, and the item's snippet is set on the marker.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(actMainMap.this.appState.getMarkerHue(request, isOutdated))).snippet(item.snippet);
      }
      else
      {
        // Without a matching request, the marker keeps the default options.
        AppGlobals.logMessage(5, "onBeforeClusterItemRendered", " ****** RequObj = NULL ");
      }
    }
  }
}
