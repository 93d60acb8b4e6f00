package com.LorreLia.CamerLender;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class actMainMap extends AppCompatActivity implements 
		LocationListener,
		com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2,
		com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2,
		com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
		com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
		com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {

	/**
	 * An immutable map item: a(), b() and c() return the position, title and snippet given to the
	 * constructor.
	 */
	public class MarkerItem implements com.google.maps.android.a.b_2 {
		private final LatLng position;
		private final String title;
		private final String snippet;
		public MarkerItem(double lat, double lon, String title, String snippet) {
			position = new LatLng(lat, lon);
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

	private com.google.maps.android.a.c_2<MarkerItem> clusterManager;
	AppGlobals        appState   = AppGlobals.e();
	DeviceState       deviceInfo = DeviceState.k();

	/**
	 * Fetches the task list for the area between the previous and last coordinates, then draws it
	 * as markers.
	 */
	class RequestListLoader extends AsyncTask<Void, Integer, Integer> {
		private ProgressDialog progressDialog;
		private Integer progress;

		@Override
		protected void onPreExecute() {
			appState.logMessage(7, " MyAsyncGetDbRequList::onPreExecute(): ", " --- START");
			// The task raises progressLimit to baseLimit * 7, and onPostExecute always sets it to
			// unitLimit * 7, on both success and failure.
			appState.transitionState.progressLimit = appState.transitionState.baseLimit * 7;
			super.onPreExecute();
			progress = 0;
			progressDialog = createProgressDialog(0,0,"Updating Task list...");
			appState.logMessage(7, " MyAsyncGetDbRequList::onPreExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... values) {
			appState.logMessage(7, " MyAsyncGetDbRequList::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			// Each update adds 10 whatever values were passed, so three updates show 30.
			progress = progress + 10;
			progressDialog.setProgress(progress);
			appState.logMessage(7, " MyAsyncGetDbRequList::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected Integer doInBackground(Void... params) {

			appState.logMessage(7, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- START");

			appState.changeState(" MyAsyncMyGetDbRequList::doInBackground(): ", 220);
			try {

				appState.logMessage(7, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- calling API: REQU / GET / LIST");
				// ------ CONSTRUCT request - START
				String url_addres = "REQU/get/map";
				String url_path = "https://backend.tasks.example:9903/v01/requList";
				String url_verb = "GET";
				// The pairings here are lo1/lo2 for prevLat/prevLon and la1/la2 for
				// lastLat/lastLon; keep them if fields are renamed. Booleans are sent as "true" or
				// "false".
				String url_data = "signa=API_SIGNATURE_PLACEHOLDER"
						+ "&lo1="  + appState.prevLat
						+ "&lo2="  + appState.prevLon
						+ "&la1="  + appState.lastLat
						+ "&la2="  + appState.lastLon
						+ "&showVP="   + AppGlobals.prefs.getBoolean("pref_checkBox_ShowVpV",  false)
						+ "&showPusd=" + AppGlobals.prefs.getBoolean("pref_checkBox_ShowPpUsdV",false)
						+ "&showPeur=" + AppGlobals.prefs.getBoolean("pref_checkBox_ShowPpEurV",false)
						+ "&showBTC="  + AppGlobals.prefs.getBoolean("pref_checkBox_ShowBtcV", false)
						+ "&showLTC="  + AppGlobals.prefs.getBoolean("pref_checkBox_ShowLtcV", false)
						+ "&showETH="  + AppGlobals.prefs.getBoolean("pref_checkBox_ShowEthV", false)
						;
				String res0 = appState.callApi (url_addres, url_path, url_verb, url_data);
				// ------ API_REQU_GET- END

				if (res0 != null && res0.length() > 0) {

					appState.logMessage(1, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- REQU / GET: List = " + res0.toString());
					JSONArray jArr = new JSONArray(res0);

					appState.logMessage(9, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- Array length = " + jArr.length());
					// The list is replaced only on a successful parse. Any exception, invalid JSON
					// included, leaves the old list in place and returns -1.
					appState.requestList = appState.parseRequestList (jArr);
					return 200;
				} else {
					appState.logMessage(5, " MyAsyncMyGetDbRequList::doInBackground(): ", " --- REQU / GET: ERROR !!!  List.length = " + res0.length());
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

			// doInBackground returns only 200 or -1.
			if (result == 200) {
				appState.logMessage(7, " MyAsyncGetDbRequList::onPostExecute(): ", " --- myGetDbRequList DONE / calling drawDbMarkers");
			} else {
				appState.logMessage(1, " MyAsyncGetDbRequList::onPostExecute(): ", " --- myGetDbRequList_AsyncTask FAILED !!!");

				myDbLogAction_Post_Th (
						appState.transitionState.actionCode, appState.dbUser.userId,
						deviceInfo.carrierText,
						deviceInfo.androidId,
						appState.dbUser.balance,
						"getTaskListFail",
						appState.pendingRequest,
						0,0,0, 0,
						deviceInfo.latitude,
						deviceInfo.longitude,"","","","");
				Toast.makeText(getApplicationContext(),
						"Can not get Tasks from DB server...\nTry again later", Toast.LENGTH_LONG).show();
			}

			// Runs on both outcomes, so after a failed fetch the map redraws the previous
			// requestList.
			drawRequestMarkers(appState.requestList);

			progressDialog.dismiss();
			deviceInfo.cleanMemory ();

			appState.transitionState.progressLimit = appState.transitionState.unitLimit * 7;

			appState.logMessage(7, " MyAsyncGetDbRequList::onPostExecute(): ", " --- END");
		}
	}

	/**
	 * Posts appState.lockedRequest, which must be set before execute(). On success it is added to
	 * requestList; on failure it is cleared.
	 */
	class NewRequestPoster extends AsyncTask<Void,Integer,Boolean> {

		private ProgressDialog progressDialog;
		private Integer progress;

		@Override
		protected void onPreExecute() {
			appState.logMessage(7, " MyAsync_postNewRequ::onPreExecute(): ", " --- START");
			// Same pairing as the list loader, with factor 8; onPostExecute sets it to unitLimit *
			// 8 on either outcome.
			appState.transitionState.progressLimit = appState.transitionState.baseLimit * 8;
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
				// Resolved here, on the background thread, and falls back to "unknown" when no
				// city is found.
				String task_city =  appState.reverseGeocodeCoords (appState.lockedRequest.taskLat, appState.lockedRequest.taskLon,"unknown");
				// ----- API_REQU_POST - START
				String apiRequ1 = "signa=API_SIGNATURE_PLACEHOLDER"
						+ "&u_id="      + appState.dbUser.userId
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
				String res4 = appState.callApi ("REQU/post", "https://backend.tasks.example:9903/v03/requ", "POST", apiRequ1);
				// ====== API_REQU_POST - END
				if (res4 != null) {
					appState.logMessage(1, " MyAsync_postNewRequ::doInBackground(): ", " --- REQU / POST: OK res4 = " + res4.toString());
					JSONObject jObj1 = new JSONObject(res4);
					// The server's id, bonus and state date are copied into lockedRequest before
					// it is appended, so the local list holds the server-assigned id.
					appState.lockedRequest.requestId = AppGlobals.getStringIfHas(jObj1, "_id");
					appState.lockedRequest.taskBonus = AppGlobals.getStringIfHas(jObj1, "task_bonus");
					appState.lockedRequest.requestStateDate = AppGlobals.getStringIfHas(jObj1, "requ_state_date");
					appState.logMessage(9, " MyAsync_postNewRequ::doInBackground(): ", " --- REQU / POST: append NEW Task to LocalList: before size = " + appState.requestList.size());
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
			// The dialog is closed before either branch runs.
			progressDialog.dismiss();

			if (!resOk) {
				appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- onPostExecute(): FAILED to postNewRequ !");
				myDbLogAction_Post_Th (
						appState.transitionState.actionCode,
						appState.dbUser.userId,
						deviceInfo.carrierText,
						deviceInfo.androidId, appState.dbUser.balance,
						"postNewRequErr",
						appState.lockedRequest,
						0,0,0, 0,
						deviceInfo.latitude,
						deviceInfo.longitude,"","","",""
				);
				Toast.makeText(getApplicationContext(),
						"FAILED to upload new Task, please try again...", Toast.LENGTH_LONG).show();
				// Cleared only after the failure log above, because that call still reads
				// lockedRequest.
				appState.lockedRequest = null;

			} else {
				appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- onPostExecute(): new Requ posted OK");
				// Only vTok offers debit the local balance, and taskOffer must then parse as a
				// whole number. For example, a balance of 500 and an offer of "120" give 380,
				// which is sent with putUserUpdate and then stored locally.
				if (appState.lockedRequest.taskOfferUnits.equals("vTok")) {
					int newBal1 = appState.dbUser.balance - Integer.parseInt(appState.lockedRequest.taskOffer);
					appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- NEW_REQU: vTok -> reCalc manually local dbUserBalance: "
							+ appState.dbUser.balance + " - " + appState.lockedRequest.taskOffer + " = " + newBal1 );
					putUserUpdate(appState.dbUser.userId, appState.dbUser.userAndroidId, false, newBal1, 250,
							deviceInfo.location.getLongitude(),
							deviceInfo.location.getLatitude(), false, "", "", "", "", ""
					);
					// This must stay ahead of the postNewRequOk log below, so that the logged
					// balance is the one after the debit.
					appState.dbUser.balance = newBal1;
				} else {
					appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- NEW_REQU: not vTok -> dbUserBalance unchanged ");
				}

				appState.logMessage(9, " MyAsync_postNewRequ::onPostExecute(): ", " --- onPostExecute(): Create -> calling myDbLogAction_Post_Th(new_requ) ");
				myDbLogAction_Post_Th (
						appState.transitionState.actionCode, appState.dbUser.userId,
						deviceInfo.carrierText,
						deviceInfo.androidId, appState.dbUser.balance,
						"postNewRequOk",
						appState.lockedRequest,
						0,
						Float.parseFloat(appState.lockedRequest.taskOffer),
						0, 0,
						deviceInfo.latitude,
						deviceInfo.longitude,"","","",""
				);

				Toast.makeText(getApplicationContext(),
						"New Task created successfully !", Toast.LENGTH_LONG).show();

				drawRequestMarkers(appState.requestList) ;

				// Sharing is on unless the preference is off. On this path lockedRequest stays
				// set, and the chooser result comes back with request code 1010.
				if (AppGlobals.prefs.getBoolean("pref_checkBox_ShareNewTaskV", true))
				{
					String addr_2 = appState.reverseGeocodeCoords (appState.lockedRequest.taskLat, appState.lockedRequest.taskLon,"");
					// Coordinates are cut to their first 8 characters, so taskLat and taskLon must
					// be at least that long; "48.85661234" becomes "48.85661".
					String share1Str = "Hey, I've requested a new " + appState.lockedRequest.prodType +
							" via #" + appState.appName +
							" at lat=" + appState.lockedRequest.taskLat.substring(0,8) + " lon=" + appState.lockedRequest.taskLon.substring(0,8) + " " + addr_2 +
							". " + appState.appConfig.shareUrl +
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
			appState.transitionState.progressLimit = appState.transitionState.unitLimit * 8;
			appState.logMessage(7, " MyAsync_postNewRequ::onPostExecute(): ", " --- END");
		}
	}
	
}
