package com.LorreLia.CamerLender;

import android.app.ProgressDialog;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class actMainMap extends android.support.v7.app.c_2
		implements LocationListener, com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2,
		com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d_2,
		com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
		com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>, com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {

	/**
	 * This is an immutable cluster item; a(), b() and c() return the position, title and snippet
	 * given to the constructor.
	 */
	public class MarkerItem implements com.google.maps.android.a.b_2 {
		private final LatLng position;
		private final String title;
		private final String snippet;

		public MarkerItem(double lat, double lng, String lab1, String lab2) {
			position = new LatLng(lat, lng);
			title = lab1;
			snippet = lab2;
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


	
	// f3 GLOBAL services and classes
	
	// getting the Application GLOBALS VALUES (singleton class)
	AppGlobals appState = AppGlobals.getInstance();
	// getting the Device's STATE VALUES (e.g., lat, lon, device_info, etc.)
	DeviceState deviceInfo = DeviceState.getInstance();

	// f4 ASYNC TASKS

		class FileUploadTask extends AsyncTask<Void, Integer, Integer> {
			
			private ProgressDialog progressDialog;

			@Override
			protected Integer doInBackground(Void... params) {
			
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- START");
				appState.changeState(" MyAsync_putRequ_FileUpload::doInBackground(): ", 2640);

				// disable HTTP keep-alive on very old Android versions
				if (Integer.parseInt(Build.VERSION.SDK) < 8) System.setProperty("http.keepAlive", "false");

				HttpsURLConnection conn = null;

				// upload photo : the MIME way
				
				try {

					// Uploads that are not a PhotoSet always use file reference 1 and number 1.
					// For a PhotoSet with request 42, user 7, slot C 3 and 5 photos, the URL ends
					// in /requ/42/p/7/f/3/t/5.
					String filRef = "1";
					String filNum = "1";

					// latestRequest must be non-null here and in onPreExecute. onPostExecute
					// clears it on failure, so a new request must be set before this task runs
					// again.
					if (appState.latestRequest.prodType.equals("PhotoSet")) {
						filRef = String.valueOf(appState.transitionState.stateSlotC);
						filNum = String.valueOf(appState.latestRequest.taskPhsetNumPh);
					}

					URL url = new URL("https://files.app.example:9903/v02/requ/" + appState.latestRequest.requestId
							+ "/p/" + appState.dbUser.userId + "/f/" + filRef + "/t/" + filNum);

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- URL = " + url.toString());

					conn = (HttpsURLConnection) url.openConnection();

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 2 openConnection ");

					// The connection uses the socket factory of the app's own SSL context.
					conn.setSSLSocketFactory(AppGlobals.sslContext.getSocketFactory());

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 3 conn.setSSL");

					conn.setRequestMethod("PUT");
					// The same configured timeout applies separately to connecting and to each
					// read, including the wait in getResponseCode.
					conn.setConnectTimeout(appState.appConfig.timeout); // milliseconds
					conn.setReadTimeout(appState.appConfig.timeout); // milliseconds
					conn.setUseCaches(false);
					conn.addRequestProperty("Accept-Charset", "UTF-8");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 4 set properties");

					String attachmentName = "uploaded_file";
					String twoHyphens = "--";
					// The boundary comes from the current time. It must not occur inside the file
					// bytes, or the server would split the part early.
					String boundary = "===" + Long.toString(System.currentTimeMillis()) + "===";

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 5 post / put / content=MultiPart");

					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					conn.setRequestProperty("Test", "Bonjour");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 5 post / put AAA ");

					conn.setDoInput(true);
					conn.setDoOutput(true);
					// Chunked streaming sends the body without a Content-Length and without
					// holding the whole file in memory. The chunk size matches the read buffer.
					conn.setChunkedStreamingMode(256*1024);

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 5 post / put BBB ");

					DataOutputStream request = new DataOutputStream(conn.getOutputStream());

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 6 PUT FILE ");

					// The opening delimiter is "--" plus the boundary. The closing one at the end
					// adds a trailing "--" to end the multipart body.
					request.writeBytes(twoHyphens + boundary + "\r\n");
					request.writeBytes("Content-Disposition: form-data; name='"+attachmentName+"';filename="+appState.mediaFileName +"" + "\r\n");
					// This blank line ends the part headers; the raw file bytes follow directly.
					request.writeBytes("\r\n");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 6 PUT FILE OPEN: "+appState.mediaFile.exists()+" "+appState.mediaFile.toString() );

					FileInputStream fileInputStream = new FileInputStream(appState.mediaFile);

					int bytesAvailable = fileInputStream.available();
					Long fileSize = appState.mediaFile.length();
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 7 PUT FILE: bytes=" + bytesAvailable);
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 7 PUT FILE: size =" + fileSize);

					int maxBufferSize = 256*1024;
					// Each buffer is capped at 256 KB. For example, a 614400-byte file is read as
					// 262144, 262144 and 90112 bytes.
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					int bytesPut = 0 ;
					int percentsPut = 0;

					// The loop ends when available() reports 0, since read() with length 0 returns
					// 0, or at end of file when read() returns -1. An empty file gives bufferSize
					// 0, so the body never runs and only the part headers and closing boundary are
					// sent.
					while (bytesRead > 0) {

						// progress is reported from the bytes counted before this buffer
						percentsPut = (int) (((float) bytesPut) / fileSize.intValue() * 100);

						publishProgress(percentsPut);
						
						AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- STREAM_LOOP: " + bytesRead + " S=" + bytesPut + " T=" + fileSize.intValue() + " P=" + percentsPut);

						// This writes bufferSize bytes rather than bytesRead, so each read is
						// taken to fill the buffer it asked for.
						request.write(buffer, 0, bufferSize);

						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						bytesPut = bytesPut + bytesRead;
					}

					request.writeBytes("\r\n");
					request.writeBytes("--" + boundary + "--\r\n");

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 8 PUT FILE sent");

					request.flush();
					request.close();

					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- 10 before getResponse");
					// This blocks until the server answers the fully written body.
					int responseCode = conn.getResponseCode();

					AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- HTTP_status_CODE = " + responseCode);					

					if (responseCode == 401) {
						AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- HTTP_unAUTH  !!!");
					}
					else if (responseCode != 200) {
						AppGlobals.logMessage(5, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- HTTP_NOT_ok  !!!");
					}
					AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- END_1: return " + responseCode);
					// Any status code is returned as is; 401 and other non-200 codes are only
					// logged, and onPostExecute treats everything except 200 as failure.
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
					// This runs on both the return path and the exception paths.
					if (conn != null) conn.disconnect();
				}

				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::doInBackground(): ", " --- END_2: return -1");
				// -1 marks any caught exception or error; it is never a valid HTTP status.
				return -1;
			}

			protected void onProgressUpdate(Integer... values) {
				AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::onProgressUpdate(): ", " --- START");
				AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::onProgressUpdate(): ", " --- values[0] = " + values[0]);
				super.onProgressUpdate(values);
				// This runs on the UI thread after onPreExecute has created the dialog.
				progressDialog.setProgress(values[0]);
				AppGlobals.logMessage(10, " MyAsync_putRequ_FileUpload::onProgressUpdate(): ", " --- END");
			}

			protected void onPostExecute(Integer res) {
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- START: res=" + res);

				progressDialog.dismiss();
					
				if (res == 200) {
					AppGlobals.logMessage(1, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- http PUT FileUpload completed OK");
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- calling putRequProd_Details");
					// On success the next step of the photo set upload is chained from here.
					uploadPhotoSetLoop();
				}
				else {
					AppGlobals.logMessage(1, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- http PUT FileUpload FAILED !!!");
					AppGlobals.logMessage(9, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- calling putRequState(pending)");
					appState.changeState(" MyAsync_putRequ_FileUpload::onPostExecute(): ", 2650);
					putRequState2(appState.latestRequest, "pending");
					// putRequState2 and postLogAction read latestRequest, so it is cleared only
					// after them.
					postLogAction(appState.transitionState.stateCurrent, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userCount, "lockErrUploadFails", appState.latestRequest, 0, 0, 0, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
					Toast.makeText(actMainMap.this.getApplicationContext(), "Media upload FAILED... Please try again later...", Toast.LENGTH_LONG).show();
					appState.latestRequest = null;
					appState.transitionState.stateSlotF = appState.transitionState.stateSlotH * 2;
					startConsumption(appState.pendingEvent);
				}
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPostExecute(): ", " --- END");
			}

			protected void onPreExecute() {
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPreExecute(): ", " --- START");
				
				// Upload sets slot F to twice slot G; a failed upload later sets it to twice slot
				// H.
				appState.transitionState.stateSlotF = appState.transitionState.stateSlotG * 2;

				super.onPreExecute();
				
				String msgPhset = "Uploading media file...";
				
				if (appState.latestRequest.prodType.equals("PhotoSet")) {
					msgPhset = "Uploading media file... " + appState.transitionState.stateSlotC + " / " + appState.latestRequest.taskPhsetNumPh ;
				}
				
				progressDialog = createProgressDialog(0, 1, msgPhset);
				
				AppGlobals.logMessage(7, " MyAsync_putRequ_FileUpload::onPreExecute(): ", " --- END");
			}
		}

	// f4 AsyncTask (inner class)

	class FileDownloadTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog dialog;

		protected void onProgressUpdate(Integer... values) {
			AppGlobals.logMessage(10, " MyAsync_getRequ_FileDownload::onProgressUpdate(): ", " --- START");
			super.onProgressUpdate(values);
			dialog.setProgress(values[0]);
			AppGlobals.logMessage(10, " MyAsync_getRequ_FileDownload::onProgressUpdate(): ", " --- END");
		}

		protected void onPostExecute(Integer res) {
	    	
			AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- START: res = " + res);

			// Both 200 and -200 count as success, and the signed value is passed on unchanged.
			if (Math.abs(res) == 200) {
				AppGlobals.logMessage(1, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- http GET FileDownload completed OK: calling myPhotoSet_DownLoop:");
				photoSetDownloadLoop(res);
			}
			else {
				AppGlobals.logMessage(1, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- FileDownload FAILED !!!");
				postLogAction(appState.transitionState.stateCurrent, appState.dbUser.userId, deviceInfo.carrierText, deviceInfo.androidId, appState.dbUser.userCount, "downloadFailed", appState.selectedRequest, 0, 0, 0, 0, deviceInfo.latitude, deviceInfo.longitude, "", "", "", "");
				Toast.makeText(actMainMap.this.getApplicationContext(), "Media download FAILED... Your mobile may run OUT OF MEMORY...", Toast.LENGTH_LONG).show();
				appState.changeState(" MyAsync_getRequ_FileDownload::onPostExecute(): ", 250);
			}
			// Unlike the upload task, the dialog is dismissed after the follow-up call on both
			// outcomes.
			dialog.dismiss();
			AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPostExecute(): ", " --- END");
		}
		
		protected void onPreExecute() {
	    	
			AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPreExecute(): ", " --- START");

			// Download sets slot F to slot G times 1, where upload uses times 2.
			appState.transitionState.stateSlotF = appState.transitionState.stateSlotG * 1;

			super.onPreExecute();
			
			String msgPhset = "Downloading media file...";
			if (appState.selectedRequest.prodType.equals("PhotoSet")) {
				msgPhset = "Downloading media file... " + appState.transitionState.stateSlotD + " / " + appState.selectedRequest.taskPhsetNumPh ;
			}
			
			dialog = createProgressDialog(0, 1, msgPhset);
			
    		AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::onPreExecute(): ", " --- END");
		}
	}
}
