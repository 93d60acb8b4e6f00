/*
 * Keeps the app's shared runtime state in one eagerly built AppGlobals object reached through
 * getInstance, next to static Android services, and offers helpers that read and shape that state.
 * initGlobals must run first: it stores the Context and system services, restores the signed-in
 * user from SharedPreferences and builds the TLS context that callApi uses for every HTTPS call.
 * Server replies leave callApi as text; JSON arrays built from them become RequestEntry and
 * ActivityLogEntry lists through parseRequestList and parseActivityLogList, which read every field
 * with getStringIfHas, and requests then feed the marker hue and text builders, which key on
 * dbUser.id. Other helpers check crypto address formats, measure great-circle distance, name and
 * save captured media, and convert dates with DeviceState formats.
 */
package com.LorreLia.CamerLender;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.LorreLia.CamerLender.billing.BillingHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance field is reached through the one object held in instance, since the constructor
 * is private; the static fields hold the Context, system services and the map, all null until
 * initGlobals or setGoogleMap assigns them.
 */
public class AppGlobals {



    // =============================================================================
    // GLOBALS
    // =============================================================================

    private static AppGlobals instance         = new AppGlobals();
    /**
     * Set only by initGlobals and read back through getContext, so getOutputMediaUri and
     * setupSslCert need initGlobals to have run first.
     */
    static Context    appContext       = null;
    static actMainMap mainActivity     = null;
    /**
     * Used by getOutputMediaUri to find the activities that answer a capture intent and by
     * initGlobals to read the version name; null before initGlobals.
     */
    static PackageManager packageManager = null;

    /**
     * Taken from the DeviceState singleton when this object is built; its mediaDir, calendar,
     * dateFormat and utcDateFormat feed createMediaFileName, checkDateWindow and the two date
     * converters.
     */
    DeviceState                         deviceInfo = DeviceState.getInstance();
    GoogleApiClient     googleApiClient = null;

    // -------------------------------------------------------------------------
    // GLOBALS VARS
    // -------------------------------------------------------------------------

    String appVersion = "0.01.alpha";
    /**
     * Defaults until initGlobals replaces APP_NAME, packageName and appVersion with values read
     * from the installed package; getOutputMediaUri builds its provider authority from
     * packageName, so a call made before initGlobals uses this default.
     */
    String APP_NAME    = "CamerLender";
    String packageName = "com.LorreLia.CamerLender";

    static String mediaFolderName          = "CamerLender_media";

    File                currentFile     = null;
    /**
     * Static, so the map passed to setGoogleMap is shared; fillCurrentMapCoords needs it to be
     * non-null.
     */
    static GoogleMap     googleMap        = null;
    /**
     * Written by fillCurrentMapCoords: currentLatLng is the camera target, and the corner pair and
     * mapBounds span the visible region.
     */
    LatLng              currentLatLng   = null;
    LatLng              southWestLatLng = null;
    LatLng              northEastLatLng = null;
    LatLngBounds        mapBounds       = null;

    /**
     * Edges of the visible map: T and B are the north and south latitudes, R and L the east and
     * west longitudes, all copied from the mapBounds corners by fillCurrentMapCoords.
     */
    double mapLatB=0, mapLatT=0, mapLonL=0, mapLonR=0;
    double mapLatT3=0, mapLonR3=0, mapLatB3=0, mapLonL3 =0;

    Marker   markerMine=null;
    Marker   markerTarget =null;
    Marker   locationMarker=null;
    int selectedIndex = 0;

    /**
     * Groups a billing helper with per-product lists, all null at construction.
     */
    class PendingLists {
        BillingHelper billingHelper;
        ArrayList<String> skuList      = null;
        ArrayList<String> priceList   = null;
        ArrayList<String> titleList = null;
        ArrayList<String> descriptionList     = null;
        ArrayList<Integer> amountList  = null;
    }

    PendingLists pendingLists = new PendingLists();

    /**
     * changeState moves stateCurrent by its forward-only rule, but the field itself is
     * package-visible and can also be written directly; the other counters here are plain fields
     * with no guard.
     */
    class TransitionState {
        int stateCurrent  =  0;
        int guidePage = -1;
        int uploadCounter    = -1;
        int downloadCounter    = -1;
        int photoNumber    = -1;
        int progressMarker    =  0;
        int startFactor    = -1;
        int endFactor    =  1;
        int viewedPhotoNumber = 1;
    }

    TransitionState transitionState = new TransitionState();

    // -------------------------------------------------------------------------
    // APP CONFIG
    // -------------------------------------------------------------------------

    class AppConfig {
        /**
         * 05 is an octal literal because of the leading zero; it still equals 5, but a value
         * written as 08 would not compile.
         */
        int videoMinSeconds = 05;
        int videoMaxSeconds = 60;
        int logActionLevel = 2;
        String newAppVersion = "0.01.alpha";
        String cannotLockState = "CAN_NOT_LOCK";
        String logPath = "";
        /**
         * Applied by callApi as both the connect timeout and the read timeout, in milliseconds: 30
         * * 1000 is 30000.
         */
        int timeoutMs = 30 * 1000; // 30sec

        float  minZoomNewTask = 16;
        float  minDbZoom = 6;
        float  mapInitZoom = 6;
        double mapInitLat =  41.4079444;
        double mapInitLon = -102.2133391;

        String videoDefaultSeconds = "10";
        String playStoreUrl = "http://play.google.com/store/apps/details?id=com.LorreLia.CamerLender";
        String playSearchUrl = "https://play.google.com/store/search?q=CamerLender";
        String urlMarketApp = "market://details?id=com.LorreLia.CamerLender";
        String websiteUrl = "http://photoservice.example";
        String paypalUrl = "https://www.payPal.com/us/signin";
        String coinbaseUrl = "https://www.coinBase.com/signin";
        boolean checkAppState = false;
        boolean useMobile = false;
        boolean useAccount = false;
        boolean gpsEnabled = false;
        boolean usePaypal = false;
        boolean offlineMode = false;
        boolean testMode = false;
        String twitterConsumerKey = "RESTART APP";
        String twitterConsumerSecret = "RESTART APP";
        String facebookAppId = "RESTART APP";

        int requLockExpMin = 15;
        int minRewardVTok = 1;

        float minRewardUsd = 0.5f;
        float minRewardEur = 0.5f;
        float minRewardBtc = 0.0001f;
        float minRewardLtc = 0.005f;
        float minRewardEth = 0.002f;

        int minPhotoRewardVTok = 50;
        float minPhotoRewardUsd = 6.0f;
        float minPhotoRewardEur = 5.0f;
        float minPhotoRewardBtc = 0.0004f;
        float minPhotoRewardLtc = 0.05f;
        float minPhotoRewardEth = 0.02f;

        String promoAwardKey = "newUserPromoAward";
        boolean promoIsActive = false;
    }

    AppConfig appConfig = new AppConfig();

    // =============================================================================
    // AppUserState
    // =============================================================================

    class AppUserState {
        boolean isFoundInDb    = false;
        boolean loggedIn       = false;
        boolean isLoggedStarted= false;
        boolean isLoggedGoogle  = false;
        boolean isLoggedFbook   = false;
        boolean isLoggedTwitter = false;
        String  loggedType     = "";
        String  loggedUserId   = "";
        String  userName = "";
        String  loggedEmail    = "";
        String  loggedToken    = "";
        String  loggedSecret   = "";
        String googleUserId = "";
        String googleName = "";
        String googleEmail = "";
        String googleAuthCode = "";
        String googleToken = "";
        String facebookUserId = "";
        String facebookToken = "";
        String facebookFirstName = "";
        String facebookLastName = "";
        String facebookBirthday = "";
        String facebookEmail = "";
        String extraX  = "";
        GoogleSignInAccount googleAccount = null;
        String twitterUserName = "";
        String twitterEmail = "";
        long   twitterUserId = 0;
        TwitterSession twitterSession = null;
        TwitterAuthToken twitterAuthToken   = null;
        String twitterToken = "";
        String twitterSecret = "";
    }

    AppUserState appUserState = new AppUserState();

    // =============================================================================
    // DbUser
    // =============================================================================

    class DbUser {

        /**
         * Local copy of the server-side account. id keeps the text NO_DB_USER_AUTH until a real id
         * is set, and getMarkerHue and buildMarkerText compare request owners and workers against
         * it.
         */
        String id       = "NO_DB_USER_AUTH";
        /**
         * Starts at -1 and clearDbUser resets it to -1, but restoreDbUserFromPrefs falls back to 0
         * when no balance is stored, so a missing saved value reads as 0, not -1.
         */
        int    balance  = -1;
        String shared = "0";
        String state    = "active";

        int requestUploadCount = 0;

        String payAddrPPal  = "";
        String addrBtc     = "";
        String addrLtc     = "";
        String addrEth     = "";

        String nick  = "";

        /**
         * The debtor fields are neither written to prefs nor reset by clearDbUser, so they keep
         * whatever was last assigned until the process ends.
         */
        String debtorRequId  = "";
        String debtorWorkerId  = "";
        String debtorPayAmount  = "";
        String debtorPayUnits  = "";
        String debtorPayAddr  = "";
    }

    DbUser dbUser = new DbUser();

    // =============================================================================
    // ACTIVITY LOG
    // =============================================================================

    static class ActivityLogEntry {
        /**
         * One server activity-log record kept as the strings getStringIfHas returned; nothing is
         * parsed into numbers or dates here.
         */
        String id   = null;
        String logDate  = null;
        String userShared = null;
        String balance  = null;
        String appAction= null;
        String requestId     = null;
        String requestState  = null;
        String requestStateBy = null;
        String taskLat  = null;
        String taskLon  = null;
        String taskCity = null;
        String taskOffer    = null;
        String taskOfferUnits = null;

        String amountBought = null;
        String amountSpent  = null;
        String amountRefund = null;
        String amountEarned = null;
        String bonusEarned  = null;

        /**
         * Leaves every field null.
         */
        ActivityLogEntry() {

        }

        /**
         * Fills each field from its snake_case key. Because getStringIfHas gives "" for a missing
         * key, a build that finishes leaves no field null.
         */
        ActivityLogEntry(JSONObject jsonObj) {

            // These defaults survive only when the try block fails before the task fields are
            // read, for example when jsonObj is null and the first getStringIfHas call throws; a
            // present or a missing key overwrites them, the latter with "".
            taskLat  = "0.000";
            taskLon  = "0.000";
            taskCity = "unknown";

            try {

                id                 = getStringIfHas(jsonObj,"_id");
                logDate            = getStringIfHas(jsonObj,"log_date");
                balance            = getStringIfHas(jsonObj, "u_balance");
                appAction    = getStringIfHas(jsonObj,"app_action");

                amountBought    = getStringIfHas(jsonObj,"amount_bought");
                amountSpent    = getStringIfHas(jsonObj,"amount_spent");
                amountRefund   = getStringIfHas(jsonObj,"amount_refund");
                amountEarned   = getStringIfHas(jsonObj,"amount_earned");
                bonusEarned    = getStringIfHas(jsonObj,"bonus_earned");

                requestId  = getStringIfHas(jsonObj,"requ_id");
                requestState      = getStringIfHas(jsonObj,"requ_state");
                requestStateBy  = getStringIfHas(jsonObj,"requ_state_by");

                taskLat       = getStringIfHas(jsonObj,"task_lat");
                taskLon       = getStringIfHas(jsonObj,"task_lon");
                taskCity       = getStringIfHas(jsonObj,"task_city");
                taskOffer      = getStringIfHas(jsonObj,"task_offer");
                taskOfferUnits  = getStringIfHas(jsonObj,"task_offer_units");

            } catch (Exception jx) {
                // A null jsonObj ends up here as a NullPointerException; the entry is still
                // returned with id and every other non-task field null, which parseActivityLogList
                // then filters out through its appAction check.
                logMessage(5, " myActLog::constructor(): ", " --- EXCEPTION_JSON: " + jx.getMessage());
                jx.printStackTrace();
            }

        }

    }


    // =============================================================================
    // REQUEST
    // =============================================================================

    static class RequestEntry {
        /**
         * A task request and its delivered product, all as strings; the nine prodPhsetFile fields
         * match in count the nine slots of photoBitmaps, photoFiles, photoFileNames and
         * photoSetFiles.
         */
        String requestId             = null;
        String userId             = null;
        String userAndroidId      = null;

        String requestState           = null;
        String requestStateBy         = null;
        String requestStateDate       = null;
        String requestCategory          = null;

        String taskOffer              = null;
        String taskOfferUnits         = null;
        String taskBonus              = null;

        String taskDateMin            = null;
        String taskDateMax            = null;

        String taskLon                = null;
        String taskLat                = null;
        String taskComment            = null;
        String taskSvet               = null;
        String taskDirection          = null;
        String taskProximity          = null;
        String taskOrientation        = null;

        String prodDirection          = null;
        String prodProximity          = null;
        String prodOrientation        = null;
        String prodPublic             = null;
        String prodType               = null;
        String prodDate               = null;
        String prodWorkerId           = null;
        String prodWorkerPayAddr      = null;
        String prodFile               = null;

        String taskPhsetNumPh    = null;
        String prodPhsetFile1    = null;
        String prodPhsetFile2    = null;
        String prodPhsetFile3    = null;

        String prodPhsetFile4    = null;
        String prodPhsetFile5    = null;
        String prodPhsetFile6    = null;
        String prodPhsetFile7    = null;
        String prodPhsetFile8    = null;
        String prodPhsetFile9    = null;


        /**
         * Leaves every field null.
         */
        RequestEntry() {

        }

        /**
         * Reads every field from the server's snake_case keys; a missing key gives "", so after a
         * normal run prodType is non-null and parseRequestList's null check drops only entries
         * whose build threw.
         */
        RequestEntry(JSONObject jsonObj) {
            logMessage(10, " myRequObj::constructor(): ", " --- START ");

            try {
                requestId     = getStringIfHas(jsonObj,"_id");
                userId     = getStringIfHas(jsonObj,"u_id");
                userAndroidId = getStringIfHas(jsonObj,"u_andro_id");

                requestState   = getStringIfHas(jsonObj,"requ_state");
                requestStateBy = getStringIfHas(jsonObj,"requ_state_by");
                requestStateDate = getStringIfHas(jsonObj,"requ_state_date");
                requestCategory  = getStringIfHas(jsonObj,"requ_categ");

                taskOffer     = getStringIfHas(jsonObj,"task_offer");
                taskOfferUnits= getStringIfHas(jsonObj,"task_offer_units");
                taskBonus     = getStringIfHas(jsonObj,"task_bonus");

                taskDateMin     = getStringIfHas(jsonObj,"task_date_min");
                taskDateMax     = getStringIfHas(jsonObj,"task_date_max");

                taskLon         = getStringIfHas(jsonObj,"task_lon");
                taskLat       = getStringIfHas(jsonObj,"task_lat");
                taskComment   = getStringIfHas(jsonObj,"task_comm");
                taskSvet      = getStringIfHas(jsonObj,"task_svet");
                taskDirection = getStringIfHas(jsonObj,"task_dire");
                taskProximity = getStringIfHas(jsonObj,"task_proxim");
                taskOrientation = getStringIfHas(jsonObj,"task_orient");

                prodDirection   = getStringIfHas(jsonObj,"prod_dire");
                prodProximity   = getStringIfHas(jsonObj,"prod_proxim");
                prodOrientation = getStringIfHas(jsonObj,"prod_orient");
                prodPublic      = getStringIfHas(jsonObj,"prod_public");
                prodType        = getStringIfHas(jsonObj,"prod_type");
                prodDate        = getStringIfHas(jsonObj,"prod_date");
                prodFile        = getStringIfHas(jsonObj,"prod_file");
                prodWorkerId    = getStringIfHas(jsonObj,"prod_worker_id");
                prodWorkerPayAddr = getStringIfHas(jsonObj,"prod_worker_pay_addr");

                taskPhsetNumPh  = getStringIfHas(jsonObj,"task_phset_num_ph");
                prodPhsetFile1     = getStringIfHas(jsonObj,"prod_phset_file_1");
                prodPhsetFile2     = getStringIfHas(jsonObj,"prod_phset_file_2");
                prodPhsetFile3     = getStringIfHas(jsonObj,"prod_phset_file_3");

                prodPhsetFile4     = getStringIfHas(jsonObj,"prod_phset_file_4");
                prodPhsetFile5     = getStringIfHas(jsonObj,"prod_phset_file_5");
                prodPhsetFile6     = getStringIfHas(jsonObj,"prod_phset_file_6");
                prodPhsetFile7     = getStringIfHas(jsonObj,"prod_phset_file_7");
                prodPhsetFile8     = getStringIfHas(jsonObj,"prod_phset_file_8");
                prodPhsetFile9     = getStringIfHas(jsonObj,"prod_phset_file_9");


            } catch (Exception jx) {
                // Only a failure such as a null jsonObj reaches here; fields set before it keep
                // their values and the rest stay null.
                logMessage(5, " myRequObj::constructor(): ", " --- EXCEPTION_JSON: " + jx.getMessage());
                jx.printStackTrace();
            }

            logMessage(10, " myRequObj::constructor(): ", " --- END ");
        }

        /**
         * With true, fills the fields a new pending request needs with placeholder values; with
         * false every field stays null, as with the no-argument constructor.
         */
        RequestEntry(boolean isPendingRequest) {

            logMessage(10, " myRequObj::constructor(): ", " --- START ");

            if (isPendingRequest) {
                requestId   = "";
                taskLat     = "0";
                taskLon     = "0";
                taskOffer   = "0";
                // The "?" units make formatAmount return "?" for this placeholder, whatever
                // taskOffer and taskBonus hold.
                taskOfferUnits = "?";
                prodFile    = "";
                prodWorkerId= "";
                prodWorkerPayAddr = "";
            }

            logMessage(10, " myRequObj::constructor(): ", " --- END ");
        }


    }

    // -------------------------------------------------------------------------

    List<ActivityLogEntry> activityLogs = null;

    /**
     * Each list stays null until assigned. The remove and overwrite helpers build new lists from
     * requestList without storing them, so the caller must assign the result back for the change
     * to take effect.
     */
    List<RequestEntry> allRequests = null;
    /**
     * The list that findRequestByMarker, myRequObjList_Remove_RequId and overwriteRequestById
     * read; while it is null the first returns null and the other two hand back null.
     */
    List<RequestEntry> requestList = null;

    RequestEntry       currentRequest = null;
    int                requestDistance   = 0;
    RequestEntry       pendingRequest = null;
    RequestEntry       lockedRequest = null;
    RequestEntry       latestRequest = null;
    RequestEntry       acceptedRequest = null;
    RequestEntry       selectedRequest = null; // selected on marker tap for lock

    Bitmap photoBitmap = null;
    /**
     * Nine slots, indexed 0 to 8, the same count as the prodPhsetFile fields of RequestEntry.
     */
    Bitmap[]  photoBitmaps = new Bitmap[9];
    File outputFile = null;
    File[]  photoFiles = new File[9];
    Boolean capturing = false;
    Uri     outputUri = null;
    /**
     * Set by createMediaFileName as a side effect; getOutputMediaUri turns this same file into the
     * Uri it returns.
     */
    File mediaFile = null;

    /**
     * Last name built by createMediaFileName; a call with an unknown mediaType keeps the previous
     * value.
     */
    String mediaFileName = null;
    String[]  photoFileNames = new String[9];

    File[]    photoSetFiles = new File[9];

    Boolean ready = false;

    // =============================================================================
    // END GLOBALS
    // =============================================================================


    // =============================================================================
    //  Special Classes
    // =============================================================================

    static class Base58Codec {

        /**
         * Decodes Base58 text and checks its trailing 4-byte checksum, the first 4 bytes of a
         * double SHA-256 over the payload. The single digest object is shared by all callers, so
         * sha256TwiceRange locks on it before use.
         */
        private static final MessageDigest sha256Digest;
        static {
            try {
                // A static initializer cannot throw checked exceptions, so the
                // NoSuchAlgorithmException is wrapped to let the final field be assigned here.
                sha256Digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        private static final char[] ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
        /**
         * Reverse lookup from ASCII code to digit value; every code not in ALPHABET stays -1,
         * which decodeBase58 treats as an illegal character.
         */
        private static final int[] INDEXES = new int[128];
        static {
            for (int i = 0; i < INDEXES.length; i++) {
                INDEXES[i] = -1;
            }
            for (int i = 0; i < ALPHABET.length; i++) {
                INDEXES[ALPHABET[i]] = i;
            }
        }


        /**
         * Divides the base-58 number held digit by digit in source from startAt on by 256, writing
         * the quotient back in place and returning the remainder. Example: digits [5, 10] are
         * 5*58+10 = 300; the first step gives quotient digit 0 and remainder 5, the second 5*58+10
         * = 300, quotient digit 1 and remainder 44, so source becomes [0, 1] and 44 is returned,
         * as 1*256+44 = 300.
         */
        private static byte divideBase58(byte[] source, int startAt) {
            int remainder = 0;
            for (int i = startAt; i < source.length; i++) {
                // The & 0xFF reads the byte as 0 to 255; the digits passed in here are already 0
                // to 57.
                int digit256 = (int) source[i] & 0xFF;
                int temp = remainder * 58 + digit256;
                source[i] = (byte) (temp / 256);
                remainder = temp % 256;
            }
            return (byte) remainder;
        }


        /**
         * Checks shape only: the text must start with 0x and be 42 characters long, leaving 40
         * after the prefix, whose content is not examined. The single & evaluates both sides; a
         * null input throws inside the try and yields false.
         */
        public static boolean isEthAddress(String inAddr) {
            Boolean retVal = false;
            try {
                if (inAddr.startsWith("0x") & inAddr.length() == 42) { retVal = true; }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retVal;
        }


        /**
         * Double SHA-256 over the whole of data, done through sha256TwiceRange.
         */
        private static byte[] sha256Twice(final byte[] data) {
            return sha256TwiceRange(data, 0, data.length);
        }

        // hashes the range with SHA-256, then hashes the result once more
        private static byte[] sha256TwiceRange(final byte[] data, final int start, final int length) {
            // The MessageDigest keeps internal state, so reset, update and both digest calls must
            // run as one unit; without the lock two threads could mix their input into one hash.
            synchronized (sha256Digest) {
                sha256Digest.reset();
                sha256Digest.update(data, start, length);
                byte[] hash = sha256Digest.digest();
                // digest() also resets the object, so this second call hashes only the 32-byte
                // first result.
                return sha256Digest.digest(hash);
            }
        }


        /**
         * True only when the text passes decodeChecked and its first payload byte is 0 or 5.
         * Illegal characters, a bad checksum, input too short, an empty payload or a null input
         * all end in the catch and return false.
         */
        public static boolean isBitcoinAddress(String inAddr) {
            boolean retVal = false;
            try {
                int v = getVersionByte(inAddr);
                if (v == 0 || v == 5) {
                    retVal = true;
                } else  {
                    retVal = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retVal;
        }



        /**
         * Copies the half-open range from to to - 1; to - from is the result length, so to must
         * not be below from.
         */
        private static byte[] copyBytes(byte[] source, int from, int to) {
            byte[] result = new byte[to - from];
            System.arraycopy(source, from, result, 0, to - from);
            return result;
        }

        /**
         * Reads the version as 0 to 255 from the first payload byte; an empty payload throws
         * ArrayIndexOutOfBoundsException, which isBitcoinAddress catches.
         */
        private static int getVersionByte(String inAddr) throws IOException {
            byte[] addressBytes = decodeChecked(inAddr);
            return addressBytes[0] & 0xFF;
        }


        /**
         * Splits the decoded bytes into payload and the last 4 checksum bytes. Example: 25 decoded
         * bytes give a 21-byte payload, and the first 4 bytes of sha256Twice over those 21 must
         * equal the trailing 4, or IOException is thrown.
         */
        private static byte[] decodeChecked(String input) throws IOException {
            byte[] decoded = decodeBase58(input);
            if (decoded.length < 4)
                throw new IOException("BTC AddressFormatException Input too short");
            byte[] data = copyBytes(decoded, 0, decoded.length - 4);
            byte[] checksum = copyBytes(decoded, decoded.length - 4, decoded.length);
            byte[] actualChecksum = copyBytes(sha256Twice(data), 0, 4);
            if (!Arrays.equals(checksum, actualChecksum))
                throw new IOException("BTC AddressFormatException Checksum does not validate");
            return data;
        }

        private static byte[] decodeBase58(String input) throws IOException {
            // Empty text decodes to no bytes, which decodeChecked then rejects as too short.
            if (input.length() == 0) {
                return new byte[0];
            }
            byte[] input58 = new byte[input.length()];
            // Transform the String to a base58 byte sequence
            for (int i = 0; i < input.length(); ++i) {
                char c = input.charAt(i);

                int digit58 = -1;
                // A char is never negative, so only the upper bound matters; it keeps codes of 128
                // or more out of INDEXES and leaves them at -1, so they throw below.
                if (c >= 0 && c < 128) {
                    digit58 = INDEXES[c];
                }
                if (digit58 < 0) {
                    throw new IOException("Bitcoin AddressFormatException Illegal character " + c + " at " + i);
                }

                input58[i] = (byte) digit58;
            }
            // Count leading zeroes
            int zeroCount = 0;
            // Each leading '1' is digit 0 and stands for one leading zero byte; long division
            // alone would drop them, so they are counted here and put back at the end.
            while (zeroCount < input58.length && input58[zeroCount] == 0) {
                ++zeroCount;
            }
            // The encoding
            byte[] temp = new byte[input.length()];
            // temp has as many bytes as the input has characters, which is enough because a
            // base-256 number never needs more digits than the same value in base 58; output fills
            // it from the end backward.
            int j = temp.length;

            int startAt = zeroCount;
            // Repeated division by 256 yields the base-256 digits least significant first. startAt
            // moves past a leading quotient digit once it becomes 0, so each pass works on a
            // shorter number and the loop ends when every digit is zero.
            while (startAt < input58.length) {
                byte mod = divideBase58(input58, startAt);
                if (input58[startAt] == 0) {
                    ++startAt;
                }
                temp[--j] = mod;
            }
            // Do no add extra leading zeroes, move j to first non null byte.
            while (j < temp.length && temp[j] == 0) {
                ++j;
            }
            // Starting zeroCount bytes before j puts back one zero byte per leading '1', as temp
            // is still zero-filled there. Example: "11" gives digits [0, 0] and zeroCount 2, no
            // division runs, j stays 2, and two zero bytes are returned.
            return copyBytes(temp, j - zeroCount, temp.length);
        }

    }

    /**
     * Great-circle distance between two points given in degrees, on a sphere of radius 6378.137
     * km.
     */
    static class GeoDistance {

        static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
            // Multiplying by 0.017453292519943295, which is pi/180, turns degree differences into
            // radians.
            double dLat = (lat2 - lat1) * 0.017453292519943295;
            double dLon = (lon2 - lon1) * 0.017453292519943295;
            // Example: two points one degree of latitude apart on one meridian give a of about
            // 7.615e-5, c of about 0.0174533 rad and a result of 6378.137 * c, about 111.32 km.
            double a = Math.pow(Math.sin(dLat/2), 2.0) + Math.cos(lat1 * 0.017453292519943295) * Math.cos(lat2 * 0.017453292519943295) * Math.pow(Math.sin(dLon/2), 2.0);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
            return 6378.137 * c;
        }

        static int distanceMeters(double lat1, double lon1, double lat2,  double lon2) {
            // The int cast truncates toward zero: 111.3195 km becomes 111319 m. Half the
            // circumference at this radius, about 20,037,508 m, stays well inside int range.
            return (int) (1000 * haversineKm( lat1, lon1, lat2, lon2));
        }

    }


    // =============================================================================
    //  Global VARS
    // =============================================================================

    static TelephonyManager    telephonyManager = null;
    /**
     * Assigned once by initGlobals and null before it runs; reverseGeocode needs geocoder,
     * getOutputMediaUri needs packageManager, and prefs gates the save and restore methods.
     */
    static ConnectivityManager connectivityManager = null;
    static LocationManager locationManager = null;
    static AccountManager  accountManager  = null;
    static NotificationManager notificationManager = null;
    static NotificationCompat.Builder    notificationBuilder = null;
    static ClipboardManager clipboardManager = null;
    static Geocoder geocoder = null;
    static SharedPreferences prefs = null;
    /**
     * Set by setupSslCert; callApi takes its socket factory from _sslContext, and
     * PinnedCertHostnameVerifier compares against _serverCert.
     */
    static SSLContext _sslContext = null;
    static Certificate _serverCert = null;

    // -----------------------------------------------------------------------------
    // GLOBAL FUNCTIONS
    // -----------------------------------------------------------------------------

    private AppGlobals() {
        // Runs once, when the class initializes the instance field; being private, no AppGlobals
        // can be created from outside this class.
        logMessage(7, this.toString()+ " CONSTRUCTOR(): ", " --- #################################");
        logMessage(7, this.toString()+ " CONSTRUCTOR(): ", " --- #################################");
        logMessage(7, this.toString()+ " CONSTRUCTOR(): ", " --- #########   svsGlobal   #########");
        logMessage(7, this.toString()+ " CONSTRUCTOR(): ", " --- #################################");
        logMessage(7, this.toString()+ " CONSTRUCTOR(): ", " --- #################################");
    }

    /**
     * Never returns null: a missing field, or one getString cannot deliver, yields "". A JSON null
     * comes back from getString as the text "null", which is why callers test for that string. A
     * null jsonObj throws.
     */
    static String getStringIfHas(JSONObject jsonObj, String fieldName) {
        String stringValue = "";
        if (jsonObj.has(fieldName) ) {
            try {
                stringValue = jsonObj.getString(fieldName);
            } catch (JSONException jx) {
                logMessage(9, "svsJsonGetStringIfHas(): "," --- Exception: JSON: " + jx.getMessage());
                jx.printStackTrace();
            }

        }
        return stringValue;
    }

    // logging is disabled
    static void logMessage(int _level, String _where, String _what) {
    }

    /**
     * Returns the object created when the class loaded; the private field is assigned nowhere
     * else, so every caller shares the same state.
     */
    static AppGlobals getInstance() {
        return instance;
    }

    /**
     * Returns null until initGlobals stores a Context.
     */
    static Context getContext() { return appContext; }

    // ---------------------------------------------------------------------------
    // MY HOSTNAME,SSL VERIFIER,CERTIFICATE
    // ---------------------------------------------------------------------------

    static class PinnedCertHostnameVerifier implements HostnameVerifier {
        /**
         * Accepts any host the platform's default verifier accepts; failing that, it accepts only
         * when the server's first certificate equals _serverCert, the one setupSslCert loaded. The
         * default verifier is captured once, when this class initializes.
         */
        private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (platformVerifier.verify(hostname, session)) {
                logMessage(9, this.toString(), " --- Approving certificate for " + hostname);
                return true;
            }
            try {
                // getPeerCertificates throws SSLPeerUnverifiedException when the peer has not been
                // verified; that case returns false.
                Certificate[] peerCerts = session.getPeerCertificates();
                // Index 0 is the peer's own certificate; while _serverCert is null, before
                // setupSslCert succeeds, this branch rejects every host.
                boolean matches = _serverCert != null && peerCerts != null && peerCerts.length > 0
                        && _serverCert.equals(peerCerts[0]);
                if (matches) {
                    logMessage(9, this.toString(), " --- Approving certificate for " + hostname);
                }
                return matches;
            } catch (SSLPeerUnverifiedException ex) {
                return false;
            }
        }
    }

    /**
     * Loads certificate.pem from the app's assets and builds a TLS context whose trust store holds
     * only that certificate. Needs getContext() non-null, which is why initGlobals calls it after
     * setting appContext. A failure leaves _sslContext null or uninitialized, and callApi then
     * throws when it asks for a socket factory.
     */
    private void setupSslCert() {

        String myPrefix = this.toString()+" svsInitMySSLcert(): ";
        logMessage( 9, myPrefix, " --- 200-1 setting up CERT");
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            logMessage( 9, myPrefix, " --- 200-2 ");
            InputStream caInput = new BufferedInputStream(getContext().getAssets().open("certificate.pem"));
            logMessage( 9, myPrefix, " --- 200-3 ");
            Certificate ca = certificateFactory.generateCertificate(caInput);
            logMessage( 9, myPrefix, " --- 200-4 ca = " + ((X509Certificate) ca).getSubjectDN());

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty store in memory instead of reading one from a
            // stream.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // Kept for PinnedCertHostnameVerifier, which compares the server's leaf certificate
            // against this one.
            _serverCert = ca;
            logMessage( 9, myPrefix, " --- 200-5 ");

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The factory's trust managers now trust exactly the entries in keyStore, here the
            // single certificate under the alias ca.
            trustManagerFactory.init(keyStore);
            logMessage( 9, myPrefix, " --- 200-6 ");

            // Create an SSLContext that uses our TrustManager
            _sslContext = SSLContext.getInstance("TLS");

            logMessage( 9, myPrefix, " --- 200-6-a ");
            // Null key managers means no client certificate is offered; null randomness lets the
            // provider pick its default source.
            _sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            logMessage( 7, myPrefix, " --- 200-7 done setting up CERT");

        } catch (CertificateException cx) {
            logMessage( 5, myPrefix, " --- EXCEPTION: certificate: "+cx.getMessage());
        } catch (KeyStoreException kx) {
            logMessage( 5, myPrefix, " --- EXCEPTION: key_store: "+kx.getMessage());
        } catch (NoSuchAlgorithmException nx) {
            logMessage( 5, myPrefix, " --- EXCEPTION: noSuchAlg: "+nx.getMessage());
        } catch (KeyManagementException kx) {
            logMessage( 5, myPrefix, " --- EXCEPTION: key_mgmt: "+kx.getMessage());
        } catch (IOException ix) {
            logMessage( 5, myPrefix, " --- EXCEPTION: stream io problems: "+ix.getMessage());
        }

    }
    // ---------------------------------------------------------------------------

    float getMarkerHue(RequestEntry request, boolean isOutdated) {
        // Hue in degrees, 0 to 360. Hues for requests owned by dbUser.id differ from others' for
        // accepted, pending, delivered, rewarded and uploaded; closed, locked and unknown states
        // share one hue. An outdated pending request takes the closed hue. request.userId and
        // requestState must be non-null.
        float markerHue = 60.0f;
        // Example: a pending, not outdated request gets 240 when its userId equals dbUser.id and
        // 120 otherwise; once outdated it gets 60 in both branches.
        if ( request.userId.equals(dbUser.id)) {
            switch (request.requestState) {

            case "accepted":
                markerHue = 210.0f;
                break;
            case "closed":
                markerHue = 60.0f;
                break;
            case "locked":
                markerHue = 0.0f;
                break;
            case "pending":
                markerHue = isOutdated ? 60.0f : 240.0f;
                break;
            case "delivered":
                markerHue = 180.0f;
                break;
            case "rewarded":
                markerHue = 270.0f;
                break;
            // delivered and uploaded share one hue in each branch: 180 for the current user's
            // requests, 30 for anyone else's.
            case "uploaded":
                markerHue = 180.0f;
                break;
            default:
                markerHue = 60.0f;
                break;
            }
        } else {
            switch (request.requestState) {
            case "accepted":
                markerHue = 300.0f;
                break;
            case "closed":
                markerHue = 60.0f;
                break;
            case "locked":
                markerHue = 0.0f;
                break;
            case "pending":
                markerHue = isOutdated ?  60.0f : 120.0f;
                break;
            case "delivered":
                markerHue = 30.0f;
                break;
            case "rewarded":
                markerHue = 330.0f;
                break;
            case "uploaded":
                markerHue = 30.0f;
                break;
            default:
                markerHue = 60.0f;
                break;
            }
        }

        return markerHue;
    }

    // -----------------------------------------------------------------------------
    // --- M E D I A   F U N C T I O N S ---
    // -----------------------------------------------------------------------------
    Uri getOutputMediaUri(int mediaType, Intent imageCaptureIntent, String reqGuid, String phSetNum){
        // Prepares a file for an external capture app and returns the Uri to pass in the capture
        // intent. createMediaFileName runs first in both branches because it sets mediaFile, which
        // the Uri is built from; photo index 0 is passed, so mediaType 2 names the file PhSet0.
        String myPrefix = this.toString()+" myGetOutputMediaFile_Uri() ";

        logMessage(7, myPrefix, " --- START: PkgName="
                +packageName+" appId=com.LorreLia.CamerLender" );

        Uri mediaFile_Uri = null;
        String fileProviderAuthority = "";

        logMessage( 9, myPrefix, " --- Build.Version.SDK_INT: "+Build.VERSION.SDK_INT);
        logMessage( 9, myPrefix, " --- Build.Version_Codes.N: "+Build.VERSION_CODES.N);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileProviderAuthority = packageName+".svsFileProvider";
            createMediaFileName(mediaType, reqGuid, phSetNum, 0);
            mediaFile_Uri = FileProvider.getUriForFile(getContext(),
                    fileProviderAuthority,
                    mediaFile);
            logMessage( 9, myPrefix, " --- greater: "+mediaFile_Uri.toString());
            // Grants read and write on the Uri to each package whose activity can handle the
            // capture intent; without the grant that app could not write the captured picture into
            // the file.
            List<ResolveInfo> resInfoList = packageManager
                    .queryIntentActivities(imageCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String handlerPackage = resolveInfo.activityInfo.packageName;
                getContext().grantUriPermission(handlerPackage, mediaFile_Uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            createMediaFileName(mediaType, reqGuid, phSetNum, 0);
            // Below N the plain file Uri is passed as it is.
            mediaFile_Uri = Uri.fromFile(mediaFile);
            logMessage( 9, myPrefix, " --- smaller: "+mediaFile_Uri.toString());
        }

        logMessage( 7, myPrefix, " --- END: URI = "+mediaFile_Uri);
        return mediaFile_Uri;
    }


    // -----------------------------------------------------------------------------
    // --- R E Q U E S T    F I N D  F U N C T I O N S ---
    // -----------------------------------------------------------------------------
    RequestEntry findRequestByMarker (LatLng par_LatLng, String par_MId, String par_MTitle)
    {
        // Returns the first entry of requestList whose parsed taskLat and taskLon equal the marker
        // position, or null when none does or the list is null. Matching uses exact double
        // equality, so the marker must sit at the same doubles Double.parseDouble gives for the
        // row's strings.
        String myPrefix = this.toString()+" myFindRequObj_4_MarkerCoord(): ";
        logMessage(10, myPrefix," --- START: List.size = "+(requestList != null ? requestList.size() : 0));

        if (requestList != null) {
            for (int i = 0; i < requestList.size(); i++) {
                try {
                    RequestEntry row = requestList.get(i);
                    logMessage(10, myPrefix, " --- RequObjList Loop: " + i + " rid=" + row.requestId + " Lat=" + row.taskLat + " Lon=" + row.taskLon + " sta=" + row.requestState + " uid=" + row.userId);
                    // A row whose coordinates are null or not numeric throws here; the catch logs
                    // it and the search moves on to the next row.
                    LatLng my_LatLng = new LatLng(Double.parseDouble(row.taskLat),Double.parseDouble(row.taskLon));

                    if ( (my_LatLng.latitude == par_LatLng.latitude) && (my_LatLng.longitude == par_LatLng.longitude)) {
                        logMessage(10, myPrefix, " --- END: found RequObj for Marker - return " + i);
                        return (row);
                    }
                } catch (Exception mx) {
                    logMessage( 5, myPrefix, " --- EXCEPTION: "+mx.getMessage());
                }
            }
        }
        logMessage( 10, myPrefix, " --- END (should not come here !)");
        return null;
    }

    /**
     * Linear search for the first entry whose requestId equals par_rid; a row with a null
     * requestId throws and is skipped by the catch, and a null par_rid matches nothing. Returns
     * null when nothing matches or reqList is null.
     */
    RequestEntry myFindRequObj_4_rid (List<RequestEntry> reqList, String par_rid){
        String myPrefix = this.toString()+" myFindRequObj_4_rid(): ";
        logMessage(10, myPrefix," --- START: List.size = "+(reqList != null ? reqList.size() : 0));
        logMessage(10, myPrefix," --- START: par_rid   = "+par_rid);

        if (reqList != null) {
            for (int i = 0; i < reqList.size(); i++) {
                try {
                    RequestEntry row = reqList.get(i);
                    logMessage(10, myPrefix, " --- RequObjList Loop: " + i + " rid=" + row.requestId + " sta=" + row.requestState + " uid=" + row.userId);

                    if ( (row.requestId.equals(par_rid))) {
                        logMessage(10, myPrefix, " --- END: found RequObj for Marker - return " + i);
                        return (row);
                    }
                } catch (Exception mx) {
                    logMessage( 5, myPrefix, " --- EXCEPTION: "+mx.getMessage());
                }
            }
        }
        logMessage( 10, myPrefix, " --- END (should not come here !)");
        return null;
    }


    File saveStreamToFile(InputStream par_Stream, String par_FilePath) {
        // Copies the stream into par_FilePath in 1 KB chunks and closes both streams once the copy
        // ends or fails. Returns null on IOException; an existing file is overwritten.
        String myPrefix = this.toString()+" svsGetFileFromInpStream";
        File outFile;

        int read = 0;
        byte[] bytes = new byte[1024];

        try {
            outFile = new File(par_FilePath);
            // ownerOnly false asks for write access for everyone, not just the app; the boolean
            // result is not checked, so the copy goes ahead either way.
            outFile.setWritable(true, false);
            OutputStream out = new FileOutputStream(outFile);
            try {
                // read blocks until at least one byte arrives or returns -1 at end of stream; with
                // a 1024-byte buffer it cannot return 0, so the loop stops only at the end.
                while ((read = par_Stream.read(bytes)) > 0) {
                    out.write(bytes, 0, read);
                }
            } finally {
                out.close();
                par_Stream.close();
            }
        } catch (IOException ex) {
            // A failure mid-copy may leave a partly written file on disk while the caller sees
            // only null.
            outFile = null;
            logMessage( 5, myPrefix, " --- Exception IO: "+ex.getMessage());
            ex.printStackTrace();
        }

        return outFile;
    }

    // mediaType: 1 = image, 2 = photo set image, 3 = video
    String createMediaFileName(int mediaType, String reqGuid, String phSetNr, int photoIndex) {
        String myPrefix = this.toString()+" myGetOutputMediaFile() ";
        logMessage(7, myPrefix, " --- START");

        // The Z pattern prints the zone offset, such as +0200 or -0500, which the replaces below
        // turn into p0200 or m0500. Example: mediaType 1, reqGuid abc and phSetNr 1 give
        // abc_1_IMG_<yyyyMMdd>_<HHmmss>_p0200.jpg, and mediaType 2 with photoIndex 3 gives
        // abc_1_PhSet3_ followed by the same stamp.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_Z",
                Locale.getDefault()).format(new Date());

        timeStamp = timeStamp.replace("+", "p");
        timeStamp = timeStamp.replace("-", "m");

        switch (mediaType){
        case 1:
            mediaFileName = reqGuid + "_" + phSetNr + "_IMG_" + timeStamp + ".jpg";
            break;

        case 2:
            mediaFileName = reqGuid + "_" + phSetNr + "_PhSet" + photoIndex + "_" + timeStamp + ".jpg";
            break;

        case 3:
            mediaFileName = reqGuid + "_" + phSetNr + "_VID_" + timeStamp + ".mp4";
            break;

        // An unknown mediaType keeps the previous mediaFileName; on the very first call it is
        // still null, and new File(parent, null) throws NullPointerException.
        default:
            break;
        }

        // Sets the mediaFile field as a side effect. getOutputMediaUri reads that field straight
        // after this call, so the call must come first. deviceInfo.mediaDir must be set.
        mediaFile = new File(deviceInfo.mediaDir.getPath(), mediaFileName);

        logMessage( 9, myPrefix, " --- mediaPath:  "+mediaFile.getAbsolutePath());
        logMessage( 9, myPrefix, " --- Path2Dir:   "+deviceInfo.mediaDir.getAbsolutePath());
        logMessage( 9, myPrefix, " --- Path2Exist: "+deviceInfo.mediaDir.exists());
        logMessage( 9, myPrefix, " --- mediaFile:  "+mediaFile.toString());
        logMessage( 9, myPrefix, " --- FileName:   "+mediaFileName);
        logMessage( 9, myPrefix, " --- FileExists: "+mediaFile.exists());
        logMessage( 9, myPrefix, " --- canWrite:   "+mediaFile.canWrite());

        logMessage(7, myPrefix, " --- END: file=  "+mediaFile.toString());
        return mediaFileName;
    }

    /**
     * Compresses the bitmap to JPEG at quality 95 in memory, then writes the bytes to targetFile.
     * Returns the file's absolute path on success, "" after an IOException and
     * NoImageFile_bitmapNull for a null bitmap, so callers tell the three cases apart by these
     * strings.
     */
    public String saveBitmapToFile(Bitmap bitmap, File targetFile) {
        String myPrefix = this.toString()+" svsSaveImage2File_CustCam() ";

        logMessage(7, myPrefix, " --- START");
        if (bitmap != null){
            logMessage(7, myPrefix, " --- START w="+bitmap.getWidth() + " h="+bitmap.getHeight() );
            ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG,95,imgStream);
            try {
                // The result of createNewFile is ignored: FileOutputStream creates or truncates
                // the file anyway, so an existing file is replaced.
                targetFile.createNewFile();
                FileOutputStream filOut = new FileOutputStream(targetFile);
                try {
                    filOut.write(imgStream.toByteArray());
                } finally {
                    filOut.close();
                }
                Log.d("TAG", "File Saved::--->" + targetFile.getAbsolutePath());
                return targetFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
        return "NoImageFile_bitmapNull";
    }

    /**
     * Asks the Geocoder for at most one address and builds "country / locality", or the country
     * alone; if the country is missing, defaultText stays even when a locality is known. Example:
     * France and Lyon give France / Lyon. geocoder must be set by initGlobals, and only
     * IOException, such as an unreachable backend, is turned into defaultText; other exceptions
     * propagate.
     */
    String reverseGeocode(Location location, String defaultText){
        String myPrefix = this.toString()+" svsCoord2Addr()";
        logMessage(10, myPrefix, " --- START");
        String addrName = defaultText;
        boolean isNotNullList = false;
        boolean isNotEmptyList = false;
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            isNotNullList = addresses != null;
            isNotEmptyList = isNotNullList && addresses.size() > 0;
            // The & does not short-circuit, but isNotEmptyList already includes the null check, so
            // addresses.get is reached only for a non-empty list.
            if (isNotNullList & isNotEmptyList) {
                String countryName = addresses.get(0).getCountryName();
                String localityName = addresses.get(0).getLocality();

                // A country held as the text null is treated like a missing one, and the same
                // holds for the locality.
                if (countryName != null && !countryName.equals("null")) {
                    if (localityName != null && !localityName.equals("null")) {
                        addrName = countryName +" / " + localityName;
                    } else {
                        addrName = countryName;
                    }
                }
                logMessage(10, myPrefix, " --- addrName: "+addrName);
            }
        } catch (IOException ex) {
            logMessage( 5, myPrefix, " --- EXCEPTION: "+ex.getMessage());
            ex.printStackTrace();
        }
        logMessage(10, myPrefix, " --- end");
        return addrName;
    }

    /**
     * Joins the stream's lines with no separator, because readLine strips line endings: a two-line
     * reply a and b comes back as ab. Bytes are decoded with the platform default charset. An
     * IOException keeps what was read so far, and the stream is not closed here.
     */
    String readStreamToString(InputStream inStream) {
        String myPrefix = this.toString()+" svsConvInpStream2String(): ";

        logMessage( 9, myPrefix, " --- inStream: "+inStream.toString());

        String result = "";
        String line = "";
        BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder sb = new StringBuilder();

        try {
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ix) {
            logMessage( 5, myPrefix, " --- EXCEPTION: inStream io problems: "+ix.getMessage());
        }
        result = sb.toString();

        logMessage( 9, myPrefix, " --- result: "+result);
        return result;
    }

    /**
     * Parses both strings as doubles and delegates to reverseGeocode; a null or non-numeric
     * coordinate throws before any lookup.
     */
    String reverseGeocodeCoords(String par_inLat, String par_inLon, String defaultText) {

        String myPrefix = this.toString()+" svsCoord2Loca2Addr():";
        logMessage(9, myPrefix, " --- START: lat="+ par_inLat);
        logMessage(9, myPrefix, " --- START: lon="+ par_inLon);

        Location location = new Location("");
        location.setLatitude(Double.parseDouble(par_inLat));
        location.setLongitude(Double.parseDouble(par_inLon));
        return reverseGeocode(location, defaultText);
    }

    /**
     * Sends one HTTPS request and returns the body for status 200, the status code as text for any
     * other status whose body can be read, and null after an I/O error. par_Method must be GET,
     * POST or PUT; any other leaves url null, and openConnection throws a NullPointerException
     * that is not caught here.
     */
    String callApi(String par_Topic, String par_Url, String par_Method, String par_Params) {

        String myPrefix = this.toString()+"svsAPIcall(): / "+ par_Topic;
        logMessage( 7, myPrefix, " --- START");

        String result = null;
        HttpsURLConnection conn     = null;
        URL url = null;


        // Only below SDK level FROYO does it switch HTTP keep-alive off, for the whole process
        // through a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        try {
            logMessage( 9, myPrefix," --- URL = "+ par_Url);
            logMessage( 9, myPrefix," --- Typ = "+ par_Method);
            logMessage( 9, myPrefix," --- par = "+ par_Params);

            if (par_Method.equals("GET")) {
                // GET sends par_Params as the query string, so they must already be URL-encoded;
                // an empty par_Params still leaves a trailing question mark.
                url = new URL(par_Url +"?"+par_Params);
                logMessage( 9, myPrefix," --- 1 GET: "+ url.toString());
            } else if (par_Method.equals("POST") || par_Method.equals("PUT")) {
                url = new URL(par_Url);
                logMessage( 9, myPrefix," --- 1 POST/PUT: "+ url.toString());
            }

            // The cast requires an https URL; an http one gives a plain HttpURLConnection and a
            // ClassCastException.
            conn = (HttpsURLConnection)url.openConnection();
            logMessage( 9, myPrefix, " --- 2 openConnection ");

            conn.setHostnameVerifier(new PinnedCertHostnameVerifier());
            logMessage( 9, myPrefix, " --- 2x setHostnameVerifier ");

            // _sslContext must already be built by setupSslCert; its socket factory makes this
            // connection trust only chains leading to the bundled certificate.
            conn.setSSLSocketFactory(_sslContext.getSocketFactory());
            logMessage( 9, myPrefix, " --- 3 conn.setSSL");

            conn.setRequestMethod(par_Method);

            conn.setConnectTimeout(appConfig.timeoutMs);
            conn.setReadTimeout(appConfig.timeoutMs);

            conn.setUseCaches (false);
            conn.addRequestProperty("Accept-Charset", "UTF-8");

            logMessage( 9, myPrefix, " --- 4 set properties");


            if (par_Method.equals("POST") || par_Method.equals("PUT")) {

                logMessage( 9, myPrefix, " --- 5 post / put / content=WWW-Form");
                conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                logMessage( 9, myPrefix, " --- 5 post / put AAA ");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                logMessage( 9, myPrefix, " --- 5 post / put BBB ");
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                logMessage( 9, myPrefix, " --- 5 post / put CCC "+par_Params);

                // writeBytes sends only the low byte of each char, so par_Params must be ASCII,
                // such as already percent-encoded name=value pairs joined by &.
                wr.writeBytes(par_Params);
                wr.flush();
                wr.close();

                logMessage( 9, myPrefix, " --- 5 post / put DDD ");
            }

            logMessage( 9, myPrefix, " --- 10 before getResponse");

            int http_status_code = conn.getResponseCode();
            logMessage( 7, myPrefix, " --- HTTP_status_CODE = "+ http_status_code);

            // 401 and other non-200 codes are only logged at this point; the body is still read
            // below.
            if (http_status_code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                logMessage( 5, myPrefix, " --- HTTP_unAUTH");
            } else if (http_status_code != HttpsURLConnection.HTTP_OK) {
                logMessage( 5, myPrefix, " --- HTTP_not_OK");
            }

            // For status codes of 400 and above, getInputStream throws IOException, so those calls
            // end in the catch with null rather than the code. Example: 201 returns "201", while
            // 404 returns null.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            result = readStreamToString(in);

            if (http_status_code != HttpsURLConnection.HTTP_OK) {
                logMessage( 7, myPrefix, " --- END0: return NOT ok: "+result);
                // a non-OK answer returns the status code instead of the body
                result = http_status_code + "";

            } else {
                logMessage( 7, myPrefix, " --- END1: return OK: "+result);
            }

            if (conn != null) { conn.disconnect(); }
            in.close();

        } catch (MalformedURLException mx) {
            logMessage( 5, myPrefix, " --- EXCEPTION: malformed_URL: "+mx.getMessage());
            result = null;
        } catch (SocketTimeoutException sx) {
            logMessage( 5, myPrefix, " --- EXCEPTION: timeout: "+sx.getMessage());
            result = null;
        } catch (IOException ix) {
            logMessage( 5, myPrefix, " --- EXCEPTION: cannot read stream / io problems: "+ix.getMessage());
            result = null;
        } finally {
            if (conn != null) { conn.disconnect(); }
        }

        if (result == null) {
            logMessage( 7, myPrefix, " --- END2: return NULL");
        }
        return result;
    }


    /**
     * Returns "?" when any of the three inputs is null, empty, the text null or "?"; bonus must be
     * given even for units that ignore it. For vTok, amount and bonus are added as integers, and
     * the "0" prefix keeps digits unchanged: 15 and 5 give 20 vTokens. Other units print the
     * amount with up to seven decimals, which hides float error, so 0.0001 stays 0.0001, and pUSD
     * or pEUR lose their p. A non-numeric amount throws NumberFormatException.
     */
    String formatAmount(String amount, String units, String bonus, boolean appendUnits) {
        String result = "?";

        if (     amount == null || bonus == null || units == null
        ||  amount.equals("") || bonus.equals("") || units.equals("")
        ||  amount.equals("null") || bonus.equals("null") || units.equals("null")
        ||  amount.equals("?") || bonus.equals("?") || units.equals("?") ) {
        } else {
            DecimalFormat df = new DecimalFormat("0");
            df.setMaximumFractionDigits(7);
            String unitsText;
            String amountText;

            if (units.equals("vTok")) {
                amountText = ""+(Integer.parseInt("0"+amount) + Integer.parseInt("0"+bonus));
                unitsText = "vTokens";
            } else {
                amountText = df.format(Float.parseFloat(amount) );
                unitsText = units;
                unitsText = unitsText.replace("pUSD", "USD");
                unitsText = unitsText.replace("pEUR", "EUR");
            }

            if (appendUnits) {
                result = amountText + " "+unitsText;
            } else {
                result = amountText;
            }
        }
        return result;
    }

    /**
     * Returns a new list holding every row of requestList except those whose requestId equals
     * par_rid, so duplicates all go; requestList itself is not changed. A null requestList is
     * returned as it is, and a null par_rid throws as soon as a row is compared.
     */
    List <RequestEntry> myRequObjList_Remove_RequId (String par_rid) {
        String myPrefix = this.toString()+" myRequObjList_Remove_RequId(): ";

        logMessage(9, myPrefix, " --- START: rid = "+par_rid+" size="+(requestList != null ? requestList.size() : 0));

        if (requestList != null) {
            List<RequestEntry> newList = new ArrayList<RequestEntry>();
            for (int i = 0; i < requestList.size(); i++) {
                RequestEntry row = requestList.get(i);
                logMessage(10, myPrefix, " --- RequObjList Loop: " + i + " par_rid=" + par_rid + " =?= " + row.requestId);

                if (par_rid.equals(row.requestId)) {
                    logMessage(9, myPrefix, " --- RequObjList Loop: " + i + " par_rid=" + par_rid + " =?= " + row.requestId);
                    logMessage(9, myPrefix, " --- SKIP " + i);
                } else {
                    newList.add(row);
                }
            }
            logMessage(9, myPrefix, " --- END ok: size=" + newList.size());
            return newList;

        }
        logMessage(10, myPrefix, " --- END (should not come here !)");
        return requestList;
    }

    /**
     * Builds a new list in which every row with a matching requestId is replaced by par_new_req,
     * the same object at each position; requestList is untouched. par_new_req must be non-null,
     * since the log call reads its requestState even though logging does nothing.
     */
    List <RequestEntry> overwriteRequestById (String par_rid, RequestEntry par_new_req) {
        String myPrefix = this.toString()+" myRequObjList_overwrite_RequObj_4_RequId(): ";

        logMessage(10, myPrefix, " --- START: rid = "+par_rid+" state="+par_new_req.requestState);

        if (requestList != null) {
            List<RequestEntry> newList = new ArrayList<RequestEntry>();
            for (int i = 0; i < requestList.size(); i++) {
                RequestEntry row = requestList.get(i);
                logMessage(10, myPrefix, " --- RequObjList Loop: " + i + " par_rid=" + par_rid + " =?= " + row.requestId);

                if (par_rid.equals(row.requestId)) {
                    logMessage(10, myPrefix, " --- RequObjList Loop: " + i + " par_rid=" + par_rid + " =?= " + row.requestId);
                    logMessage(10, myPrefix, " --- overwrite " + i);
                    newList.add(par_new_req);
                } else {
                    newList.add(row);
                }
            }

            logMessage(10, myPrefix, " --- END ok");
            return newList;

        }
        logMessage(10, myPrefix, " --- END (should not come here !)");
        return requestList;
    }


    /**
     * Turns each JSON object of the array into a RequestEntry. An element that is not an object,
     * or that lacks _id, throws inside the try, because the log line calls getString("_id")
     * directly, and is skipped; entries whose build failed keep prodType null and are dropped too.
     * A null jsonArr throws.
     */
    List <RequestEntry> parseRequestList(JSONArray jsonArr) {

        String myPrefix = this.toString()+" myJsonArr_2_myRequObjList(): ";
        logMessage(10, myPrefix, " --- START ");

        List <RequestEntry> parsedList = new ArrayList<RequestEntry>();

        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                JSONObject obj = jsonArr.getJSONObject(i);
                logMessage(10, myPrefix," --- Loop: "+i+" JsonObj: _id = "+obj.getString("_id"));

                RequestEntry row = new RequestEntry(obj);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: r_id = "+row.requestId);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: A_id = "+row.userAndroidId);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: t_d1 = "+row.taskDateMin);

                if (null != row.prodType) {
                    parsedList.add(row);
                }
                logMessage(10, myPrefix," --- Loop: "+i +" List.size = "+parsedList.size());

            } catch (JSONException jx) {
                logMessage( 5, myPrefix, " --- EXCEPTION_JSON: "+jx.getMessage());
                jx.printStackTrace();
            } catch (Exception xx) {
                logMessage( 5, myPrefix, " --- EXCEPTION_JSON: "+xx.getMessage());
                xx.printStackTrace();
            }
        }

        logMessage(10, myPrefix, " --- END: List.size = "+parsedList.size());
        return parsedList;
    }

    void clearAppUserLogin () {
        // Resets dbUser and the login flags and strings in memory only. googleAccount, the Twitter
        // session and token, googleToken, facebookToken and prefs are untouched, so
        // saveDbUserToPrefs must follow for the reset to outlast a restart.
        String myPrefix = this.toString()+" svsAppUserLogin_Reset():";
        logMessage(9, myPrefix, " --- START");

        logMessage( 9, myPrefix," --- START: isLogged_STARTED = "+appUserState.isLoggedStarted);
        logMessage( 9, myPrefix," --- START: isLogged_DONE    = "+appUserState.loggedIn);
        logMessage( 9, myPrefix," --- START: isFound_inDB     = "+appUserState.isFoundInDb);

        clearDbUser();

        appUserState.isFoundInDb    = false;
        appUserState.isLoggedStarted= false;
        appUserState.loggedIn   = false;
        appUserState.isLoggedGoogle   = false;
        appUserState.isLoggedTwitter  = false;
        appUserState.isLoggedFbook    = false;

        appUserState.loggedType     = "";
        appUserState.loggedUserId   = "";
        appUserState.userName = "";
        appUserState.loggedEmail    = "";
        appUserState.loggedToken    = "";
        appUserState.loggedSecret    = "";

        logMessage(9, myPrefix, " --- END");
    }


    /**
     * Must run before most other methods here. appContext is set first because the Geocoder is
     * built through getContext(); prefs are fetched before restoreDbUserFromPrefs, which does
     * nothing while prefs is null; setupSslCert then reads its certificate through the same
     * Context. A second call reloads the user from prefs, overwriting unsaved in-memory changes,
     * and replaces pendingRequest.
     */
    void initGlobals(Context context, actMainMap parMainActivity) {

        String myPrefix = this.toString()+" svsGlobalInit(): ";
        logMessage( 9, myPrefix, " --- START INIT svsGlobal");
        appContext = context;

        mainActivity = parMainActivity;

        packageManager = context.getPackageManager();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        geocoder = new Geocoder(getContext(), Locale.getDefault());
        try
        {
            packageName = context.getPackageName();
            // Example: com.LorreLia.CamerLender gives CamerLender. A package name without that
            // prefix is kept whole.
            APP_NAME = packageName.replace("com.LorreLia.", "");
            // Only getPackageInfo throws NameNotFoundException, so packageName and APP_NAME are
            // already set when appVersion falls back to CanNotRetrieve.
            appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appVersion = "CanNotRetrieve";
        }

        logMessage(3, myPrefix, " ******@@@@@@######$$$######@@@@@@****** pkgName: "+packageName);
        logMessage(3, myPrefix, " ******@@@@@@######$$$######@@@@@@****** appName: "+APP_NAME);
        logMessage(3, myPrefix, " ******@@@@@@######$$$######@@@@@@****** appVers: "+appVersion);
        logMessage(9, myPrefix, " ******@@@@@@######$$$######@@@@@@****** URL1:    "+"https://api.photoservice.example:8081");
        logMessage(9, myPrefix, " ******@@@@@@######$$$######@@@@@@****** URL2:    "+"https://bkp2.photoservice.example:9903");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // One shared builder: the small icon, the title APP_NAME and the default notification
        // sound are set once here, so every later use starts from them.
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_action_location);
        notificationBuilder.setContentTitle(APP_NAME);
        notificationBuilder.setSound(defaultSoundUri);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        restoreDbUserFromPrefs();
        setupSslCert();


        // A new placeholder pending request, built with the true constructor, so its offer reads
        // "?" through formatAmount.
        pendingRequest = new RequestEntry(true);

        logMessage( 9, myPrefix, " --- END");
    }


    void setGoogleMap(GoogleMap parMap)
    {
        googleMap = parMap;
    }

    // -----------------------------------------------------------------------------
    // states above 120 may always be left; below that only forward moves are allowed
    // -----------------------------------------------------------------------------
    void changeState (String par_prefix, int par_newState) {

        logMessage(1, par_prefix," ------======#####$$$$XXX  STATE_TRANSITION:  "+transitionState.stateCurrent+"  -->  "+par_newState+"  XXX$$$$#####======------");

        // Below 121 the new state must be strictly greater: from 50, a move to 30 or to 50 is
        // refused, while from 130 any move is allowed, even backwards. A refused move is only
        // logged, and as logging does nothing the caller gets no sign of it.
        if ( (transitionState.stateCurrent > 120) || (transitionState.stateCurrent < par_newState) ) {
            logMessage(1, par_prefix, " transition "+transitionState.stateCurrent+"  -->  "+par_newState+"  is OK ");
            transitionState.stateCurrent = par_newState;
        } else {
            logMessage(1, par_prefix, " transition "+transitionState.stateCurrent+"  -->  "+par_newState+"  is ILLEGAL !!!");
        }
    }

    // par_Mode: 1 = too early, 2 = now, 3 = too late
    boolean checkDateWindow (String par_D_min, String par_D_max, int par_Mode){

        String myPrefix = this.toString()+" svsDates_is1Early2Now3Late():";
        logMessage(10, myPrefix, " --- START");

        logMessage(10, myPrefix, " --- par_D_max = "+par_D_max);
        logMessage(10, myPrefix, " --- par_D_min = "+par_D_min);

        // All flags start false, so a bound that fails to parse, or a mode other than 1, 2 or 3,
        // returns false.
        boolean is0immediate = false;
        boolean is1tooEarly = false;
        boolean is2now = false;
        boolean is3tooLate = false;

        try {
            // The reference time comes from deviceInfo.calendar, and both bounds must be in
            // deviceInfo.dateFormat.
            Date date_now      = deviceInfo.calendar.getTime();
            Date task_date_min = deviceInfo.dateFormat.parse(par_D_min);
            Date task_date_max = deviceInfo.dateFormat.parse(par_D_max);

            logMessage(10, myPrefix, " --- task_date_max = "+task_date_max);
            logMessage(10, myPrefix, " ---      date_now = "+date_now);
            logMessage(10, myPrefix, " --- task_date_min = "+task_date_min);

            is0immediate = false;
            // after is strict: at exactly task_date_min the request is neither too early nor now,
            // and at exactly task_date_max it is neither now nor too late.
            is1tooEarly = task_date_min.after(date_now);
            is3tooLate = date_now.after(task_date_max);
            is2now = date_now.after(task_date_min) && task_date_max.after(date_now);

            logMessage(10, myPrefix, " ---   is_too_late  = "+is3tooLate);
            logMessage(10, myPrefix, " ---   is_now       = "+is2now);
            logMessage(10, myPrefix, " ---   is_too_early = "+is1tooEarly);
        } catch (ParseException pax) {
            logMessage(5, myPrefix, " --- EXCEPTION parse: "+pax.getMessage());
        }

        boolean retVal = is0immediate;
        if (par_Mode == 1) {retVal = is1tooEarly;}
        if (par_Mode == 2) {retVal = is2now;}
        if (par_Mode == 3) {retVal = is3tooLate;}

        logMessage(10, myPrefix, " --- END: return "+retVal);
        return retVal;
    }

    /**
     * Picks a two-part text, joined by a vertical bar, from the request state and the current
     * user's role: owner of the request, worker named in prodWorkerId, or anyone else. States
     * without a case keep the default text, which in the last group includes archived. For a
     * request the user does not own, prodWorkerId must be non-null. Example: a stranger's pending
     * vTok task of 15 plus 5 bonus, not outdated, reads Earn 20 vTokens here!|Click for details...
     */
    String buildMarkerText(RequestEntry req, boolean isOutdated) {

        String msgBody = "Hello ;) | This is test...";
        // offerText is computed for every request, but only the pending texts use it.
        String offerText = formatAmount(req.taskOffer, req.taskOfferUnits, req.taskBonus, true);

        if ( req.userId.equals(dbUser.id) ) {
            switch (req.requestState) {

            case "accepted":
                msgBody = "YOUR task accepted|Click to PAY REWARD!";
                break;
            case "archived":
                msgBody = "YOUR task archived|Click for details...";
                break;
            case "closed":
                msgBody = "YOUR task closed|Click for details...";
                break;
            case "locked":
                msgBody = "YOUR task locked|Your media being captured...";
                break;
            case "pending":
                msgBody = isOutdated ?  "YOUR task expired|Click for details..." : "YOUR task pending|Click for details...";
                break;
            case "delivered":
                msgBody = "YOUR task delivered|Click to ACCEPTor REJECT!";
                break;
            case "rewarded":
                msgBody = "YOUR task rewarded|Click for details...";
                break;
            case "uploaded":
                msgBody = "YOUR task uploaded|Click to ACCEPTor REJECT!";
                break;
            default:
                break;
            }
        } else {
            // getInstance() returns this same object, so this dbUser.id is the one the owner check
            // above used.
            if (req.prodWorkerId.equals(AppGlobals.getInstance().dbUser.id)) {
                switch (req.requestState) {

                case "accepted":
                    msgBody = "Task accepted|Click to confirm YOUR reward";
                    break;
                case "archived":
                    msgBody = "Task archived|Click for details...";
                    break;
                case "closed":
                    msgBody = "Task closed|Click for details...";
                    break;
                case "locked":
                    msgBody = "Task locked by YOU|Click to capture media!";
                    break;
                case "pending":
                    msgBody = isOutdated ?  "Task expired|Click for details..." : "Earn "+offerText+" here!"+"|Click to take it!";
                    break;
                case "delivered":
                    msgBody = "Task delivered by YOU|Now wait for acceptance";
                    break;
                case "rewarded":
                    msgBody = "Task rewarded|Click for details...";
                    break;
                case "uploaded":
                    msgBody = "Task uploaded by YOU|Now wait for acceptance";
                    break;
                default:
                    break;
                }
            } else {
                switch (req.requestState) {

                case "accepted":
                    msgBody = "Task accepted|Click for details...";
                    break;
                case "closed":
                    msgBody = "Task closed|Click for details...";
                    break;
                case "locked":
                    msgBody = "Task locked|Click for details...";
                    break;
                case "pending":
                    msgBody = isOutdated ?  "Task expired|Click for details..." : "Earn "+offerText+" here!"+"|Click for details...";
                    break;
                case "delivered":
                    msgBody = "Task delivered|Click for details...";
                    break;
                case "rewarded":
                    msgBody = "Task rewarded|Click for details...";
                    break;
                case "uploaded":
                    msgBody = "Task uploaded|Click for details...";
                    break;
                default:
                    break;
                }
            }
        }
        return msgBody;
    }

    String convertLocalToUtc (String par_DateUtc){

        // Parses with deviceInfo.dateFormat and re-emits with deviceInfo.utcDateFormat. Input that
        // does not parse is returned unchanged.
        Date date      = new Date();
        String dateString = par_DateUtc;

        try {
            date = deviceInfo.dateFormat.parse(par_DateUtc);
            dateString = deviceInfo.utcDateFormat.format(date);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return dateString;
    }


    String convertUtcToLocal (String par_DateLocal){

        // Reverse of convertLocalToUtc: parses with deviceInfo.utcDateFormat and re-emits with
        // deviceInfo.dateFormat. Unparsable input comes back unchanged.
        Date date      = new Date();
        String dateString = par_DateLocal;

        try {
            date = deviceInfo.utcDateFormat.parse(par_DateLocal);
            dateString = deviceInfo.dateFormat.format(date);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return dateString;
    }


    /**
     * Same pattern as parseRequestList without the _id read: each object element becomes an
     * ActivityLogEntry, dropped only when appAction is null, which happens when its build threw. A
     * missing app_action key gives "" and the entry is kept.
     */
    List <ActivityLogEntry> parseActivityLogList(JSONArray jsonArr) {

        String myPrefix = this.toString()+" myJsonArr_2_myActLogObjList(): ";
        logMessage(10, myPrefix, " --- START ");

        List <ActivityLogEntry> parsedList = new ArrayList<ActivityLogEntry>();

        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                JSONObject obj = jsonArr.getJSONObject(i);
                ActivityLogEntry row = new ActivityLogEntry(obj);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: a_id  = "+row.id);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: acti  = "+row.appAction);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: p_bou = "+row.amountBought);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: p_spe = "+row.amountSpent);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: p_ref = "+row.amountRefund);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: p_ear = "+row.amountEarned);
                logMessage(10, myPrefix," --- Loop: "+i +" RequObj: B_ear = "+row.bonusEarned);
                if (null != row.appAction) {
                    parsedList.add(row);
                }

            } catch (JSONException jx) {
                logMessage( 5, myPrefix, " --- EXCEPTION_JSON: "+jx.getMessage());
                jx.printStackTrace();
            } catch (Exception xx) {
                logMessage( 5, myPrefix, " --- EXCEPTION_JSON: "+xx.getMessage());
                xx.printStackTrace();
            }
        }

        logMessage(10, myPrefix, " --- END: List.size = "+parsedList.size());
        return parsedList;
    }

    /**
     * Copies the map's visible region and camera target into the viewport fields. googleMap must
     * be set, and the log line already dereferences it; GoogleMap calls such as getProjection must
     * run on the main thread. When the view spans the 180th meridian, mapLonL comes out greater
     * than mapLonR.
     */
    void fillCurrentMapCoords () {
        String myPrefix = this.toString()+" svsFillCurrentGMapCoord():";
        logMessage(9, myPrefix, " --- START "+googleMap.toString());

        mapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        currentLatLng = googleMap.getCameraPosition().target;
        northEastLatLng = mapBounds.northeast;
        southWestLatLng = mapBounds.southwest;
        mapLatT = northEastLatLng.latitude;
        mapLatB = southWestLatLng.latitude;
        mapLonR = northEastLatLng.longitude;
        mapLonL = southWestLatLng.longitude;

        logMessage(7, myPrefix, " --- END: LatLng_00: "+currentLatLng.toString());
    }

    // =============================================================================
    // ==============  SHARED PREFERENCES   ========================================
    // =============================================================================

    void saveDbUserToPrefs () {
        // Writes dbUser and the persisted AppUserState fields under the same keys
        // restoreDbUserFromPrefs reads, so a key renamed on one side loses that value on the next
        // start. Nothing is written while prefs is null, before initGlobals, and the debtor fields
        // and provider-specific credentials are not stored.
        String myPrefix = this.toString()+":svsAppDbUser_Save2SharedPrefs(): ";

        logMessage( 3, myPrefix, " --- saving dbUserXXX");

        if (prefs != null ) {
            SharedPreferences.Editor editorPrefs = prefs.edit();
            editorPrefs.putString("pref_dbUserId",           dbUser.id);
            editorPrefs.putInt("pref_dbUserBalance",         dbUser.balance);
            editorPrefs.putString("pref_dbUserState",        dbUser.state);

            editorPrefs.putString("pref_dbUserShared",       dbUser.shared);

            editorPrefs.putInt("pref_dbUser_RequUploCount",  dbUser.requestUploadCount);

            editorPrefs.putString("pref_dbUser_AddrPPal",    dbUser.payAddrPPal);
            editorPrefs.putString("pref_dbUser_AddrBTC",     dbUser.addrBtc);
            editorPrefs.putString("pref_dbUser_AddrLTC",     dbUser.addrLtc);
            editorPrefs.putString("pref_dbUser_AddrETH",     dbUser.addrEth);

            editorPrefs.putString("pref_dbUser_Nick",         dbUser.nick);

            editorPrefs.putBoolean("pref_appUser_isFound_inDB",      appUserState.isFoundInDb);
            editorPrefs.putBoolean("pref_appUser_isLogged_DONE",     appUserState.loggedIn);
            editorPrefs.putBoolean("pref_appUser_isLogged_STARTED",  appUserState.isLoggedStarted);

            editorPrefs.putBoolean("pref_appUser_isLogged_Google",   appUserState.isLoggedGoogle);
            editorPrefs.putBoolean("pref_appUser_isLogged_Twitter",  appUserState.isLoggedTwitter);
            editorPrefs.putBoolean("pref_appUser_isLogged_Fbook",    appUserState.isLoggedFbook);

            editorPrefs.putString("pref_appUser_logged_type",     appUserState.loggedType);
            editorPrefs.putString("pref_appUser_logged_userID",   appUserState.loggedUserId);
            editorPrefs.putString("pref_appUser_logged_userName", appUserState.userName);
            editorPrefs.putString("pref_appUser_logged_Email",    appUserState.loggedEmail);

            editorPrefs.putString("pref_appUser_logged_token",    appUserState.loggedToken);
            editorPrefs.putString("pref_appUser_logged_secret",   appUserState.loggedSecret);



            // apply queues the write in the background; commit then writes synchronously on this
            // thread, so the method returns with the values already on disk. commit's boolean
            // result is ignored.
            editorPrefs.apply();
            editorPrefs.commit();

            logMessage( 3, myPrefix, " --- saved: dbUserId              = "+ dbUser.id);
            logMessage( 3, myPrefix, " --- saved: dbUserBalance         = "+ dbUser.balance);
            logMessage( 3, myPrefix, " --- saved: dbUserState           = "+ dbUser.state);
            logMessage( 3, myPrefix, " --- saved: dbUserShared          = "+ dbUser.shared);
            logMessage( 3, myPrefix, " --- saved: dbUserRequCount       = "+ dbUser.requestUploadCount);

            logMessage( 3, myPrefix, " --- saved: appUser_isFound_inDB     = "+ appUserState.isFoundInDb);
            logMessage( 3, myPrefix, " --- saved: appUser_isLogged_DONE    = "+ appUserState.loggedIn);
            logMessage( 3, myPrefix, " --- saved: appUser_isLogged_STARTED = "+ appUserState.isLoggedStarted);
            logMessage( 3, myPrefix, " --- saved: appUser_isLogged_Google  = "+ appUserState.isLoggedGoogle);
            logMessage( 3, myPrefix, " --- saved: appUser_isLogged_Twitter = "+ appUserState.isLoggedTwitter);
            logMessage( 3, myPrefix, " --- saved: appUser_isLogged_Fbook   = "+ appUserState.isLoggedFbook);

            logMessage( 3, myPrefix, " --- saved: appUser_logged_type     = "+ appUserState.loggedType);
            logMessage( 3, myPrefix, " --- saved: appUser_logged_userID   = "+ appUserState.loggedUserId);
            logMessage( 3, myPrefix, " --- saved: appUser_logged_userName = "+ appUserState.userName);
            logMessage( 3, myPrefix, " --- saved: appUser_logged_Email    = "+ appUserState.loggedEmail);
            logMessage( 3, myPrefix, " --- saved: appUser_logged_token    = "+ appUserState.loggedToken);
            logMessage( 3, myPrefix, " --- saved: appUser_logged_secret   = "+ appUserState.loggedSecret);
            logMessage( 3, myPrefix, " --- saved dbUserXXX: done");
        }

    }


    /**
     * Loads what saveDbUserToPrefs stores, with defaults for missing keys; balance defaults to 0,
     * not the -1 of clearDbUser. If a key holds another type, its getter throws ClassCastException
     * and the catch stops the restore there, so fields read earlier have new values and later ones
     * keep their old ones.
     */
    void restoreDbUserFromPrefs () {
        String myPrefix = this.toString()+":svsAppDbUser_RestoreFromSharedPrefs(): ";

        logMessage( 3, myPrefix, " --- restoring dbUserXXX");

        if (prefs != null ) {
            try {
                dbUser.id = prefs.getString("pref_dbUserId", "NO_DB_USER_AUTH");
                dbUser.balance = prefs.getInt("pref_dbUserBalance", 0);
                dbUser.state = prefs.getString("pref_dbUserState", "active");

                dbUser.shared = prefs.getString("pref_dbUserShared", "0");

                dbUser.requestUploadCount = prefs.getInt("pref_dbUser_RequUploCount", 0);

                dbUser.payAddrPPal = prefs.getString("pref_dbUser_AddrPPal", "");
                dbUser.addrBtc = prefs.getString("pref_dbUser_AddrBTC", "");
                dbUser.addrLtc = prefs.getString("pref_dbUser_AddrLTC", "");
                dbUser.addrEth = prefs.getString("pref_dbUser_AddrETH", "");

                dbUser.nick = prefs.getString("pref_dbUser_Nick", "");

                appUserState.isFoundInDb = prefs.getBoolean("pref_appUser_isFound_inDB", false);
                appUserState.loggedIn = prefs.getBoolean("pref_appUser_isLogged_DONE", false);
                appUserState.isLoggedStarted = prefs.getBoolean("pref_appUser_isLogged_STARTED", false);

                appUserState.isLoggedGoogle = prefs.getBoolean("pref_appUser_isLogged_Google", false);
                appUserState.isLoggedTwitter = prefs.getBoolean("pref_appUser_isLogged_Twitter", false);
                appUserState.isLoggedFbook = prefs.getBoolean("pref_appUser_isLogged_Fbook", false);

                appUserState.loggedType = prefs.getString("pref_appUser_logged_type", "");
                appUserState.loggedUserId = prefs.getString("pref_appUser_logged_userID", "");
                appUserState.userName = prefs.getString("pref_appUser_logged_userName", "");
                appUserState.loggedEmail = prefs.getString("pref_appUser_logged_Email", "");

                appUserState.loggedToken = prefs.getString("pref_appUser_logged_token", "");
                appUserState.loggedSecret = prefs.getString("pref_appUser_logged_secret", "");

            } catch (Exception xx) {
                logMessage(3, this.toString(), " --- onStart: EXCEPTION: " + xx.getMessage());
            }


            // LOG FETCHED SP
            logMessage( 3, myPrefix, " --- fetched: dbUserId              = "+ dbUser.id);
            logMessage( 3, myPrefix, " --- fetched: dbUserBalance         = "+ dbUser.balance);
            logMessage( 3, myPrefix, " --- fetched: dbUserState           = "+ dbUser.state);
            logMessage( 3, myPrefix, " --- fetched: dbUserShared          = "+ dbUser.shared);
            logMessage( 3, myPrefix, " --- fetched: dbUserRequCount       = "+ dbUser.requestUploadCount);

            logMessage( 3, myPrefix, " --- fetched: appUser_isFound_inDB     = "+ appUserState.isFoundInDb);
            logMessage( 3, myPrefix, " --- fetched: appUser_isLogged_DONE    = "+ appUserState.loggedIn);
            logMessage( 3, myPrefix, " --- fetched: appUser_isLogged_STARTED = "+ appUserState.isLoggedStarted);
            logMessage( 3, myPrefix, " --- fetched: appUser_isLogged_Google  = "+ appUserState.isLoggedGoogle);
            logMessage( 3, myPrefix, " --- fetched: appUser_isLogged_Twitter = "+ appUserState.isLoggedTwitter);
            logMessage( 3, myPrefix, " --- fetched: appUser_isLogged_Fbook   = "+ appUserState.isLoggedFbook);

            logMessage( 3, myPrefix, " --- fetched: appUser_logged_type     = "+ appUserState.loggedType);
            logMessage( 3, myPrefix, " --- fetched: appUser_logged_userID   = "+ appUserState.loggedUserId);
            logMessage( 3, myPrefix, " --- fetched: appUser_logged_userName = "+ appUserState.userName);
            logMessage( 3, myPrefix, " --- fetched: appUser_logged_Email    = "+ appUserState.loggedEmail);
            logMessage( 3, myPrefix, " --- fetched: appUser_logged_token    = "+ appUserState.loggedToken);
            logMessage( 3, myPrefix, " --- fetched: appUser_logged_secret   = "+ appUserState.loggedSecret);
            logMessage( 3, myPrefix, " --- restored dbUserXXX: done");
        }

    }


    void clearDbUser () {
        // Mirrors the DbUser initial values; the debtor fields are left alone and nothing is
        // written to prefs.
        String myPrefix = this.toString()+" svsClearDbUser():";
        logMessage( 9, myPrefix, " --- START");

        dbUser.id       = "NO_DB_USER_AUTH";
        dbUser.balance  = -1;
        dbUser.state    = "active";

        dbUser.shared = "0";

        dbUser.requestUploadCount = 0;

        dbUser.nick           = "";
        dbUser.payAddrPPal     = "";
        dbUser.addrBtc        = "";
        dbUser.addrLtc        = "";
        dbUser.addrEth        = "";

        logMessage( 9, myPrefix, " --- END");
    }
}
