package com.LorreLia.CamerLender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Main map activity.
 */
public class actMainMap extends android.support.v7.app.c_2 implements LocationListener,
        com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2, com.google.android.gms.maps.c_2.c_3,
        com.google.android.gms.maps.c_2.d_2, com.google.android.gms.maps.c_2.e, com.google.android.gms.maps.e,
        com.google.maps.android.a.c_2.b_2<com.LorreLia.CamerLender.MarkerItem>, com.google.maps.android.a.c_2.d_2<com.LorreLia.CamerLender.MarkerItem> {


    AppGlobals appState = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    /**
     * A map marker with its position, title and snippet.
     */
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
        public String b() {
            return title;
        }

        @Override
        public String c() {
            return snippet;
        }
    }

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

            appState.changeState(" MyAsync_getRequ_FileDownload::doInBackground(): ", 510);

            String par_mediaType  = param[0];
            String par_Acc_or_Pub = param[1];
            AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- START: par_mediaType  = " + par_mediaType);
            AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- START: par_Acc_or_Pub = " + par_Acc_or_Pub);

            // INIT/SET environ.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
                System.setProperty("http.keepAlive", "false");
            }

            try {
                // a PhotoSet takes the file name of its current slot
                String fileName = appState.selectedRequest.mediaName;
                if (appState.selectedRequest.requestType.equals("PhotoSet")) {
                    switch (appState.transitionState.stateSlotD) {
                        case 1 : fileName = appState.selectedRequest.photoSlot1; break;
                        case 2 : fileName = appState.selectedRequest.photoSlot2; break;
                        case 3 : fileName = appState.selectedRequest.photoSlot3; break;
                        case 4 : fileName = appState.selectedRequest.photoSlot4; break;
                        case 5 : fileName = appState.selectedRequest.photoSlot5; break;
                        case 6 : fileName = appState.selectedRequest.photoSlot6; break;
                        case 7 : fileName = appState.selectedRequest.photoSlot7; break;
                        case 8 : fileName = appState.selectedRequest.photoSlot8; break;
                        case 9 : fileName = appState.selectedRequest.photoSlot9; break;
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
                conn.setHostnameVerifier(new AppGlobals.AllowAllHostnameVerifier());
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 2x setHostnameVerifier ");
                conn.setSSLSocketFactory(appState.sslContext.getSocketFactory());
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 3 conn.setSSL");

                conn.setRequestMethod("GET");

                // HTTP_header.. timeouts from the app config
                conn.setConnectTimeout(appState.appConfig.timeoutMillis);
                conn.setReadTimeout(appState.appConfig.timeoutMillis);
                conn.setUseCaches (false);
                conn.addRequestProperty("Accept-Charset", "UTF-8");

                // HTTP GET request *** the response to the GET request ***
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 10 before getResponse");
                httpStatusCode = conn.getResponseCode();
                AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- HTTP_status_CODE = " + httpStatusCode);

                if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    String errMsg = " --- HTTP_unAUTH";
                    AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
                } else {
                    if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                        String errMsg = " --- HTTP_not_OK";
                        AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
                    }
                }


                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 20 inputStream");
                InputStream inputStream = conn.getInputStream();


                // OPEN FILE
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 21 newFile");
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
                    appState.photoBitmap = BitmapFactory.decodeStream(inputStream);
                    appState.photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 25b IMAGE saved to file");

                    // Put this Bitmap into the PhotoSet too.
                    if (par_mediaType.equals("PhotoSet")) {
                        AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 35a type=PotoSet ");
                        appState.photoBitmaps[appState.transitionState.stateSlotD-1] = appState.photoBitmap;
                        appState.photoFiles[appState.transitionState.stateSlotD-1] = appState.outputFile;
                    }

                }
                else if (par_mediaType.equals("Video")) {
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 26a type=VIDEO ");

                    int progress = 0;
                    int bytesRead = 0;
                    byte[] buffer = new byte[1024];
                    // estimated total size; grows once past half so the percentage stays below 100
                    int maxBufferSize = 50111000;

                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        fileOutStream.write(buffer, 0, bytesRead);
                        progress += bytesRead;
                        float humanProgress = (float) progress;
                        float buffSize = (float) maxBufferSize;
                        int percentFilled = (int) ((humanProgress*100.0) / buffSize);
                        if (percentFilled > 50) {
                            maxBufferSize += bytesRead;
                        }
                        publishProgress(percentFilled);
                    }
                    AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 26b VIDEO saved to file");
                }
                else {
                    String errMsg = " --- 26c error:  UNKNOWN media type: " + par_mediaType;
                    AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
                }


                // CLOSE & CLEANUP
                fileOutStream.flush();
                fileOutStream.close();
                AppGlobals.logMessage(9, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- 27 file Stream closed");

                // ** RETURN ** ======================================
                AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- END1: return httpStatus: " + httpStatusCode);
                if (par_Acc_or_Pub.equals("Accept/Reject Media")) {
                    return httpStatusCode;
                } else {
                    int result = -1 * httpStatusCode;
                    return result;
                }
            } catch (MalformedURLException urlEx) {
                String errMsg = " --- EXCEPTION: malformed_URL: " + urlEx.getMessage();
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
            } catch (SocketTimeoutException timeEx) {
                String errMsg = " --- EXCEPTION: timeout: " + timeEx.getMessage();
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
            } catch (IOException ioEx) {
                String errMsg = " --- EXCEPTION: io / cannot read stream: " + ioEx.getMessage();
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
            } catch (OutOfMemoryError errJavaVM) {
                String errMsg = " --- EXCEPTION: OutOfMem !!! " + errJavaVM.getMessage();
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
            } catch (RuntimeException errSys) {
                String errMsg = " --- EXCEPTION: RunTimeExc !!! " + errSys.getMessage();
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
            } catch (Exception ex) {
                String errMsg = " --- EXCEPTION: ***###*** " + ex.getMessage();
                AppGlobals.logMessage(5, " MyAsync_getRequ_FileDownload::doInBackground(): ", errMsg);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

            }
            // ** RETURN ** ======================================
            AppGlobals.logMessage(7, " MyAsync_getRequ_FileDownload::doInBackground(): ", " --- END2_exception");
            return 0;
        }
    }
}
