package com.LorreLia.CamerLender;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.json.JSONException;
import org.json.JSONObject;

// ------------------------------------------------------------------------------------------------------------
public class actMainMap extends android.support.v7.app.c_2
    implements
		LocationListener,
		com.google.android.gms.maps.c_2.a_2,
		com.google.android.gms.maps.c_2.b_2,
		com.google.android.gms.maps.c_2.c_3,
		com.google.android.gms.maps.c_2.d_2,
		com.google.android.gms.maps.c_2.e,
		com.google.android.gms.maps.e,
		com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>, com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem>
    {

	AppGlobals appState     = AppGlobals.getInstance();
	DeviceState deviceInfo  = DeviceState.getInstance();


	// ------------------------------------------------------
	// item shown on the map: position, title and snippet
	// ------------------------------------------------------
	public class MarkerItem implements com.google.maps.android.a.b_2 {
		private final LatLng position;
		private final String title;
		private final String snippet;

		/**
		 * The position is built once from the given coordinates and the fields are final, so an
		 * item never changes its place on the map.
		 */
		public MarkerItem(double latitude, double longitude, String title, String snippet) {
			this.position = new LatLng(latitude, longitude);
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


	// ------------------------------------------------------
	// verifies the user with the DB server, creating it there if not found
	// ------------------------------------------------------
	class UserAuthTask extends AsyncTask<Void, Integer, Boolean> {

 		private Integer x;
		private ProgressDialog pDialog;
		private boolean blnTestMapNewUser;

		protected Boolean checkOrCreateUser(Void... arg0) {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START");
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_type   = "+ appState.login.type);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_id     = "+ appState.login.id);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_user   = "+ appState.login.user);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_email  = "+ appState.login.email);
			// The token and secret are masked in the log; only their presence is shown.
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_token  = "+ (appState.login.token == null ? "null" : "***"));
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- START: Login_secret = "+ (appState.login.secret == null ? "null" : "***"));

			appState.beginUserCheck();
			// Reset so that a result from an earlier run cannot count as found.
			appState.login.foundInDb = false;
			String     res1;
			String     res2;
			blnTestMapNewUser = false;

			appState.markState(" MyAsync_CheckCreateDbUser::doInBackground(): ",170);

			try {

				// API get user
				AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- calling API: USER / GET");
            	  res1 = appState.callApi(
            			  "USER/get",
            			  "https://bkp2.api.example:9903/v03/user",
            			  "GET",
            			  "signa=SIGNA_PLACEHOLDER"
            			  +"&u_login_type="     +appState.login.type
            			  +"&u_login_id="       +appState.login.id
            			  +"&x_login_token="    +appState.login.token
            			  +"&x_login_secret="   +appState.login.secret
            			  );

				// A reply of two characters or fewer is treated as no user, so an empty JSON
				// object "{}" (length 2) falls through to the create branch below.
				if (res1 != null && res1.length() > 2) {
					AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- USER / GET: res1 = "+res1);
					JSONObject jObj = new JSONObject(res1);
					appState.dbUser.id = AppGlobals.getStringIfHas(jObj,"_id");
                	// A missing or non-numeric u_has_vTok makes parseInt throw; the generic catch
                	// below then ends the task with false.
                	appState.dbUser.hasVTok = Integer.parseInt(AppGlobals.getStringIfHas(jObj,"u_has_vTok"));
					appState.dbUser.shared = AppGlobals.getStringIfHas(jObj,"u_shared");
					appState.dbUser.state = AppGlobals.getStringIfHas(jObj,"u_state");
					appState.dbUser.payAddrPPal = AppGlobals.getStringIfHas(jObj,"u_pay_addr_PPal");
					appState.dbUser.payAddrBTC = AppGlobals.getStringIfHas(jObj,"u_pay_addr_BTC");
					appState.dbUser.payAddrLTC = AppGlobals.getStringIfHas(jObj,"u_pay_addr_LTC");
					appState.dbUser.payAddrETH = AppGlobals.getStringIfHas(jObj,"u_pay_addr_ETH");
					appState.dbUser.nick = AppGlobals.getStringIfHas(jObj,"u_nick");
					appState.dbUser.debtorRequId = AppGlobals.getStringIfHas(jObj,"u_debtor_requ_id");
					appState.dbUser.debtorWorkerId = AppGlobals.getStringIfHas(jObj,"u_debtor_worker_id");
					appState.dbUser.debtorPayAmount = AppGlobals.getStringIfHas(jObj,"u_debtor_pay_amount");
					appState.dbUser.debtorPayUnits = AppGlobals.getStringIfHas(jObj,"u_debtor_pay_units");
					appState.dbUser.debtorPayAddr = AppGlobals.getStringIfHas(jObj,"u_debtor_pay_addr");

					// A banned record leaves foundInDb false, which also keeps the create branch
					// below from running for that user.
					if( !appState.dbUser.state.equals("banned") ) {
						// mark user FOUND in DB
						appState.login.foundInDb = true;
					}

                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: uid = "+appState.dbUser.id);
                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: poi = "+appState.dbUser.hasVTok);
                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: sta = "+appState.dbUser.state);
                	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- user EXISTS: sha = "+appState.dbUser.shared);

				}

				// A new user is created only when the lookup found nobody and the current state is
				// not "banned". If the GET branch did not run, the state tested here is whatever
				// earlier code left in dbUser.
				if( appState.login.foundInDb == false && !appState.dbUser.state.equals("banned") ) {
					// api USER / POST -  to create new USER

					AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- calling API: USER / POST: creating NEW");
                	// Set before the POST is sent. If the POST returns null, foundInDb stays false
                	// and the task returns false, so a true result with this flag set always means
                	// a user was created here.
                	blnTestMapNewUser = true;
					String            currentLatitude;
					String            currentLongitude;
					String            sCurrentCity;

					// A null device location throws here; the generic catch turns that into a
					// false result.
					currentLatitude = String.valueOf( deviceInfo.location.getLatitude() );
					currentLongitude = String.valueOf( deviceInfo.location.getLongitude() );
					sCurrentCity = appState.getCityName(currentLatitude, currentLongitude, "unknown");

            		// Only the city and timezone are URL-encoded; every other value is
            		// concatenated as it stands. The encode calls are what can raise
            		// UnsupportedEncodingException.
            		res2 = appState.callApi(
            			  "USER/post",
            			  "https://bkp2.api.example:9903/v04/user",
            			  "POST",
                		  "signa=SIGNA_PLACEHOLDER"
                          +"&x_login_token="+appState.login.token
                          +"&x_login_secret="+appState.login.secret
            			  +"&u_login_type="+appState.login.type
            			  +"&u_login_id=" +appState.login.id
            			  +"&u_login_user="+appState.login.user
            			  +"&u_login_email="+appState.login.email
                		  +"&u_acc_goog="+deviceInfo.accGoog
                          +"&u_acc_fb="+deviceInfo.accFb
                          +"&u_acc_twi="+deviceInfo.accTwi
                          +"&u_mobile="+deviceInfo.mobile
            			  +"&u_device_id="+deviceInfo.deviceId
            			  +"&u_android_id="+deviceInfo.androidId
                		  +"&u_android_ver="+deviceInfo.androidVer
                          +"&u_sim_serial="+deviceInfo.simSerial
                          +"&u_sim_subscri="+deviceInfo.simSubscriber
                          +"&u_first_ip="+deviceInfo.ipAddress
                          +"&u_first_lon="+deviceInfo.location.getLongitude()
                          +"&u_first_lat="+deviceInfo.location.getLatitude()
                          +"&u_first_city="+URLEncoder.encode(sCurrentCity, "utf-8")
                          +"&u_first_tz="+URLEncoder.encode(deviceInfo.timezone, "utf-8")
            			  );

					if (res2 != null)	{
						AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- USER / POST: res2 = "+res2.toString());
						JSONObject jObj = new JSONObject(res2);
						appState.dbUser.id = AppGlobals.getStringIfHas(jObj,"_id");
                		appState.dbUser.hasVTok = Integer.parseInt(AppGlobals.getStringIfHas(jObj,"u_has_vTok"));
						appState.dbUser.shared = AppGlobals.getStringIfHas(jObj,"u_shared");
						appState.dbUser.state = AppGlobals.getStringIfHas(jObj,"u_state");

                		// Set whatever state the server returned; the final check below still
                		// returns false when that state is "banned".
                		appState.login.foundInDb = true;    // mark user found

                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: uid = "+appState.dbUser.id);
                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: poi = "+appState.dbUser.hasVTok);
                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: sta = "+appState.dbUser.state);
                    	AppGlobals.logMessage(1, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- created NEW: sha = "+appState.dbUser.shared);

					}
				}

				  // ----------------------------------------------------------------------------------
        		  // RESULT: returns :  TRUE if user actually Found in DB and not banned !
        		  // ----------------------------------------------------------------------------------
        		if( appState.login.foundInDb == true && ! appState.dbUser.state.equals("banned") ) {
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

			// Reached only after one of the catches above, since both branches of the final check
			// return.
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::doInBackground(): ", " --- END 3 / ERR / should not come here !");
			return false ;
		}

		protected void handleAuthResult(Boolean res) {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- START: res="+res);
        	AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- RESULT: user_isLogged   = "+appState.login.isLogged);
        	AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- RESULT: user_found_inDB = "+appState.login.foundInDb);
			// The dialog was created in onPreExecute, which AsyncTask runs before this on the UI
			// thread, so it is already set here.
			this.pDialog.dismiss(); 

			if( ! res ) {
				AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- onPostExecute(): DB USER AUTH FAILURE !");
				appState.markState(" MyAsync_CheckCreateDbUser::onPostExecute(): ", 185);
				postLogAction(appState.cycle.cycleId, appState.dbUser.id, deviceInfo.mobile, deviceInfo.androidId, appState.dbUser.hasVTok,
					"dbUserAuthErr", appState.currentPlace, -72, 0f, 0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
				Toast toast = Toast.makeText(getApplicationContext(), "Failed auth with DB server, please try again later...", Toast.LENGTH_LONG);
				toast.show();
			} else {
				AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- onPostExecute(): DB USER AUTH OK");
				appState.markState(" MyAsync_CheckCreateDbUser::onPostExecute(): ", 180);
				postLogAction(appState.cycle.cycleId, appState.dbUser.id, deviceInfo.mobile, deviceInfo.androidId, appState.dbUser.hasVTok,
					"dbUserAuthOk", appState.currentPlace, 0, 0f, 0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");

				appState.onDbUserReady();

				// res is true only when foundInDb is true, so isLogged is the part of this test
				// that can still fail.
				if  (appState.login.isLogged && appState.login.foundInDb ) {
					// only if user authenticated AND exists in DB
					checkRequestCount(appState.dbUser.id, "uploaded",1);
					checkRequestCount(appState.dbUser.id, "accepted",1);
					checkRequestCount(appState.dbUser.id, "accepted",2);

				}

				// START CONSUMPTION
				startConsumption(appState.consumption);


               	// The promo dialog replaces the success toast only for a user created in this run
               	// whose token count is above zero.
               	if( blnTestMapNewUser && appState.dbUser.hasVTok > 0 ) {
               		// newly created user that has a verification token
					showPromoDialog();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), "Logged in successfullly !", Toast.LENGTH_SHORT);
					toast.show();
				}
			}

			appState.markState(" MyAsync_CheckCreateDbUser::onPostExecute(): ", 250);

			// Nine post-execute units, set on both the success and failure paths; onPreExecute
			// sets nine pre-execute units.
			appState.cycle.delay = appState.cycle.postExecuteDelayUnit * 9;
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPostExecute(): ", " --- END");


		}




		protected void updateProgress(Integer... progress) {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(progress);
			// Each update adds 10 whatever value was published, so three updates show 30. x starts
			// at 0 in onPreExecute.
			x = x + 10;
			this.pDialog.setProgress(x);
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onProgressUpdate(): ", " --- END");
		}
		/**
		 * The work runs on the AsyncTask worker thread, while onPreExecute, onProgressUpdate and
		 * onPostExecute run on the UI thread. Toasts and the dialog are therefore only touched
		 * from the UI-thread callbacks.
		 */
		@Override protected Boolean doInBackground(Void... arg0) {
			return checkOrCreateUser(arg0);	}
		@Override protected void onPostExecute(Boolean result) {
			handleAuthResult(result); }
		@Override protected void onPreExecute() {
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPreExecute(): ", " --- START");
			// The delay is set before the dialog is shown and before any background work starts.
			appState.cycle.delay = appState.cycle.preExecuteDelayUnit * 9;
			super.onPreExecute();
			x = 0;
			this.pDialog = createProgressDialog( 0, 0,
					"Authenticating with DB server...");
			AppGlobals.logMessage(7, " MyAsync_CheckCreateDbUser::onPreExecute(): ", " --- END");
		}
		@Override	protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}
	}




// ------------------------------------------------------------------------------------------------------------
}
