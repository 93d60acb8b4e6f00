package com.LorreLia.CamerLender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class actMainMap extends AppCompatActivity implements
        LocationListener,
        com.google.android.gms.maps.c_2.a_2,
        com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3,
        com.google.android.gms.maps.c_2.d_2,
        com.google.android.gms.maps.c_2.e,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<com.LorreLia.CamerLender.MarkerItem>,
        ClusterManager.OnClusterItemClickListener<com.LorreLia.CamerLender.MarkerItem>
{
    private ClusterManager<MarkerItem> clusterManager;
    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    /**
     * Immutable cluster item carrying a fixed position, title and snippet. It is a non-static
     * inner class, so every instance holds a reference to this activity.
     */
    public class MarkerItem implements ClusterItem {
        private final LatLng mPosition;
        private final String markerTitle;
        private final String markerSnippet;

        public MarkerItem(double lat, double lng, String title, String snippet) {
            mPosition = new LatLng(lat, lng);
            markerTitle = title;
            markerSnippet = snippet;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public String getTitle() {
            return markerTitle;
        }

        @Override
        public String getSnippet() {
            return markerSnippet;
        }
    }

    /**
     * Runs the map setup only while the transition state is below 120. Later calls only log.
     */
    void initMapState(String logInfoFrom) {
        String logInfo = this.toString() + " myOnCreate2()";
        AppGlobals.logMessage(7, logInfo, " --- START: from  " + logInfoFrom);

        AppGlobals.logMessage(7, logInfo, " --- START: state " + appState.transitionState.state);

        if ( appState.transitionState.state < 120) {
            AppGlobals.logMessage(7, logInfo, " --- XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX inside IF state < 120: " + appState.transitionState.state);

            // The state is raised to 120 before the asynchronous work starts. A repeated call
            // therefore cannot register the map callback, start the config task or show the guide
            // a second time.
            appState.changeState(logInfo, 120);

            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            supportMapFragment.getMapAsync(this);

            new ConfigCheckTask().execute();

            showGuideOnce();
        }
        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Copies the address, then opens a payment page. cryptoUnits must be non-null.
     */
    void copyAddress(String address, String cryptoUnits) {
        copyToClipboard(address);
        Toast.makeText(getApplicationContext(), "Address copied to clipboard!",
                Toast.LENGTH_SHORT).show();

        Intent intent;
        // Only "pUSD" and "pEUR" go to the PayPal URL. Every other unit, including unknown ones,
        // goes to the Coinbase URL.
        if ( cryptoUnits.equals("pUSD") || cryptoUnits.equals("pEUR") ) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.appConfig.paypalUrl));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.appConfig.coinbaseUrl));
        }
        startActivity(intent);
    }

    /**
     * Asks the server how many requests are in requState for this user, and posts a notification
     * when that count has changed. The network call runs on a new thread, so this returns at once.
     */
    void checkRequestCount(final String userId, final String requState, final int flagOwner) {
        final String logInfo = this.toString() + " myDbUser_getRequUploCount_Notify_Thread(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // Skips the request unless the user is authenticated, logged in, found in the database and
        // not banned. dbUser.accountState must be non-null when this line is reached.
        if ( appState.dbUser.userId == null || appState.dbUser.userId.equals("NO_DB_USER_AUTH") || !appState.appUserState.isLoggedDone || !appState.appUserState.isFoundInDb || appState.dbUser.accountState.equals("banned") ) {
            AppGlobals.logMessage(5, logInfo, " --- dbUserId = null / NoAuth / notLogged / banned !!!  ---  RETURN");
            return;
        }

        Runnable runnableResetBanPaid = new Runnable() {
            public void run() {
                AppGlobals.logMessage(7, logInfo, " --- calling API: USER / getRequCount ");

                try {
                    String urlApi = "https://backend.example:9903/v02/user/" + userId + "/RequCount";
                    String paramApi = "signa=YOUR_API_SIGNATURE" +
                            "&requ_state=" + requState + "&flag_r1_w2=" + flagOwner;

                    String res4a = appState.callApi("USER/get/RequCount", urlApi, "GET", paramApi);
                    if (res4a != null) {
                        AppGlobals.logMessage(1, logInfo, " --- USER / GetRequCount: OK  state = " + requState + " flag = " + flagOwner + " res4a = " + res4a);
                        JSONObject jRoot = new JSONObject(res4a);
                        String countResult = AppGlobals.getStringIfHas(jRoot, "cou");
                        // A missing or non-numeric "cou" value throws here. The generic catch
                        // below handles it, and pendingCount keeps its old value.
                        int countRequ = Integer.parseInt(countResult);
                        // Notifies only on a change. Reporting the same count again stays silent,
                        // and so does a drop to zero. pendingCount is written from the background
                        // thread.
                        if ( appState.dbUser.pendingCount != countRequ ) {
                            appState.dbUser.pendingCount = countRequ;

                            if ( countRequ > 0 ) {
                                AppGlobals.logMessage(9, logInfo, " --- calling API: USER / GetRequCount --->>> send NOTIF !!!");
                                // Only three combinations produce a notification: "uploaded",
                                // "accepted" with flagOwner 1, and "accepted" with flagOwner 2.
                                // Any other combination just stores the count.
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
        Thread myDbUser_getRequUploCount_Notify_Thread = new Thread(runnableResetBanPaid);
        myDbUser_getRequUploCount_Notify_Thread.start();

        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Offers login. OK opens the login activity, and Cancel logs "cancelLogin". When removeMarker
     * is true, Cancel also clears appState.markerMine.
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
                        postLogAction(appState.transitionState.state, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userFlag,
                                "cancelLogin", appState.pendingRequest, 0, 0, 0, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");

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
     * Sends the user profile and the debtor payment details on a background thread, then moves the
     * app to stateAfter. Every String argument and every dbUser address or nick must be non-null,
     * because URLEncoder.encode throws on null.
     */
    void putUserUpdate(final String userId, final String userState, final boolean onlyState, final int imgFilesCount, final int stateAfter, final double longi, final double lati, final boolean rewardToWho, final String requId, final String prodWorkerId, final String rewardDebtorPayAmount, final String rewardDebtorPayUnits, final String rewardDebtorPayAddr) {
        final String logInfo = this.toString() + " myDbUser_PutUpdate_Thread(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        if ( appState.dbUser.userId == null || appState.dbUser.userId.equals("NO_DB_USER_AUTH") || !appState.appUserState.isLoggedDone || !appState.appUserState.isFoundInDb || appState.dbUser.accountState.equals("banned") ) {
            AppGlobals.logMessage(5, logInfo, " --- dbUserId = null / NoAuth / notLogged / banned !!!  ---  RETURN");
            return;
        }

        Runnable runnableUserPut = new Runnable() {
            public void run() {
                AppGlobals.logMessage(7, logInfo, " --- calling API: USER / PUT / newBalance ");

                try {
                    String urlApi = "https://backend.example:9903/v01/user/" + userId;
                    String paramApi = "signa=YOUR_API_SIGNATURE" +
                            "&u_state=" + userState + "&only_state=" + onlyState + "&u_last_ip=" + deviceInfo.ipAddress +
                            "&u_last_lat=" + lati + "&u_last_lon=" + longi +
                            "&u_last_tz=" + URLEncoder.encode(deviceInfo.timeZoneName, "utf-8") +
                            "&u_shared=" + appState.dbUser.shared + "&u_has_vTok=" + imgFilesCount +
                            "&u_pay_addr_PPal=" + URLEncoder.encode(appState.dbUser.paypalAddress, "utf-8") +
                            "&u_pay_addr_BTC=" + URLEncoder.encode(appState.dbUser.btcAddress, "utf-8") +
                            "&u_pay_addr_LTC=" + URLEncoder.encode(appState.dbUser.ltcAddress, "utf-8") +
                            "&u_pay_addr_ETH=" + URLEncoder.encode(appState.dbUser.ethAddress, "utf-8") +
                            "&u_nick=" + URLEncoder.encode(appState.dbUser.nick, "utf-8") +

                            "&debtor_det=" + rewardToWho +
                            "&u_debtor_requ_id=" + URLEncoder.encode(requId, "utf-8") +
                            "&u_debtor_worker_id=" + URLEncoder.encode(prodWorkerId, "utf-8") +
                            "&u_debtor_pay_amount=" + URLEncoder.encode(rewardDebtorPayAmount, "utf-8") +
                            "&u_debtor_pay_units=" + URLEncoder.encode(rewardDebtorPayUnits, "utf-8") +
                            "&u_debtor_pay_addr=" + URLEncoder.encode(rewardDebtorPayAddr, "utf-8");
                    String res4a = appState.callApi("USER/put", urlApi, "PUT", paramApi);
                    if (res4a != null) {
                        AppGlobals.logMessage(1, logInfo, " --- USER / PUT: OK res4a = " + res4a);
                    } else {
                        AppGlobals.logMessage(5, logInfo, " --- USER / PUT: ERROR !!! res4a = null");
                    }

                    // stateAfter is applied even when callApi returns null. It is not applied if
                    // building the parameters throws, because only UnsupportedEncodingException is
                    // caught.
                    appState.changeState(logInfo, stateAfter);

                } catch (UnsupportedEncodingException er) {
                    AppGlobals.logMessage(5, logInfo, " --- EXCEPTION: unSupportedEncoding: " + er.getMessage());
                    er.printStackTrace();
                }
            }
        };
        Thread myDbUser_PutUpdate_Thread = new Thread(runnableUserPut);
        myDbUser_PutUpdate_Thread.start();

        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    /**
     * Rebuilds the cluster items from the request list, filtered by the selected view and the
     * reward preferences, then sets state 250 and redraws the current location.
     */
    void drawRequestMarkers(List<AppGlobals.RequestEntry> par_RequObjList) {
        final String logInfo = this.toString() + " myMapDraw_RequListMarkers(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // Returning here skips the changeState(250) below. The state stays where it was, so a long
        // press keeps being refused until a later draw succeeds.
        if ( clusterManager == null ) {
            AppGlobals.logMessage(7, logInfo, " --- myMapCluster_Manager = NULL -> return");
            Toast.makeText(getApplicationContext(), "Press REFRESH icon to update the Map",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if ( par_RequObjList != null ) {
            try {

                // The defaults are minimum 0 and show false. With no saved preferences every show
                // flag is false, so no request passes the filter and the map stays empty.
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

                // clear() removes every marker on the map, including any placed by a long press.
                // The current-location marker is added again at the end of this method.
                appState.googleMap.clear();
                clusterManager.clearItems();

                for (int i = 0; i < par_RequObjList.size(); i++) {
                    AppGlobals.RequestEntry reObj = par_RequObjList.get(i);

                    String keepDateMinLocalTz = appState.convertDateToUtc(reObj.taskDateMin);
                    String keepDateMaxLocalTz = appState.convertDateToUtc(reObj.taskDateMax);

                    boolean dateMinMaxLocalTimeNotOk =
                                        (appState.checkDateWindow(keepDateMinLocalTz, keepDateMaxLocalTz, 3));
                    appState.checkDateWindow(keepDateMinLocalTz, keepDateMaxLocalTz, 1);

                    // Selects entries by view. 0 shows all entries. 2 shows other users' "pending"
                    // requests whose date window is acceptable. 3 shows the user's own requests. 4
                    // shows other users' requests where this user is the worker. 5 shows accepted
                    // public requests. Any other index shows nothing.
                    if ( appState.selectedIndex == 0 ||
                            (appState.selectedIndex == 2 &&
                                        !reObj.userId.equals(appState.dbUser.userId) &&
                                        reObj.requestState.equals("pending") &&
                                        !dateMinMaxLocalTimeNotOk) ||
                            (appState.selectedIndex == 3 &&
                                        reObj.userId.equals(appState.dbUser.userId)) ||
                            (appState.selectedIndex == 4 &&
                                        !reObj.userId.equals(appState.dbUser.userId) &&
                                        reObj.prodWorkerId.equals(appState.dbUser.userId)) ||
                            (appState.selectedIndex == 5 &&
                                        reObj.requestState.equals("accepted") &&
                                        reObj.prodPublic.equals("1")) ) {

                        // the text holds "title|snippet"
                        String[] markerTitleSnippet = appState.buildNotificationText(reObj, dateMinMaxLocalTimeNotOk).split("\\|");
                        // The text must contain "|". Without it, index 1 throws, and the catch
                        // below then abandons all remaining entries and skips cluster().
                        String title = markerTitleSnippet[0];
                        String detailsSubtitle = markerTitleSnippet[1];

                        // vTok compares offer plus bonus against the minimum, while the other
                        // units compare the offer alone. With offer "5", bonus "2" and a minimum
                        // of 7, a vTok request is shown, since 5 + 2 = 7 is at least 7. A
                        // non-numeric offer, bonus, latitude or longitude throws and aborts the
                        // whole loop.
                        if ( (apPrefCheckShowVpV && reObj.taskOfferUnits.equals("vTok") && Float.parseFloat(reObj.taskOffer) + Float.parseFloat(reObj.taskBonus) >= apPrefMinRewardVpV) ||
                                (apPrefCheckShowBtcV && reObj.taskOfferUnits.equals("BTC") && Float.parseFloat(reObj.taskOffer) >= apPrefMinRewardBtcV) ||
                                (apPrefCheckShowLtcV && reObj.taskOfferUnits.equals("LTC") && Float.parseFloat(reObj.taskOffer) >= apPrefMinRewardLtcV) ||
                                (apPrefCheckShowEthV && reObj.taskOfferUnits.equals("ETH") && Float.parseFloat(reObj.taskOffer) >= apPrefMinRewardEthV) ||
                                (apPrefCheckShowPpUsdV && reObj.taskOfferUnits.equals("pUSD") && Float.parseFloat(reObj.taskOffer) >= apPrefMinRewardPpUsdV) ||
                                (apPrefCheckShowPpEurV && reObj.taskOfferUnits.equals("pEUR") && Float.parseFloat(reObj.taskOffer) >= apPrefMinRewardPpEurV) ) {
                            clusterManager.addItem(new MarkerItem(Double.parseDouble(reObj.taskLat),Double.parseDouble(reObj.taskLon),title, detailsSubtitle));
                        }
                    }
                }

                AppGlobals.logMessage(9, logInfo, " --- Drawn RequObjList total " + par_RequObjList.size());

                // Items added above appear on the map only after cluster() runs.
                clusterManager.cluster();
            } catch (Exception e) {
                AppGlobals.logMessage(5, logInfo, " --- myMapCluster_Manager = NULL");
                e.printStackTrace();
            }

        } else {
            AppGlobals.logMessage(5, logInfo, " --- par_RequObjList = NULL !");
        }

        // Reached on a null list and after an exception too. State 250 is the only state in which
        // a long press may place a new marker.
        appState.changeState(logInfo, 250);
        drawCurrentLocationMarker();

        AppGlobals.logMessage(7, logInfo, " --- END");
    }

    @Override
    public boolean onClusterItemClick(MarkerItem item) {
        String logInfo = this.toString() + " onClusterItemClick(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        // Matches rendered markers by exact coordinate equality. When several share the item's
        // position, each gets showInfoWindow, and the map keeps only the last info window open.
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();

        for (Marker markerCollection : markers) {
            if ( markerCollection.getPosition().latitude == item.getPosition().latitude && markerCollection.getPosition().longitude == item.getPosition().longitude ) {
                markerCollection.showInfoWindow();
            }
        }

        AppGlobals.logMessage(7, logInfo, " --- END");
        // Returning true consumes the click, so the default marker-click behaviour does not run.
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<MarkerItem> cluster) {
        String logInfo = this.toString() + " onClusterClick(): ";
        AppGlobals.logMessage(7, logInfo, " --- START - onClusterClick(): ");

        AppGlobals.logMessage(9, logInfo, " --- onClusterClick(): ");

        AppGlobals.logMessage(7, logInfo, " --- END - onClusterClick(): ");

        // Returning false leaves the click to the default handling.
        return false;
    }

    /**
     * On RESULT_OK, data must be non-null. A missing "purcha_index" defaults to 0, which starts a
     * purchase.
     */
    void handlePurchaseResult(int parReqCode, int parResCode, Intent data) {
        String logInfo = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, logInfo, " --- START: par_reqCode  = " + parReqCode);
        AppGlobals.logMessage(7, logInfo, " --- START: par_ResCode  = " + parResCode);

        AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: par_ResCode  = " + parResCode);

        if (parResCode == Activity.RESULT_OK) {
            AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: BUY");
            int priceId = data.getIntExtra("purcha_index", 0);

            // Indices 0 to 6 start a purchase. Any other value, such as 7 or -1, opens the share
            // chooser instead.
            if (priceId >= 0 && priceId <= 6) {
                AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: BUY Google Billing");
                startPurchase(priceId);
            } else {
                AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: ADD for SHARING");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "photoapp.example: new mobile camera crowd lending service" + appState.appConfig.playSearchUrl);
                shareIntent.setType("text/plain");
                // The chooser result comes back with request code 1040.
                startActivityForResult(Intent.createChooser(shareIntent, "Share CamerLender via: "), 1040);

            }
        } else {
            AppGlobals.logMessage(7, logInfo, " --- ACT_RESULT_PURCHA: cancel buy");
            postLogAction(appState.transitionState.state, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userFlag, "buyCancel", appState.pendingRequest, 0, 0, 0, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
        }

        AppGlobals.logMessage(7, logInfo, " --- END_code");
    }

    @Override
    public void b(LatLng latLng) {
        String logInfo = this.toString() + " onMapLongClick(): ";
        AppGlobals.logMessage(7, logInfo, " --- START");

        if (appState.transitionState.state != 250) {
            Toast.makeText(getApplicationContext(),
                    "Data being syncronized with server\nPlease try again later...",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if ( appState.appUserState.isLoggedDone && appState.appUserState.isFoundInDb ) {
            CameraPosition currZoom = appState.googleMap.getCameraPosition();
            // A marker placed while zoomed out would pin an imprecise location, so the long press
            // is refused below the configured zoom.
            if (currZoom.zoom < appState.appConfig.zoomLevel) {
                AppGlobals.logMessage(9, logInfo, " --- ZOOM_too_small: " + currZoom.zoom);
                Toast.makeText(getApplicationContext(),
                        "ZOOM IN CLOSER\nto define location precisely",
                    Toast.LENGTH_SHORT).show();
                return;
            }

            if (appState.transitionState.state == 250) {
                AppGlobals.logMessage(9, logInfo, " --- appState = ok");
                if ( currZoom.zoom >= appState.appConfig.zoomLevel ) {
                    AppGlobals.logMessage(9, logInfo, " --- ZOOM_big_enough: " + currZoom.zoom);
                    appState.markerMine = appState.googleMap.addMarker(new MarkerOptions().position(latLng)
                            .title("Request photo/video here")
                            .snippet("Click to create new Task")
                            .icon(BitmapDescriptorFactory.defaultMarker(300.0F)));

                    appState.markerMine.showInfoWindow();
                }
            } else {
                AppGlobals.logMessage(5, logInfo, " --- appState = BAD = " + appState.transitionState.state);
                postLogAction(appState.transitionState.state, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userFlag, "onMapLongClick:BadState", appState.pendingRequest, 0, 0, 0, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                Toast.makeText(getApplicationContext(),
                        "Data being syncronized with server\nPlease try again later...",
                    Toast.LENGTH_SHORT).show();
            }

            AppGlobals.logMessage(7, logInfo, " --- END");
        } else {
            AppGlobals.logMessage(9, logInfo, " --- Can NOT create new Task because NOT_LOGGED_YET");

            // Passing true makes Cancel clear appState.markerMine.
            showLoginPrompt("Create new Task?", "Please login to create new Task", true);
        }
    }

}
