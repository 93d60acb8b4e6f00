package com.LorreLia.CamerLender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.widget.Toast;
import com.LorreLia.CamerLender.billing.BillingHelper;
import com.LorreLia.CamerLender.billing.BillingResult;
import com.LorreLia.CamerLender.billing.Event;
import com.google.android.gms.maps.model.LatLng;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class actMainMap extends android.support.v7.app.c_2
        implements LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2,
        com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
        com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {
    private com.google.maps.android.a.c_2<MarkerItem> clusterManager;
    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    // Position, title and snippet of one marker on the map
    public class MarkerItem implements com.google.maps.android.a.b_2 {
        private final LatLng position;
        private final String title;
        private final String snippet;

        /**
         * Position is built once from lat and lng, and all fields are final, so an item never
         * moves after it is created.
         */
        public MarkerItem(double lat, double lng, String title, String snippet) {
            this.position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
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

        final String logTag =  this.toString() + " myDbLogAction_Post_Thread(): ";

        // Parameters are copied into finals so the anonymous Runnable below can capture them.
        final int state = app_state;
        final String userId = u_id;
        final String userMobile = u_mobile;
        final String androidId = u_andro_id;
        final int balance = u_balance;
        final String action = app_action;
        final AppGlobals.RequestEntry request = currObj;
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

        AppGlobals.logMessage(7, logTag, " --- START: APP_LOG_ACT = " + appState.appConfig.retryCount);

        // retryCount acts as the log level here. At 4 or above every action posts. At 3 all but
        // the four login/terms/cancel actions post. At 2 and 1 only the listed actions post. At 0
        // or below nothing is posted.
        if( (appState.appConfig.retryCount >= 4) ||
                ((appState.appConfig.retryCount == 3) &&
                        !((action.equals("cancelLogin")) || (action.equals("cancelTC")) || (action.equals("dbUserAuthOk")) || (action.equals("buyCancel")) )) ||
                ((appState.appConfig.retryCount == 2) &&
                        ( (action.equals("oplataSetupFail")) || (action.equals("oplataTransFail")) || (action.equals("getTaskListFail")) || (action.equals("dbUserAuthErr")) || (action.equals("buyTokens")) || (action.equals("postNewRequOk")) || (action.equals("postNewRequErr")) || (action.equals("acceptTaskMedia")) ||
                                (action.equals("lockErrMediaType")) || (action.equals("lockErrBadData")) || (action.equals("lockErrNoFile")) || (action.equals("lockErrUploadFails")) || (action.equals("downloadFailed")) || (action.equals("getActListFail")) ||
                                (action.equals("buyTokens")) || (action.equals("rejectTaskMedia")) || (action.equals("uploadTaskMediaOk")) )) ||
                ((appState.appConfig.retryCount == 1) &&
                        ( (action.equals("buyTokens")) || (action.equals("postNewRequOk")) || (action.equals("acceptTaskMedia")) ) ))
        {
            AppGlobals.logMessage(7, logTag, " --- inside IF (App_Log_Act)");

            String actCity = "unknown";
            // Reverse geocoding runs on the calling thread before the post thread starts. Without
            // a request or task coordinates the city stays "unknown".
            if ((request != null) && (request.taskLat != null) && (request.taskLon != null))

            {
                actCity = appState.reverseGeocodeCoords(request.taskLat,
                        request.taskLon, "unknown");
            }

            final String city = actCity;

            Runnable myAppLogActRunnab = new Runnable() {
                public void run() {

                    AppGlobals.logMessage(7, logTag, " --- LogAct / POST: calling API:  ");

                    try {
                        String res9 = appState.callApi("LogAction/post",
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

                        if (res9 != null) {
                            AppGlobals.logMessage(1, logTag, " --- LogAct / POST: OK res9 = " + res9);
                        }
                    } catch (UnsupportedEncodingException e) {
                        AppGlobals.logMessage(5, logTag, " --- LogAct / POST: Exception: UnsupportedEncoding: " + e.getMessage());
                    } catch (Exception e) {
                        AppGlobals.logMessage(5, logTag, " --- LogAct / POST: Exception: " + e.getMessage());
                    }

                }
            };

            // Fire-and-forget: the result is only logged, and a failed post is never retried.
            Thread myLogActpostThread = new Thread(myAppLogActRunnab);
            myLogActpostThread.start();

        }

        AppGlobals.logMessage(7, logTag, " --- END");
    }

    // Consumes a purchase through the billing helper; logs and reports a failure when it can not be started.
    void startConsumption(final Event par_pokup) {

        final String TAG = "myOplataNachatPotreblenie %%%%%%%%%%%%%%% ";
        boolean err_sw = false;

        AppGlobals.logMessage(7, TAG, "--- START: " );

        // With gpsEnabled off the purchase is left unconsumed and nothing is logged to the server.
        if (!appState.appConfig.gpsEnabled) {
            AppGlobals.logMessage(7, TAG, "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }

        if (par_pokup == null) {
            AppGlobals.logMessage(5, TAG, " par_pokup = NULL !!! " );
            // Each failure point has its own toast code: -210 no purchase, -220 consume reported
            // failure, -150 consume could not be started.
            Toast.makeText(AppGlobals.appContext,  "Transaction FAILED / error =  -210", Toast.LENGTH_SHORT).show();
            return;
        }

        try
        {
            AppGlobals.logMessage(9, TAG, "svsPomoshnik.ZapuskPotrebleniya " );
            // consumeAsync reports its outcome through the listener. The exceptions below cover
            // only a failure to start the consume.
            appState.pendingLists.billingHelper.consumeAsync(par_pokup,
                    new BillingHelper.ConsumeListener() {
                        @Override
                        public void onConsume(Event ppp_rez, BillingResult
                                                              res_res) {

                            if(res_res.isSuccess()) {

                                AppGlobals.logMessage(3, TAG + " *** myZakonchilPotreblenieSluhach *** ", "--- Potreblenie zakonch OK: ");
                                // Notification id 1 is reused, so a later success replaces the
                                // earlier notification instead of adding another.
                                AppGlobals.notificationManager.notify(1, AppGlobals.notificationBuilder.a());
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

        // Only start failures are sent to the server as "oplataTransFail". The -150 amounts mirror
        // the toast code. Callback failures are only logged locally.
        if(err_sw) {

            postLogAction(appState.transitionState.current,
                    appState.dbUser.userId,
                    deviceInfo.carrierText,
                    deviceInfo.androidId,
                    appState.dbUser.balance,
                    "oplataTransFail",

                    appState.pendingRequest,
                    -150,// amount_bought
                    -150,// amount_spent
                    0,// amount_earned
                    0,// bonus_earned
                    deviceInfo.latitude,// curr_lon
                    deviceInfo.longitude,// curr_lat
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
        // Values are copied to finals for capture by the background Runnable. The request object
        // itself is shared, so later changes to it before the thread reads it are seen.
        final AppGlobals.RequestEntry request = currObj;
        final double lat = curr_lat;
        final double lon = curr_lon;

        AppGlobals.logMessage(7, logTag, " --- START");
        Runnable myDbRequPutDetRunnab = new Runnable() {
            public void run() {

                AppGlobals.logMessage(7,logTag, " --- calling API: REQU / PUT / DETAILS: "+ appState.mediaFileName);

                try {
                    String res6 = appState.callApi("REQU/put/Det",
                            "https://backend.example:9903/v02/requ/" +  request.requestId + "/d/" + appState.dbUser.userId,
                            "PUT",
                            "signa=YOUR_API_SIGNATURE" +
                                    "&prod_tz=" + URLEncoder.encode(deviceInfo.timeZoneName, "utf-8") +
                                    "&prod_lat=" + lat +
                                    "&prod_lon=" + lon +
                                    "&task_lon=" + request.taskLon +

                                    "&prod_dire=" + request.prodDirection +
                                    "&prod_proxim=" + request.prodProximity +
                                    "&prod_orient=" + request.prodOrientation +

                                    "&prod_worker_id=" + request.prodWorkerId +
                                    "&prod_worker_pay_addr=" + request.prodWorkerPayAddr
                    );
                    if (res6 != null) {
                        AppGlobals.logMessage(1,logTag, " --- REQU / PUT / DET: res6 = " + res6.toString());
                    }

                } catch (UnsupportedEncodingException e) {
                    AppGlobals.logMessage(5,logTag, " --- EXCEPTION: unSupportedEncoding: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        };

        Thread myDbRequPutDetThread = new Thread(myDbRequPutDetRunnab);
        myDbRequPutDetThread.start();

        AppGlobals.logMessage(7, logTag, " --- END");
    }

    void putRequState(final AppGlobals.RequestEntry currObj, String requStateNew) {

        final String logTag =  this.toString() + " myDbRequ_PutState_Thread(): ";

        final AppGlobals.RequestEntry request = currObj;
        final String state = requStateNew;

        AppGlobals.logMessage(7, logTag, " --- START: for rid = " + currObj.requestId + " set State = " + state);

        // The local copy and the shared request list are updated before the network call. The map
        // shows the new state at once, even if the PUT later fails.
        currObj.requestState = requStateNew;
        currObj.requestStateBy = appState.dbUser.userId;
        appState.requests = appState.overwriteRequestById(request.requestId, request);
        Runnable myDbRequPutStateRunnab = new Runnable() {
            public void run() {
                String expTag = " myDbRequ_PutState_Thread::run(): ";
                try {
                    AppGlobals.logMessage(7, expTag, " --- calling API: REQU / PUT / state: GENERAL ");
                    String res5 = appState.callApi("REQU/put/State",
                            "https://backend.example:9903/v04/requ/" + request.requestId + "/s",
                            "PUT",
                            "signa=YOUR_API_SIGNATURE&requ_state_by=" + appState.dbUser.userId +
                                    "&requ_state=" + state +
                                    "&task_date_max=" + URLEncoder.encode(request.taskDateMax, "utf-8") +
                                    "&task_lon=" + request.taskLon
                    );
                    if (res5 != null) {
                        AppGlobals.logMessage(1, expTag, " --- REQU / PUT / state: res5 = " + res5.toString());
                    }
                    // The 250 state change runs only when the call returns without an exception.
                    // It runs on this background thread, not the UI thread.
                    appState.changeState(expTag, 250);
                } catch (Exception e) {
                    AppGlobals.logMessage(5, expTag, " --- EXCEPTION: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        };

        Thread myDbRequPutStateThread = new Thread(myDbRequPutStateRunnab);
        myDbRequPutStateThread.start();
        AppGlobals.logMessage(7, logTag, " --- END");
    }

    @Override
    public void a(com.google.android.gms.maps.c_2 googleMap) {
        final String expTag = this.toString() + " onMapReady(): ";
        AppGlobals.logMessage(7, expTag, " --- START");
        // States 140 and 150 bracket map and cluster setup, so state 150 means listeners and the
        // renderer are in place.
        appState.changeState(expTag,140);

        appState.setGoogleMap(googleMap);
        // The camera starts at the device position at the configured maximum zoom.
        googleMap.a(com.google.android.gms.maps.b_2.a(deviceInfo.latLng, appState.appConfig.maxZoom));

        // The casts pick which listener overload to register, since this activity implements
        // several listener interfaces.
        googleMap.a((com.google.android.gms.maps.c_2.c_3) this);
        googleMap.a((com.google.android.gms.maps.c_2.d_2) this);

        AppGlobals.logMessage(9, expTag, " --- Setup MAP_CLUSTER before");
        clusterManager = new com.google.maps.android.a.c_2<MarkerItem>(AppGlobals.appContext, googleMap);
        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        googleMap.a((com.google.android.gms.maps.c_2.a_2) this);
        // This listener goes to the cluster manager, while the others stay with the activity.
        googleMap.a((com.google.android.gms.maps.c_2.e) clusterManager);
        clusterManager.a(this);
        googleMap.a((com.google.android.gms.maps.c_2.b_2) this);
        // Markers creating
        RequestMarkerRenderer renderer = new RequestMarkerRenderer(this, googleMap, clusterManager);
        // The renderer must be set before items are added, so markers are drawn through it.
        clusterManager.a(renderer);
        AppGlobals.logMessage(9, expTag, " --- Setup MAP_CLUSTER after");

        appState.changeState(expTag,150);

        // The map configuration is read only for the log line.
        String verifMapConfig = googleMap.a().a.toString();
        AppGlobals.logMessage(7, expTag, " --- END: " + verifMapConfig);
    }

    @Override
    public void a(LatLng latLng) {
        final String expTag = this.toString() + " onMapClick(): ";

        AppGlobals.logMessage(7, expTag, " --- START");

        // Tapping empty map removes the user's own dropped marker, if any. Clearing the field lets
        // the next info-window tap view existing tasks.
        if (appState.markerMine == null) {
            AppGlobals.logMessage(9, expTag, " --- NULL");
        }
        else {
            AppGlobals.logMessage(9, expTag, " --- NOT null");
            appState.markerMine.a();
            appState.markerMine = null;
        }
        AppGlobals.logMessage(7, expTag, " --- END");
    }

    @Override
    public void a(com.google.android.gms.maps.model.c_2 marker) {
        final String expTag = this.toString() + ":onInfoWindowClick(): ";

        AppGlobals.logMessage(7, expTag, " --- START ");
        appState.markerTarget = marker;
        // Position equality with markerOther uses exact double comparison, so only the marker at
        // that same point is skipped. markerOther must be non-null here. markerTarget is set
        // before this check, so it holds the clicked marker even when the method returns early.
        if ((marker.b().a == appState.markerOther.b().a)
                && (marker.b().b == appState.markerOther.b().b)) {
            AppGlobals.logMessage(7, expTag, " --- it is CurrentLocationMarker -- return ! ");
            return;
        }

        // In debug mode taps are refused unless the state is 250, the value putRequState sets
        // after a successful server call.
        if ((appState.appConfig.debugMode) && (appState.transitionState.current != 250 )) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Data is being syncronized with server... Please repeat a little later");
            AppGlobals.logMessage(7, expTag, " --- WRONG_STATE !!! "+appState.transitionState.current);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }
        else {

            Intent myIntent;
            int viewMode_REQU_DETAILS;

            // A non-null markerMine means the user dropped their own marker, so the tap creates a
            // task instead of opening an existing one.
            if (appState.markerMine != null) {
                AppGlobals.logMessage(9, expTag, " --- CREATE NEW TASK ");

                // Creating a task needs both accepted terms and a login. Otherwise the user is
                // prompted and the dropped marker is removed.
                if ((!appState.appUserState.termsAccepted)||(!appState.appUserState.loggedIn)){
                    showLoginPrompt("Create new Task?", "Please login to create new Task", true);
                    // The dropped marker is removed on every rejection. The next tap then goes to
                    // the existing-task branch instead of retrying creation.
                    appState.markerMine.a();
                    appState.markerMine = null;
                    return;
                }

                // Debtors are blocked from creating tasks. The dialog offers to copy the reward
                // pay address.
                if( appState.dbUser.status.equals("debtor") ) {
                    AppGlobals.logMessage(9, expTag, " --- Can not create new REQU because you are DEBTOR @@@@@@@@@@ ");
                    String s2 = "You can not create new tasks until you pay the reward on your past task!"+getPaymentMessage();
                    (new AlertDialog.Builder(this))
                            .setTitle("You have to pay reward!")
                            .setMessage(s2)
                            .setPositiveButton("Copy Address", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i){
                                    AppGlobals.logMessage(9, expTag, " --- OK COPY ADDR");
                                    copyAddress(appState.dbUser.rewardPayAddress, appState.dbUser.rewardPayLabel);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    appState.markerMine.a();
                    appState.markerMine = null;
                    return;
                }
                // State 310 is entered only once all create checks pass.
                appState.changeState(expTag, 310);
                myIntent = new Intent(appState.packageName+".actRequForm");
                viewMode_REQU_DETAILS = 300;
            } else {
                AppGlobals.logMessage(9, expTag, " --- VIEW EXISTING TASK");

                // The request is looked up from the marker's fields. If no request matches, the
                // tap is ignored without a message.
                appState.currentRequest = appState.findRequestByMarker(marker.b(), marker.c(), marker.d());
                if ( appState.currentRequest == null) {
                    AppGlobals.logMessage(9, expTag, " --- svsGlo.myCurrMap_RequObj == null  --> return !!!");
                    return;
                } else {
                    AppGlobals.logMessage(9, expTag, " --- myself: " + appState.dbUser.userId);

                    AppGlobals.logMessage(9, expTag, " --- UserId: " + appState.currentRequest.userId);
                    AppGlobals.logMessage(9, expTag, " --- uAndId: " + appState.currentRequest.userAndroidId);
                    AppGlobals.logMessage(9, expTag, " --- RequId: " + appState.currentRequest.requestId);
                    AppGlobals.logMessage(9, expTag, " --- RequSt: " + "[" + appState.currentRequest.requestState + "]");
                    AppGlobals.logMessage(9, expTag, " --- pType:  " + appState.currentRequest.prodType);
                    AppGlobals.logMessage(9, expTag, " --- pFile:  " + appState.currentRequest.prodFile);
                    AppGlobals.logMessage(9, expTag, " --- D2utc:  " + appState.currentRequest.taskDateMax);
                    AppGlobals.logMessage(9, expTag, " --- D1utc:  " + appState.currentRequest.taskDateMin);
                }

                // Location settings are checked before any of the view-rule dialogs can return.
                this.checkLocationSettings(false);

                // Someone else's pending task needs a payout address for the offer's currency
                if (!appState.currentRequest.userId.equals(appState.dbUser.userId) &&
                        appState.currentRequest.requestState.equals("pending") &&
                        ( ((appState.currentRequest.taskOfferUnits.equals("pUSD")) || (appState.currentRequest.taskOfferUnits.equals("pEUR"))) && (appState.dbUser.payAddrPayPal.equals(""))
                                || ((appState.currentRequest.taskOfferUnits.equals("BTC")) && (appState.dbUser.payAddrBtc.equals("")))
                                || ((appState.currentRequest.taskOfferUnits.equals("LTC")) && (appState.dbUser.payAddrLtc.equals("")))
                                || ((appState.currentRequest.taskOfferUnits.equals("ETH")) && (appState.dbUser.payAddrEth.equals(""))) )
                        )
                {

                    AppGlobals.logMessage(9, expTag, " --- Can not view REQU because empty PAY_ADDR_xxx");

                    (new AlertDialog.Builder(this))
                            .setTitle("User Data is missed !")
                            .setMessage("To take this task, please have filled your "
                                    +appState.currentRequest.taskOfferUnits.replace("pUSD", "PayPal").replace("pEUR","PayPal")
                                    +" address in the User Data menu")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i){
                                    AppGlobals.logMessage(9, expTag, " --- OK");
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    return;
                }
                else if (appState.currentRequest.userId.equals(appState.dbUser.userId) &&
                        appState.currentRequest.requestState.equals("uploaded") &&
                        appState.dbUser.status.equals("debtor")
                        ) {

                    AppGlobals.logMessage(9, expTag, " --- Can not download & ACCEPT/REJ your REQU because you are DEBTOR");
                    String s2 = "You can not accept media on other tasks until you pay the reward on your past task!"+getPaymentMessage();
                    (new AlertDialog.Builder(this))
                            .setTitle("You have to pay reward!")
                            .setMessage(s2)
                            .setPositiveButton("Copy Address", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i){
                                    AppGlobals.logMessage(9, expTag, " --- OK, copied addr");
                                    copyAddress(appState.dbUser.rewardPayAddress, appState.dbUser.rewardPayLabel);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    return;
                }
                else {
                    AppGlobals.logMessage(9, expTag, " --- OK, now can view REQU");
                }

                // State 4000 is set only after every view check has passed.
                appState.changeState(expTag,4000);
                viewMode_REQU_DETAILS = 350;
                myIntent = new Intent(appState.packageName+".actRequForm");
            }

            myIntent.putExtra("mode", viewMode_REQU_DETAILS);
            // The mode doubles as the request code, so the result handler can tell creating a task
            // (300) from viewing one (350) without reading the extra.
            startActivityForResult(myIntent, viewMode_REQU_DETAILS);
        }
        AppGlobals.logMessage(7, expTag, " --- END");
    }

}
