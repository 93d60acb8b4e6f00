package com.LorreLia.CamerLender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs three background steps: loading the user's request list, which always chains into loading
 * the activity log, and locking latestRequest before media capture.
 */
public class actMainMap extends AppCompatActivity
										implements LocationListener,
										com.google.android.gms.maps.c_2.a_2,
										com.google.android.gms.maps.c_2.b_2,
										com.google.android.gms.maps.c_2.c_3,
										com.google.android.gms.maps.c_2.d_2,
										com.google.android.gms.maps.c_2.e,
										com.google.android.gms.maps.e,
		com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>,
		com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem>
{
	AppGlobals appState = AppGlobals.getInstance();	//Get access to global vars...
	DeviceState deviceInfo = DeviceState.getInstance();

	/**
	 * Immutable map item. Position, title and snippet are fixed at construction.
	 */
	public class MarkerItem implements com.google.maps.android.a.b_2
	{
		private final LatLng position;
		private final String title;
		private final String snippet;

		public MarkerItem(double lat, double lng, String title, String snippet)
		{
			this.position = new LatLng(lat, lng);
			this.title = title;
			this.snippet = snippet;
		}

		@Override
		public LatLng a()
		{
			return position;
		}

		@Override
		public String b()
		{
			return title;
		}

		@Override
		public String c()
		{
			return snippet;
		}

	}

	// ------------- Actions
	class MyActivitiesTask extends AsyncTask<Void, Integer, Integer>
	{
		private Integer progress;
		private ProgressDialog progressDialog;
		@Override
		protected Integer doInBackground(Void... params)
		{
			String funcName = "getDbUserRequ_2_dbgetDbUserAct";
			int res = -1;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- START");
			String res5 = null;
			try
			{
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- calling API: user/uid/RequList");
				res5 = appState.callApi("USER/id/Requ", "https://api.backend.example:9903/v01/user/" + appState.dbUser.id + "/RequList", "GET", "signa=YOUR_API_SIGNATURE");
				// A reply of two characters or fewer, such as "[]", counts as a failure and
				// returns -1. A longer reply that parses to an empty array still returns 200 but
				// leaves allRequests as it was.
				if (res5 != null && res5.length() > 2)
				{
					AppGlobals.logMessage(1, " MyAsync_" + funcName + "::doInBackground(): ", " --- user/uid/RequList: res = " + res5.toString());
					JSONArray jsonArray = new JSONArray(res5);
					AppGlobals.logMessage( 9, " MyAsync_" + funcName + "::doInBackground(): ", " --- Array length = " + jsonArray.length() );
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
			// Reached after any exception or a missing or too-short reply. The caller then sees
			// -1.
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END (should never come here)");
			return res;
		}

		@Override
		protected void onPostExecute(Integer res)
		{
			String funcName = "getDbUserRequ_2_getDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: res=" + res);
			progressDialog.dismiss();
			// Any result other than 200 logs code -702 and drops the request list. The
			// activity-log task uses -701 for its own failure.
			if (res.intValue() != 200)
			{
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- FAILED to getDbActLog !!!");
				logAction(appState.transitionState.currentState, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userNumber, "getActListFail", appState.emptyRequest, -702, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
				appState.allRequests = null;
			}
			// Next stage: download the activity log
			new ActivityLogTask().execute();
			// execute() runs ActivityLogTask's onPreExecute at once on this thread, so this
			// assignment comes after that task's startFactor*5 marker and replaces it.
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 4;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... progress)
		{
			String funcName = "getDbUserRequ_2_dbgetDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(progress);
			// Each update advances the bar by 10 and ignores the published values. progress starts
			// at 0 in onPreExecute.
			this.progress += 10;
			progressDialog.setProgress(this.progress);
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- END");
		}

		@Override
		protected void onPreExecute()
		{
			String funcName = "getDbUserRequ_2_dbgetDbUserAct";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- START");
			// Stage 4 of the progress marker. The activity log is stage 5 and the lock is stage 6.
			appState.transitionState.progressMarker = appState.transitionState.startFactor * 4;
			super.onPreExecute();
			progress = 0;
			// Create a progressBar
			progressDialog = createProgressDialog(0,0, "Downloading your Tasks data...");
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPreExecute(): ", " --- END");
		}

	}	//end-class MyActivitiesTask

	class ActivityLogTask extends AsyncTask<Void, Integer, Integer> {
		private Integer progress;
		private ProgressDialog progressDialog;
		@Override
		protected Integer doInBackground( Void... params )
		{
			String funcName = "getDbUserAct_actActLog";
			int res = -1;
			AppGlobals.logMessage( 7, " MyAsync_" + funcName + "::doInBackground(): ", " --- START" );
			String res5 = null;
			try
			{
				AppGlobals.logMessage( 7, " MyAsync_" + funcName + "::doInBackground(): ", " --- calling API: logAction/uid" );
				res5 = appState.callApi( "GET/logActions", "https://api.backend.example:9903/v01/logAction/" + appState.dbUser.id, "GET", "signa=YOUR_API_SIGNATURE" );
				// Same rule as the request list: two characters or fewer means failure. An empty
				// parsed array returns 200 with activityLogs unchanged.
				if( res5 != null && res5.length() > 2 )
				{
					AppGlobals.logMessage( 1, " MyAsync_" + funcName + "::doInBackground(): ", " --- logAction/uid: res = " + res5.toString() );
					JSONArray jsonArray = new JSONArray( res5 );
					AppGlobals.logMessage( 9, " MyAsync_" + funcName + "::doInBackground(): ", " --- Array length = " + jsonArray.length() );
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
			// Reached after any exception or a missing or too-short reply. The caller then sees
			// -1.
			AppGlobals.logMessage( 7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END" + " (should never come here)" );
			return res;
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
				logAction(appState.transitionState.currentState, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userNumber, "getActListFail", appState.emptyRequest, -701, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
				appState.activityLogs = null;
			}
			else if (appState.activityLogs != null)
			{
				// Show the activity log screen
				Intent intent = new Intent(appState.packageName + ".actActionsLog");
				// The mode extra and the request code are both 500, so the result comes back under
				// the same code.
				intent.putExtra("mode", 500);
				startActivityForResult(intent, 500);
			}
			else
			{
				Toast.makeText(actMainMap.this, "List of activities is empty...", Toast.LENGTH_LONG).show();
			}
			// Runs on every outcome, after the screen or toast has been started.
			deviceInfo.refresh();
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 5;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- END");
		}

		protected void onProgressUpdate(Integer... progress)
		{
			String funcName = "getDbUserAct_actActLog";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(progress);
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
			boolean res = false;
			String res5 = null;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- calling API: REQU / PUT / state LOCK ");
			// Moves to state 400 before the PUT, so the state shows a lock attempt while the call
			// is in progress.
			appState.changeState(" MyAsync_" + funcName + "::doInBackground(): ", 400);
			AppGlobals.logMessage(9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state: TASK_LON = " + appState.latestRequest.taskLon);
			String newState = appState.appConfig.defaultRequState;
			// The body asks the server to set state "locked" by this user. task_date_max is sent
			// as the literal "not_used", and the task's longitude goes with it.
			res5 = appState.callApi("REQU/put/State", "https://api.backend.example:9903/v04/requ/" +
					appState.latestRequest.id + "/s", "PUT",
					"signa=YOUR_API_SIGNATURE" +
							"&requ_state_by=" + appState.dbUser.id +
							"&requ_state=locked" +
							"&task_date_max=not_used" +
							"&task_lon=" + appState.latestRequest.taskLon);
			// -----------------------------------------
			if (res5 != null)
			{
				AppGlobals.logMessage(1, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: res5 = " + res5.toString());
				try
				{
					JSONObject json = new JSONObject(res5);
					// Only a reply whose "ok" field is 1 counts as a lock. A null reply,
					// unparsable JSON or a missing "ok" key (getInt throws) leaves newState at the
					// default, so the task reports failure.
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
			// defaultRequState were itself "locked", every attempt would be reported as a failure.
			if(newState.equals(appState.appConfig.defaultRequState)) {
				AppGlobals.logMessage(9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: dbRequ NOT Locked !!! " + appState.appConfig.defaultRequState);
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END1 / failed to Lock");
				return false;
			}

			res = true;
			AppGlobals.logMessage(9, " MyAsync_" + funcName + "::doInBackground(): ", " --- REQU / PUT / state LOCK: dbRequ Locked OK");
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::doInBackground(): ", " --- END2 / Locked OK");
			return res;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			String funcName = "dbRequLock_CaptureMedia";
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(progress);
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

			// Every failure lands here, including network and parse errors, and all show the
			// "taken by someone else" dialog. The local copy goes back to "pending" and the state
			// to 250.
			if(res == false) {
				// Lock operation failed
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: can NOT lock 1 !!");
				appState.latestRequest.state = "pending";
				appState.requestList = appState.overwriteRequestById(appState.latestRequest.id, appState.latestRequest);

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
				logAction(appState.transitionState.currentState, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userNumber, "lockErrNotAvail", appState.latestRequest, 0, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");

				appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 250);
				AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- START: can NOT lock 2 !!");
			} else {
				// Lock operation was a success, we can proceed with Capturing the Media...
				appState.latestRequest.state = "locked";
				// The local copy and requestList are updated before the server call, so the list
				// shows the lock even if putRequState2 does not succeed.
				appState.latestRequest.stateBy = appState.dbUser.id;	// current user locked it
				appState.requestList = appState.overwriteRequestById(appState.latestRequest.id, appState.latestRequest);
				putRequState2( appState.latestRequest, "locked");
				// Only these three exact, case-sensitive media types go on to capture. Anything
				// else is handed back as pending on the server.
				if(appState.latestRequest.mediaType.equals("Photo") || appState.latestRequest.mediaType.equals("PhotoSet") || appState.latestRequest.mediaType.equals("Video") ) {
					// Supported media type
					appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 410);
					logAction(appState.transitionState.currentState, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userNumber, "lockOkLocked", appState.latestRequest, 0, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");

					String msg1 = "Task reserved successfully!\nYou have " + appState.appConfig.lockMinutes + " MINUTES to capture and upload the media. Please make sure that you have ENOUGH SPACE on your phone";
					// Only pUSD/pEUR (PayPal) and BTC, LTC and ETH add an address line. Any other
					// network leaves the message without one.
					if(appState.latestRequest.paymentNetwork.equals("pUSD") || appState.latestRequest.paymentNetwork.equals("pEUR"))
						msg1 += " and that your PayPal ADDRESS to receive reward is: " + appState.dbUser.paypalAddress;
					if(appState.latestRequest.paymentNetwork.equals("BTC"))
						msg1 += " and that your " + appState.latestRequest.paymentNetwork + " ADDRESS to receive reward is: " + appState.dbUser.btcAddress;
					if(appState.latestRequest.paymentNetwork.equals("LTC"))
						msg1 += " and that your " + appState.latestRequest.paymentNetwork + " ADDRESS to receive reward is: " + appState.dbUser.ltcAddress;
					if(appState.latestRequest.paymentNetwork.equals("ETH"))
						msg1 += " and that your " + appState.latestRequest.paymentNetwork + " ADDRESS to receive reward is: " + appState.dbUser.ethAddress;

					final String msg = msg1;
					new AlertDialog.Builder(actMainMap.this)
							.setTitle("Task locked for you")
							.setMessage(msg)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- taskLock_ALERT: clicked OK");

									// Capture starts only when the user taps OK. Until then the
									// state stays at 410 and the progress marker is already at its
									// end value.
									if (appState.latestRequest.mediaType.equals("Photo") || appState.latestRequest.mediaType.equals("PhotoSet")) {
										AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- calling Camera/IMG");
										// Set the next State, depending on what type of recording the Request is for..
										if (appState.latestRequest.mediaType.equals("PhotoSet")) {
											appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 420);
											appState.transitionState.photoSetIndex = 1;
											appState.ready = false;	//special state, still NOT ready...
										} else {
											appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 411); // go to the Image Capture
											appState.transitionState.photoSetIndex = -1;
										}
										takeCustomPhoto();
									} else if (appState.latestRequest.mediaType.equals("Video")) {
										AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- calling Camera/VID");
										appState.changeState(" MyAsync_" + funcName + "::onPostExecute(): ", 412);	// go to the Video Capture
										captureVideo();
									}
								}
							})
							.show();
				} else {
					// Media type NOT supported yet...
					AppGlobals.logMessage(5, " MyAsync_" + funcName + "::onPostExecute(): ", " --- prod type unsupported: " + appState.latestRequest.mediaType);
					// The server copy goes back to pending, but latestRequest here keeps state
					// "locked" and stateBy from the branch above.
					putRequState2( appState.latestRequest, "pending");
					logAction(appState.transitionState.currentState, appState.dbUser.id, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userNumber, "lockErrMediaType", appState.latestRequest, 0, 0.0f, 0.0f, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
					Toast.makeText(getApplicationContext(), "Media type not supported yet: " + appState.latestRequest.mediaType, Toast.LENGTH_LONG).show();
				}
			} // end else of lock operation
			// Set on every branch, including failure, before any dialog button is pressed.
			appState.transitionState.progressMarker = appState.transitionState.endFactor * 6;
			AppGlobals.logMessage(7, " MyAsync_" + funcName + "::onPostExecute(): ", " --- END");
		}	// end-onPostExecute

	}	//end-class TaskLockTask

	// ------------- Actions - end
}
