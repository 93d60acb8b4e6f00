package com.LorreLia.CamerLender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.net.URLEncoder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen activity that holds the app-config check task and the cluster marker types. It reads
 * and writes the shared AppGlobals and DeviceState singletons, so values set here are seen by the
 * rest of the app.
 */
public class actMainMap
  extends android.support.v7.app.c_2
  implements LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2, com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e, com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>, com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem>
{
  AppGlobals appState = AppGlobals.getInstance();
  private com.google.maps.android.a.c_2<MarkerItem> clusterManager;
  DeviceState deviceInfo = DeviceState.getInstance();
  
  // Loads the app configuration from the server and asks for an update when the app version is outdated.
  class ConfigCheckTask extends AsyncTask {
    private ProgressDialog progressDialog;
    private Integer progress;
    
    /**
     * Runs on the background thread. It returns 200 when the request finishes without an exception
     * and -1 on any exception. A short or null response still returns 200 and leaves the config
     * unchanged.
     */
    protected Integer fetchAppConfig(Void... paramVarArgs) { AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- START");
      try {
        AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- calling API: appConfi / GET");
        // deviceInfo.location must be set before the task runs. A null location throws here and
        // the task reports -1. The city string must not be null, because URLEncoder.encode throws
        // on null.
        String str1 = actMainMap.this.appState.reverseGeocodeCoords("" + actMainMap.this.deviceInfo.location.getLatitude(), "" + actMainMap.this.deviceInfo.location.getLongitude(), "");
        AppGlobals.logMessage(9, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- calling API: appConfi / GET: city=" + str1);
        
        // Only the time zone and city are URL-encoded, since they can hold characters such as '/'
        // or spaces. For example, "America/New_York" is sent as "America%2FNew_York". All other
        // values are appended as they are.
        String str2 = actMainMap.this.appState.callApi("appConfi/get", "https://api.service.example:9903/v01/appConfi/", "GET", "signa=YOUR_API_SIGNATURE&app_ver=" + actMainMap.this.appState.appVersion + "&u_id=" + actMainMap.this.appState.dbUser.requestId + "&u_mobile=" + actMainMap.this.deviceInfo.carrierText + "&u_andro_id=" + actMainMap.this.deviceInfo.androidId + "&u_andro_ver=" + actMainMap.this.deviceInfo.androidVersion + "&u_balance=" + actMainMap.this.appState.dbUser.userId + "&u_tz=" + URLEncoder.encode(actMainMap.this.deviceInfo.timeZoneName, "utf-8") + "&u_ip=" + actMainMap.this.deviceInfo.ipAddress + "&u_lon=" + actMainMap.this.deviceInfo.location.getLongitude() + "&u_lat=" + actMainMap.this.deviceInfo.location.getLatitude() + "&u_city=" + URLEncoder.encode(str1, "utf-8"));
        
        // Length above 2 rejects null, empty and two-character bodies such as "{}". In those cases
        // every appConfig field keeps its previous value.
        if ((str2 != null) && (str2.length() > 2)) {
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi / GET: res length = " + str2.length());
          // Fields are assigned one by one in this order. If a parse fails partway, the earlier
          // fields are already updated and the later ones keep their old values, and the task
          // returns -1.
          JSONObject localJSONObject = new JSONObject(str2);
          actMainMap.this.appState.appConfig.twitterConsumerKey = AppGlobals.getStringIfHas(localJSONObject, "AUTH__TWI_CONS_KEY");
          actMainMap.this.appState.appConfig.twitterConsumerSecret = AppGlobals.getStringIfHas(localJSONObject, "AUTH__TWI_CONS_SEC");
          actMainMap.this.appState.appConfig.facebookAppId = AppGlobals.getStringIfHas(localJSONObject, "AUTH__FB_APP_ID");
          
          actMainMap.this.appState.appConfig.newAppVersion = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__NEW_APP_VER");
          actMainMap.this.appState.appConfig.apiTimeout = Integer.parseInt(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__API_TIMEOUT"));
          actMainMap.this.appState.appConfig.logActLevel = Integer.parseInt(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__LOG_ACT"));
          // Boolean.parseBoolean gives true only for "true" in any case. Any other text, including
          // null, gives false instead of an error.
          actMainMap.this.appState.appConfig.useMobile = Boolean.parseBoolean(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__USE_MOBILE"));
          actMainMap.this.appState.appConfig.useAccount = Boolean.parseBoolean(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__USE_ACCOUNT"));
          actMainMap.this.appState.appConfig.checkAppState = Boolean.parseBoolean(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__CHECK_APP_STATE"));
          actMainMap.this.appState.appConfig.useGooglePay = Boolean.parseBoolean(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__USE_GOOGLE_PAY"));
          actMainMap.this.appState.appConfig.usePaypal = Boolean.parseBoolean(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__USE_PAYPAL"));
          actMainMap.this.appState.appConfig.canNotLock = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__CAN_NOT_LOCK");
          actMainMap.this.appState.appConfig.videoMaxSec = Integer.parseInt(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__VIDEO_MAX_SEC"));
          actMainMap.this.appState.appConfig.urlGooglePlay = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__URL_GOOGLE_PLAY");
          actMainMap.this.appState.appConfig.urlMarketApp = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__URL_MARKET_APP");
          actMainMap.this.appState.appConfig.urlMyWeb = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__URL_MY_WEB");
          actMainMap.this.appState.appConfig.urlPaypal = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__URL_PAYPAL");
          actMainMap.this.appState.appConfig.urlCoinbase = AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__URL_COINBASE");
          actMainMap.this.appState.appConfig.mapInitLat = Double.parseDouble(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__MAP_INIT_LAT"));
          actMainMap.this.appState.appConfig.mapInitLon = Double.parseDouble(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__MAP_INIT_LON"));
          actMainMap.this.appState.appConfig.mapInitZoom = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__MAP_INIT_ZOOM"));
          actMainMap.this.appState.appConfig.mapMinZoomNewTask = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__MAP_MIN_ZOOM_NEW_TASK"));
          actMainMap.this.appState.appConfig.mapMinZoomGetRequList = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "APP_CONF__MAP_MIN_ZOOM_GET_REQU_LIST"));
          actMainMap.this.appState.appConfig.promoNewUserAward = AppGlobals.getStringIfHas(localJSONObject, "PROMO__PROMO_NEW_USER_AWA");
          actMainMap.this.appState.appConfig.promoIsActive = Boolean.parseBoolean(AppGlobals.getStringIfHas(localJSONObject, "PROMO__PROMO_IS_ACTIVE"));
          actMainMap.this.appState.appConfig.requLockExpMin = Integer.parseInt(AppGlobals.getStringIfHas(localJSONObject, "REQU__STATE_EXP__R_EXP_LOCK_PEND"));
          
          actMainMap.this.appState.appConfig.minRewardVtok = Integer.parseInt(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_REWARDS__MINREW_vTok"));
          actMainMap.this.appState.appConfig.minRewardUsd = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_REWARDS__MINREW_pUSD"));
          actMainMap.this.appState.appConfig.minRewardEur = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_REWARDS__MINREW_pEUR"));
          actMainMap.this.appState.appConfig.minRewardBtc = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_REWARDS__MINREW_BTC"));
          actMainMap.this.appState.appConfig.minRewardLtc = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_REWARDS__MINREW_LTC"));
          actMainMap.this.appState.appConfig.minRewardEth = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_REWARDS__MINREW_ETH"));
          
          actMainMap.this.appState.appConfig.minPerPhotoVtok = Integer.parseInt(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_PER_PHOTO_vTok"));
          actMainMap.this.appState.appConfig.minPerPhotoUsd = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_PER_PHOTO_pUSD"));
          actMainMap.this.appState.appConfig.minPerPhotoEur = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_PER_PHOTO_pEUR"));
          actMainMap.this.appState.appConfig.minPerPhotoBtc = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_PER_PHOTO_BTC"));
          actMainMap.this.appState.appConfig.minPerPhotoLtc = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_PER_PHOTO_LTC"));
          actMainMap.this.appState.appConfig.minPerPhotoEth = Float.parseFloat(AppGlobals.getStringIfHas(localJSONObject, "REQU__MIN_PER_PHOTO_ETH"));
          
          // The Twitter key and secret are logged as a fixed placeholder, so their values are
          // never written to the log.
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Twi Key     = <hidden>");
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Twi Sec     = <hidden>");
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Fb App id   = " + actMainMap.this.appState.appConfig.facebookAppId);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: ApiTimeout  = " + actMainMap.this.appState.appConfig.apiTimeout);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: LogActLevel = " + actMainMap.this.appState.appConfig.logActLevel);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: CanNotLock  = " + actMainMap.this.appState.appConfig.canNotLock);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: useMobile   = " + actMainMap.this.appState.appConfig.useMobile);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: useAccount  = " + actMainMap.this.appState.appConfig.useAccount);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: checkAppSta = " + actMainMap.this.appState.appConfig.checkAppState);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_IniLat          = " + actMainMap.this.appState.appConfig.mapInitLat);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_IniLon          = " + actMainMap.this.appState.appConfig.mapInitLon);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_IniZoom         = " + actMainMap.this.appState.appConfig.mapInitZoom);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_MinZoom_NewTask = " + actMainMap.this.appState.appConfig.mapMinZoomNewTask);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: Map_MinZoom_GetRequ = " + actMainMap.this.appState.appConfig.mapMinZoomGetRequList);
          AppGlobals.logMessage(1, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- appConfi: RequLock_ExpMin     = " + actMainMap.this.appState.appConfig.requLockExpMin);
        }
        
        AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- END ok");
        return Integer.valueOf(200);
      } catch (JSONException e) {
        // Invalid JSON is logged on its own. Number parse errors from the fields above fall
        // through to the general handler below.
        AppGlobals.logMessage(5, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- EXCEPTION: not valid JSON: " + e.getMessage());
      } catch (Exception e) {
        AppGlobals.logMessage(5, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- EXCEPTION: " + e.getMessage());
        e.printStackTrace();
      }
      // Both exception paths end here. The -1 sends onPostExecute into its failure branch.
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::doInBackground(): ", " --- END (should never come here)");
      return Integer.valueOf(-1);
    }
    
    /**
     * Runs on the UI thread with the result of fetchAppConfig. The dialog is dismissed first so it
     * closes on both the success and failure paths.
     */
    protected void handleConfigResult(final Integer paramInteger) { AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- START: res=" + paramInteger);
      
      progressDialog.dismiss();
      

      if (paramInteger.intValue() != 200) {
        AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- FAILED to getDbConf !!!");
        int i = actMainMap.this.appState.transitionState.currentState;
        // On failure, the event is posted as "getConfigFail" with zero amounts and the device's
        // last known coordinates.
        actMainMap.this.postLogAction(i, actMainMap.this.appState.dbUser.requestId, actMainMap.this.deviceInfo.carrierText, actMainMap.this.deviceInfo.androidId, actMainMap.this.appState.dbUser.userId, "getConfigFail", actMainMap.this.appState.pendingRequest, 0, 0.0F, 0.0F, 0, actMainMap.this.deviceInfo.latitude, actMainMap.this.deviceInfo.longitude, "", "", "", ""); }
      else {
        // The prompt appears when the server version differs from the local one and is not the
        // literal "0.01.alpha", which suppresses it. newAppVersion must be non-null because equals
        // is called on it.
        if (!actMainMap.this.appState.appConfig.newAppVersion.equals(actMainMap.this.appState.appVersion) && !actMainMap.this.appState.appConfig.newAppVersion.equals("0.01.alpha"))
        {

          // show() does not block. The request counts and payment setup below run at once,
          // whichever button the user picks or later.
          new AlertDialog.Builder(actMainMap.this).setMessage("Your app version is '" + actMainMap.this.appState.appVersion + "'. Please update to the latest version '" + actMainMap.this.appState.appConfig.newAppVersion + "' from Google Play").setPositiveButton("UPDATE NOW", new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
              AppGlobals.logMessage(9, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- APP_VER update agreed -> launching GooglePlay");
              try
              {
                // This builds "android.intent.action.VIEW", the same action as Intent.ACTION_VIEW.
                Intent localIntent = new Intent("android.intent.action." + "VIEW");
                localIntent.setData(Uri.parse(actMainMap.this.appState.appConfig.urlMarketApp));
                // If no app handles the market URL, startActivity throws
                // ActivityNotFoundException, and the catch opens the fallback URL instead.
                actMainMap.this.startActivity(localIntent); } catch (Exception localException) { AppGlobals.logMessage(5, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- APP_VER update agreed / try EXCEPTION: " + localException.getMessage());
                
                // Falls back to the store web page in a new task
                Intent localIntent2 = new Intent("android.intent.action." + "VIEW");
                localIntent2.setData(Uri.parse(actMainMap.this.appState.appConfig.urlStoreFallback));
                // 268435456 is 0x10000000, FLAG_ACTIVITY_NEW_TASK.
                localIntent2.addFlags(268435456);
                actMainMap.this.startActivity(localIntent2);
              }
              
            }
          }).setNegativeButton("REMIND LATER", new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
              // This only logs. The dialog closes and the screen stays as it is.
              AppGlobals.logMessage(9, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- APP_VER update refused !! -> exit !!");
            }
            
          }).show();
        }
        
        // Counts are fetched only for users who are both logged in and registered. Payment setup
        // below runs for every successful config load.
        if ((actMainMap.this.appState.appUserState.isLoggedIn) && (actMainMap.this.appState.appUserState.isRegistered)) {
          actMainMap.this.checkRequestCount(actMainMap.this.appState.dbUser.requestId, "uploaded", 1);
          actMainMap.this.checkRequestCount(actMainMap.this.appState.dbUser.requestId, "accepted", 1);
          actMainMap.this.checkRequestCount(actMainMap.this.appState.dbUser.requestId, "accepted", 2);
        }
        actMainMap.this.startPaymentSetup();
      }
      
      // Runs on both paths and replaces the busy interval set in onPreExecute. For example, an
      // idle interval of 10 gives 30.
      actMainMap.this.appState.transitionState.refreshInterval = (actMainMap.this.appState.transitionState.idleRefreshInterval * 3);
      
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPostExecute(): ", " --- END");
    }
    
    /**
     * Each update adds 10 to a counter that starts at 0, so ten updates reach 100.
     */
    protected void advanceProgress(Integer... paramVarArgs) { AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onProgressUpdate(): ", " --- START");
      super.onProgressUpdate(paramVarArgs);
      progress = Integer.valueOf(progress.intValue() + 10);
      
      progressDialog.setProgress(progress.intValue());
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onProgressUpdate(): ", " --- END");
    }
    
    /**
     * The task extends raw AsyncTask, so these overrides take Object and cast to the typed
     * methods. onPostExecute relies on fetchAppConfig always returning an Integer.
     */
    @Override
    protected Object doInBackground(Object[] paramArrayOfObject) {
      return fetchAppConfig((Void[])paramArrayOfObject);
    }
    
    @Override
    protected void onPostExecute(Object paramObject) {
      handleConfigResult((Integer)paramObject);
    }
    
    @Override
    protected void onProgressUpdate(Object[] paramArrayOfObject) {
      advanceProgress((Integer[])paramArrayOfObject);
    }
    
    @Override
    protected void onPreExecute()
    {
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPreExecute(): ", " --- START");
      
      // The busy interval, times 3, applies while the request runs. handleConfigResult resets it
      // to the idle value.
      actMainMap.this.appState.transitionState.refreshInterval = (actMainMap.this.appState.transitionState.busyRefreshInterval * 3);
      
      super.onPreExecute();
      progress = Integer.valueOf(0);
      // The dialog must be created here, because handleConfigResult and advanceProgress use it
      // without a null check.
      progressDialog = actMainMap.this.createProgressDialog(0, 0, "Connecting to server...");
      
      AppGlobals.logMessage(7, " MyAsync_getDbConf_CheckAppVer::onPreExecute(): ", " --- END");
    }
  }
  
  // Cluster item shown on the map: position, title and snippet
  public class MarkerItem
    implements com.google.maps.android.a.b_2
  {
    private final LatLng position;
    
    private final String title;
    
    private final String snippet;
    
    /**
     * Arguments are latitude, longitude, title and snippet, in that order. LatLng clamps latitude
     * to -90..90 and wraps longitude, so 190 becomes -170.
     */
    public MarkerItem(double paramDouble1, double paramDouble2, String paramString1, String paramString2)
    {
      position = new LatLng(paramDouble1, paramDouble2);
      title = paramString1;
      snippet = paramString2;
    }
    
    /**
     * Returns the position. ClusterRenderer uses it, together with b() and c(), as the key to find
     * the matching request.
     */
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
  
  /**
   * Renders MarkerItem clusters with a color taken from the matching request.
   */
  public class ClusterRenderer extends com.google.maps.android.a.b.b_2<MarkerItem> {
    private final Context context;
    
    public ClusterRenderer(Context paramContext, com.google.android.gms.maps.c_2 paramMap, com.google.maps.android.a.c_2<MarkerItem> paramClusterManager) {
      super(paramContext, paramMap, paramClusterManager);
      context = paramContext;
    }
    
    // Colors the marker by the request it belongs to
    @Override
    protected void a(MarkerItem paramMarkerItem, MarkerOptions paramMarkerOptions)
    {
      // The request is looked up by the item's position, title and snippet. When none is found,
      // the marker keeps its default options and only a log line is written.
      AppGlobals.RequestEntry localRequestEntry = actMainMap.this.appState.findRequestByMarker(paramMarkerItem.a(), paramMarkerItem.b(), paramMarkerItem.c());
      if (localRequestEntry != null) {
        // The date check runs only when both bounds are present. A missing bound is logged, and
        // the hue is still applied.
        if ((localRequestEntry.taskDateMin != null) && (localRequestEntry.taskDateMax != null)) {
          actMainMap.this.appState.checkDateWindow(actMainMap.this.appState.convertDateToUtc(localRequestEntry.taskDateMin), actMainMap.this.appState.convertDateToUtc(localRequestEntry.taskDateMax), 3);
        }
        else {
          AppGlobals.logMessage(5, "onBeforeClusterItemRendered", " ****** Date = NULL min=" + localRequestEntry.taskDateMin + " max=" + localRequestEntry.taskDateMax);
        }
        // The hue comes from getMarkerHue with false, and the item's snippet is set on the marker.
        paramMarkerOptions.a(com.google.android.gms.maps.model.b_2.a(Float.valueOf(actMainMap.this.appState.getMarkerHue(localRequestEntry, false)).floatValue())).b(paramMarkerItem.snippet);
      }
      else
      {
        AppGlobals.logMessage(5, "onBeforeClusterItemRendered", " ****** RequObj = NULL ");
      }
    }
  }
}
