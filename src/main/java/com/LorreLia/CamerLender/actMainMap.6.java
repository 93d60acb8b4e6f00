package com.LorreLia.CamerLender;

import android.content.Intent;
import android.location.LocationListener;
import com.LorreLia.CamerLender.billing.BillingHelper;
import com.LorreLia.CamerLender.billing.BillingResult;
import com.LorreLia.CamerLender.billing.Inventory;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

public class actMainMap extends android.support.v7.app.c_2
        implements LocationListener,
        com.google.android.gms.maps.c_2.a_2,
        com.google.android.gms.maps.c_2.b_2,
        com.google.android.gms.maps.c_2.c_3,
        com.google.android.gms.maps.c_2.d_2,
        com.google.android.gms.maps.c_2.e,
        com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
        com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {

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

    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    void startPaymentSetup() {
        AppGlobals.logMessage(7, "myOplataSetup ############### ", "--- START: ");

        if (!appState.appConfig.useGooglePlay) {
            AppGlobals.logMessage(7, "myOplataSetup ############### ", "****** Use_Google_Play = FALSE: return !!! ******");
            return;
        }
        appState.pendingLists.billingHelper = new BillingHelper(actMainMap.this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        AppGlobals.logMessage(9, "myOplataSetup ############### ", "CALLING  startSetup(): ");
        appState.pendingLists.billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult resu) {
                if (!resu.isSuccess()){
                    AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ############## ", "Podgotovka oplaty: ERR: " + resu);
                    postLogAction(appState.transitionState.code, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.accountType, "oplataSetupFail",
                            appState.pendingRequest, -21, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                    return;
                } else {
                    AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ############## ", "Podgotovka oplaty: OK:  " + resu);
                }

                appState.pendingLists.skuList = new ArrayList<>();
                appState.pendingLists.priceList = new ArrayList<>();
                appState.pendingLists.titleList = new ArrayList<>();
                appState.pendingLists.descriptionList = new ArrayList<>();
                appState.pendingLists.amountList = new ArrayList<>();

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
                    appState.pendingLists.billingHelper.queryInventoryAsync(true, appState.pendingLists.skuList, null,
                            new BillingHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(BillingResult resu, Inventory parIventor) {
                                    if (resu.isFailure()) {
                                        AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "RES FAIL: " + resu.toString());
                                    } else {
                                        AppGlobals.logMessage(9, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "RES OK:   " + resu.toString());
                                        AppGlobals.logMessage(9, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "par_inventor = null ? " + ((parIventor == null) ? "DA" : "NET"));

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

                                            if (appState.pendingLists.priceList.size() < appState.pendingLists.skuList.size()) {
                                                AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "svsPomoshnik.queryInventoryAsync: ERROR/o2: problem Pechenkas, size=" + appState.pendingLists.priceList.size() + " log=" + appState.appConfig.logPath);
                                                postLogAction(appState.transitionState.code, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.accountType, "oplataSetupFail",
                                                        appState.pendingRequest, -23, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                                            }

                                            for (int i_skuInventor = 0; i_skuInventor < appState.pendingLists.skuList.size(); i_skuInventor++) {
                                                if (parIventor.hasPurchase(appState.pendingLists.skuList.get(i_skuInventor))) {
                                                    AppGlobals.logMessage(3, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", " +++++++ ALREADY OWN: " + i_skuInventor + " " + appState.pendingLists.skuList.get(i_skuInventor));
                                                    startConsumption(parIventor.getPurchase(appState.pendingLists.skuList.get(i_skuInventor)));
                                                }
                                            }
                                        } else {
                                            AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "par_inv==NULL  or  NO Pechenka DETAIL !!!");
                                            AppGlobals.logMessage(5, "myOplataSetup ###############  onSetupFinished ##############  onQueryInventoryFinished ###### ", "svsPomoshnik.queryInventoryAsync: ERROR/o1: problem Pechenkas, size=" + appState.pendingLists.priceList.size() + " log=" + appState.appConfig.logPath);
                                            postLogAction(appState.transitionState.code, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.accountType, "oplataSetupFail",
                                                    appState.pendingRequest, -22, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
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
                if (err) {
                    postLogAction(appState.transitionState.code, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.accountType, "oplataSetupFail",
                            appState.pendingRequest, -24, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
                    return;
                }
                appState.appConfig.paymentReady = true;
            }
        }); // startSetup
        AppGlobals.logMessage(7, "myOplataSetup ############### ", "--- END: ");
    }

    void handleRewardResult(int reqCode, int resCode, Intent par_Intent) {
        String onA = this.toString() + " onActResult_act_ConfirmReward: ";
        AppGlobals.logMessage(7,onA, " --- START: par_reqCode  = " + reqCode);
        AppGlobals.logMessage(7,onA, " --- START: par_ResCode  = " + resCode);

        updateRequestState(appState.currentRequest, "rewarded");
        appState.dbUser.userState = "active";
        putUserUpdate(
                appState.currentRequest.userId,
                "active",
                true,
                appState.dbUser.accountType,
                appState.transitionState.code,
                deviceInfo.location.getLongitude(),deviceInfo.location.getLatitude(),
                true, "","", "", "",""
        );
        String usdA = "";
        String btcA = "";
        String ltcA = "";
        String ethA = "";
        if ((appState.currentRequest.taskOfferUnits.equals("pUSD")) || (appState.currentRequest.taskOfferUnits.equals("pEUR")) ) {
            usdA = appState.currentRequest.prodWorkerPayAddr;
        }
        if (appState.currentRequest.taskOfferUnits.equals("BTC") ) {
            btcA = appState.currentRequest.prodWorkerPayAddr;
        }
        if (appState.currentRequest.taskOfferUnits.equals("LTC") ) {
            ltcA = appState.currentRequest.prodWorkerPayAddr;
        }
        if (appState.currentRequest.taskOfferUnits.equals("ETH") ) {
            ethA = appState.currentRequest.prodWorkerPayAddr;
        }
        postLogAction(
                appState.transitionState.code,
                appState.currentRequest.prodWorkerId, "wrk","wrk",-1,
                "workerConfirmedReward",
                appState.currentRequest, 0, 0.0f,
                Float.parseFloat(appState.currentRequest.taskOffer), Integer.parseInt(appState.currentRequest.taskBonus),
                deviceInfo.latitude, deviceInfo.longitude, usdA, btcA, ltcA, ethA);
        appState.currentRequest = null;

        AppGlobals.logMessage(7,onA, " --- actResult_Reward_Confirmed --- re-drawing MAP...");
        drawRequestMarkers(appState.requestMarkers);
        AppGlobals.logMessage(7,onA, " --- actResult_Reward_Confirmed --- END");
        AppGlobals.logMessage(7,onA, " --- END ");
    } // result_Rewardconfiremd

    void disposePayment() {
        AppGlobals.logMessage(9, this.toString(), " --- myOplataDispose 111");
        if (!appState.appConfig.useGooglePlay) {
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

    void handleActivityResult2(int reqCode, int resCode, Intent par_Intent) {
        String onAR = this.toString() + " onActResult_: ";
        AppGlobals.logMessage(7, onAR, " --- START: par_reqCode  = " + reqCode);
        AppGlobals.logMessage(7, onAR, " --- START: par_ResCode  = " + resCode);

        if (par_Intent != null) {
            AppGlobals.logMessage(7, onAR, " --- ACT_RESULT_show_REQU: code=" + resCode);
            if (resCode == RESULT_OK) {
                String popAc = par_Intent.getStringExtra("action");
                AppGlobals.logMessage(7, onAR, " --- ACT_RESULT_show_REQU: result_OK: addi=" + popAc);

                if (((popAc.equals("Accept/Reject Media"))
                        || (popAc.equals("Take Task"))
                    ) && (!(appState.appUserState.hasSession) || !(appState.appUserState.loggedIn))) {
                    showLoginPrompt("Not logged in", "Please login to operate on Task", false);
                    appState.changeState(onAR, 250);
                    return;
                } else if (appState.dbUser.userState.equals("debtor") && !popAc.equals("Accept/Reject Media")) {
                    // result unused: debtors get no extra restriction here
                    popAc.equals("View Public Media");
                }
                if (popAc.equals("Take Task")) {
                    AppGlobals.logMessage(7,onAR, " --- actResult_TAKE123: ");
                    handleTakePhotoResult(reqCode, resCode, par_Intent);
                } else if (popAc.equals("Accept/Reject Media") || popAc.equals("View Public Media")) {
                    AppGlobals.logMessage(7, onAR, " --- actResult_REVIEW(ACC|pub): --- Review & Accept/Reject or PUB");
                    handleReviewResult(reqCode, resCode, par_Intent);
                } else if (popAc.equals("Pay Reward")) {
                    AppGlobals.logMessage(7, onAR, " --- actResult_COPY_ADDR_to_PAY: start");
                    handlePayResult(reqCode, resCode, par_Intent);
                } else if ((popAc.equals("Share Task")) && (appState.currentRequest != null)
                        && (appState.currentRequest.userId.equals(appState.dbUser.userId))
                        && (appState.currentRequest.requestState.equals("pending"))) {
                    AppGlobals.logMessage(7, onAR, " --- actResult_SHARE_TASK: re-share Task as NEW");
                    handleShareResult(reqCode, resCode, par_Intent);
                } else if ((popAc.equals("Delete Task")) && (appState.currentRequest != null)
                        && (appState.currentRequest.userId.equals(appState.dbUser.userId))
                        && (appState.currentRequest.requestState.equals("pending"))) {
                    AppGlobals.logMessage(7, onAR, " --- actResult_DELETE_TASK:");
                    handleDeleteResult(reqCode, resCode, par_Intent);
                } else if (popAc.equals("Reward Received")) {
                    AppGlobals.logMessage(7, onAR, " --- actResult_Reward_confirmed: ");
                    handleRewardResult(reqCode, resCode, par_Intent);
                }
            } else {
                AppGlobals.logMessage(7, onAR, " --- ACT_RESULT_show_REQU: result_not_OK");
                appState.changeState(onAR, 250);
            }
        } else {
            AppGlobals.logMessage(7, onAR, " --- ACT_RESULT_show_REQU: par_Intent=null");
            appState.changeState(onAR, 250);
        }
        AppGlobals.logMessage(7, onAR, " --- END_code");
    } // result_ShowRequest
}
