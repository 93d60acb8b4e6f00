/*
 * Holds device-wide state for the app in one eagerly created instance reached through
 * getInstance(): readiness flags, identifiers, time formats, network, location and storage fields.
 * svsDeviceInit() fills the time zone, date formats, Android id and configuration from the context
 * held by AppGlobals, so that context must be set first. fillNetworkData() and
 * svsCreateMediaStorageDir() set networkReady and storageReady as side effects. isReady() combines
 * those with gpsReady and cameraReady, which nothing in this class sets. Helpers post
 * notifications through the shared notification manager, delete files, report free storage and log
 * heap figures, all logging through AppGlobals.logMessage.
 */
package com.LorreLia.CamerLender;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Callers are expected to use the shared instance from getInstance(); the constructor is private
 * and only logs.
 */
public class DeviceState    extends AppCompatActivity    {
// Variables -----------------------------------------------------------------
private static DeviceState instance = new DeviceState();
    /**
     * Holds the result of the last isReady() call and stays false until that method runs.
     */
    boolean allReady     = false;
    boolean networkReady = false;
    boolean gpsReady     = false;
    boolean storageReady = false;
    boolean cameraReady  = false;
    /**
     * Neither this nor accountReady takes part in the allReady product in isReady(); both are only
     * logged there.
     */
    boolean phoneReady   = true;     // initially = true
    boolean accountReady = true;     // initially = true
    /**
     * Of the string fields below, this class fills only androidId, androidVersion and
     * timeZoneName; the rest keep their empty defaults unless set from outside.
     */
    String  accGoog       = "";
    String  accFb      = "";
    String  accTwi    = "";
    String  deviceId    = "";
    String  androidId    = "";
    String  androidVersion = "";
    String  carrierText  = "";
    String  simSerial   = "";
    String  simSubscriber = "";
    String  timeZoneName = "";
    /**
     * The fields from here to calendar stay null until svsDeviceInit() runs.
     */
    TimeZone           timeZone   = null;
    SimpleDateFormat   dateFormat = null;
    SimpleDateFormat   utcDateFormat = null;
    Calendar           calendar = null;
    /**
     * Static and public, so readers get it without the instance, but it is null before
     * svsDeviceInit().
     */
    public static Configuration configuration;
    /**
     * Assigned on every call to svsCreateMediaStorageDir() and null before the first one.
     */
    File       mediaDir;
    NetworkInfo networkInfo = null;          // Android.internet
    Boolean     connected  = false;         // Android.internet
    /**
     * Holds null when no non-loopback IPv4 address is found or the interface lookup throws.
     */
    String ipAddress = null;                 // Android.internet

    Location    location = null;

    LatLng      latLng = null;
    /**
     * Default to 0 until other code stores a position.
     */
    double      latitude  = 0;
    double      longitude = 0;
    /**
     * Fixed reference point; nothing in this class reads or changes these values.
     */
    double      homeLatitude  = + 41.40794440;
    double      homeLongitude = + 2.2133391;
    /**
     * Each label keeps the placeholder "?" until other code assigns one.
     */
    String      directionLabel = "?";
    String      proximityLabel = "?";
    String      orientationLabel = "?";
    /**
     * Incremented before each post, so the first notification gets id 2, the next 3, and so on.
     */
    int         notificationId = 1;

    /**
     * Taken once, when the static instance is built, and reused by every method.
     */
    AppGlobals appState = AppGlobals.getInstance();

// Methods -------------------------------------------------------------------
public static DeviceState getInstance()    {
    return instance;
}

/**
 * Posts a notification with the given title and text through appState.notificationManager, picking
 * the build path by SDK level, and gives each post a fresh id.
 */
void showNotification(Context context, String title, String text)    {
    String TAG = toString() + " svsSendNotification(): ";
    AppGlobals.logMessage(7, TAG, " --- START");

    String channelId;
    // Built on every call, but only the pre-O branch posts it.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setPriority(NotificationCompat.PRIORITY_MAX);

   notificationId++;
    // Copies the new id, so the notify calls below use the incremented value, for example 2 on the
    // first call.
    int icr = notificationId;

    // From Android O a notification needs a channel, so this branch builds its own Notification
    // with a channel id. Older versions post builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)    {
        // The app's name serves as both channel id and name, so every call posts to the one
        // channel registered by the first.
        channelId = appState.APP_NAME;
        AppGlobals.logMessage(9, TAG, " --- Andro.VERSION.high: int   = " + notificationId);
        AppGlobals.logMessage(9, TAG, " --- Andro.VERSION.high: ch_id = " + channelId);
        // Registering a channel whose id already exists is allowed by the platform, so repeating
        // this on every call does not fail.
        NotificationChannel notificationChannel = new NotificationChannel(
            channelId,
            channelId,
            NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Channel description");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        appState.notificationManager.createNotificationChannel(notificationChannel);
        // Uses the framework builder so setChannelId is available; the compat builder above is not
        // used on this branch.
        Notification notification = new Notification.Builder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setChannelId(notificationChannel.getId())
            .build();
        // A distinct id per call means a new post sits beside earlier ones instead of replacing
        // them.
        appState.notificationManager.notify(icr, notification);
    } else    {
        AppGlobals.logMessage(9, TAG, " --- Andro.VERSION.low: int = " + notificationId);
        appState.notificationManager.notify(icr, builder.build());
    }    // if
} // svsSendNotification()

/**
 * Removes the file if it exists. A null argument is logged and ignored, a missing file is skipped,
 * and a failed delete is only logged; no exception reaches the caller.
 */
void deleteFile(File file)    {
    String TAG = toString() + " deleteFile():";
    AppGlobals.logMessage(9, TAG, " --- START: file = " + file);
    if (file == null)    {
        AppGlobals.logMessage(5, TAG, " --- ERROR: ****** attempt to delete NULL file ****** ");
        return;
    } // if

    AppGlobals.logMessage(10, TAG, " --- File exists: " + file.exists());
    AppGlobals.logMessage(10, TAG, " --- File before deleting ");
    boolean deleted;

    if (file.exists())    {
        deleted = file.delete();
        if (deleted)    {
            AppGlobals.logMessage(10, TAG, " --- File DELETED ok");
        } else    {
            AppGlobals.logMessage(5, TAG, " --- File FAILED to delete !!!");
        } // if
    } // if
    AppGlobals.logMessage(10, TAG, " --- File after deleting file");
    AppGlobals.logMessage(10, TAG, " --- File exists: " + file.exists());
    AppGlobals.logMessage(10, TAG, " --- END");
} // deleteFile()

@SuppressWarnings("deprecation")    // using deprecated Calls
public long getAvailableBytes(int storageType)    {
    StatFs stat;
    // 1 = root (system) storage, anything else = external storage
    if (storageType == 1)    {
        stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
    } else    {
        stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
    } // if
    // The long cast comes before the multiply, so 2,000,000 blocks of 4096 bytes give
    // 8,192,000,000 rather than overflowing the int range, which ends at 2,147,483,647.
    return stat.getAvailableBlocks() * (long)stat.getBlockSize();
} // getAvailableBytes()

/**
 * Sets up the time-related fields and device identifiers, then logs them; it must run before code
 * that reads dateFormat, utcDateFormat, calendar or configuration.
 */
void svsDeviceInit()    {
    String TAG = toString() + " svsDeviceInit(): ";
    AppGlobals.logMessage(7, TAG, " --- START");
    // Both formats share a pattern with no zone suffix, so 12:00 local time at UTC+2 prints as
    // 12:00 here and 10:00 from utcDateFormat, and the strings alone cannot tell which zone was
    // used.
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    calendar = Calendar.getInstance();
    timeZone = calendar.getTimeZone();
    // Gives the short name for standard time, ignoring daylight saving.
    timeZoneName = timeZone.getDisplayName(false, TimeZone.SHORT);
    // appState.appContext must already be set when this runs.
    androidId = Settings.Secure.getString(appState.appContext.getContentResolver(),Settings.Secure.ANDROID_ID);
    androidVersion = String.valueOf(Build.VERSION.SDK_INT);

    // getting device configuration
    configuration = appState.appContext.getResources().getConfiguration();
    AppGlobals.logMessage(3, TAG, " --- AndroidId       = " + androidId);
    AppGlobals.logMessage(3, TAG, " --- AndroidVer      = " + androidVersion);
    AppGlobals.logMessage(3, TAG, " --- TimeZoneStr     = " + timeZoneName);
    AppGlobals.logMessage(7, TAG, " --- END");
} // svsDeviceInit()

/**
 * Recomputes allReady from the four flags and logs each permission's grant state. The permission
 * checks are only logged and do not change the result.
 */
boolean isReady()    {
    String TAG = toString() + " isReady(): ";
    AppGlobals.logMessage(7, TAG, " --- START");

    // The non-short-circuit & still reads all four flags, and the result is true only when every
    // one of them is true.
    allReady = gpsReady & networkReady & storageReady & cameraReady;
    AppGlobals.logMessage(9, TAG, " --- GRANTED ? Phone: " + (ContextCompat.checkSelfPermission(appState.appContext, Manifest.permission.READ_PHONE_STATE)     == PackageManager.PERMISSION_GRANTED));
    AppGlobals.logMessage(9, TAG, " --- GRANTED ? Accou: " + (ContextCompat.checkSelfPermission(appState.appContext, Manifest.permission.GET_ACCOUNTS)        == PackageManager.PERMISSION_GRANTED));
    AppGlobals.logMessage(9, TAG, " --- GRANTED ? Netwo: " + (ContextCompat.checkSelfPermission(appState.appContext, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED));
    AppGlobals.logMessage(9, TAG, " --- GRANTED ? Locat: " + (ContextCompat.checkSelfPermission(appState.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
    AppGlobals.logMessage(9, TAG, " --- GRANTED ? Stora: " + (ContextCompat.checkSelfPermission(appState.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED));
    AppGlobals.logMessage(9, TAG, " --- GRANTED ? Camer: " + (ContextCompat.checkSelfPermission(appState.appContext, Manifest.permission.CAMERA)                 == PackageManager.PERMISSION_GRANTED));

    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "Phone   : " + phoneReady);
    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "Account : " + accountReady);
    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "Network : " + networkReady);
    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "GPS     : " + gpsReady);
    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "Storage : " + storageReady);
    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "Camera  : " + cameraReady);
    AppGlobals.logMessage(9, "svsDevice::isReady(): ", "ALL     = " + allReady);
    AppGlobals.logMessage(7, TAG, " --- END");
    return allReady;
}


/**
 * Stores the active network info, the connection state and the local IPv4 address, then sets
 * networkReady whatever the connection state turned out to be.
 */
void fillNetworkData()    {
    String TAG = toString() + " svsFillNetwData(): ";
    AppGlobals.logMessage(7, TAG, " --- START");
    AppGlobals.logMessage(3, TAG, " --- NETWORK.info1 = " + appState.connectivityManager.toString());
    networkInfo = appState.connectivityManager.getActiveNetworkInfo();
    AppGlobals.logMessage(3, TAG, " --- NETWORK.info2 = " + networkInfo);
    NetworkInfo activeInfo = appState.connectivityManager.getActiveNetworkInfo();
    // Counts a network that is still connecting as connected; when there is no active network, the
    // result is false.
    connected = activeInfo != null && activeInfo.isConnectedOrConnecting();
    AppGlobals.logMessage(3, TAG, " --- NETWORK.conn3 = " + connected);
    if (!connected)    {
        // if we are not connected to network...
        AppGlobals.logMessage(3, TAG, " --- NET not connected - TODO: popUp for Networking !!!!!!");
    } else    {
        AppGlobals.logMessage(9, TAG, " --- NET is connected");
    } // if
    // The address lookup runs even when not connected, in which case it may return null.
    ipAddress = svsGetMyIp();
    AppGlobals.logMessage(3, TAG, " --- NETWORK.info.IP = " + ipAddress);

    networkReady = true;
    AppGlobals.logMessage(7, TAG, " --- END");
} // svsFillNetworkData()


String svsGetMyIp()    {
    String TAG = toString() + " svsGetMyIP(): ";
    String ipString = null;
    String ipAddr  = "";
    AppGlobals.logMessage(7, TAG, " --- START");

    try    {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )    {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )    {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)    {
                    ipAddr = inetAddress.getHostAddress();

                    AppGlobals.logMessage(9, TAG, " --- IP=" + ipAddr);
                    return ipAddr;
                } // if
            } // for
        } // for
    } catch (SocketException ex)    {
        // A failed interface listing is logged, and the method falls through to return null.
        AppGlobals.logMessage(5, TAG, " --- EXCEPTION: " + ex.getMessage());
    } // try

    AppGlobals.logMessage(7, TAG, " --- END");
    return ipString;
} // svsGetMyIP()

/**
 * Points mediaDir at AppGlobals.mediaFolderName under the external storage root, creates it when
 * needed and sets storageReady once the directory exists.
 */
void svsCreateMediaStorageDir()    {
// Create the storage directory if it does not exist
    String TAG = toString() + " svsCreateMediaStorageDir(): ";
    AppGlobals.logMessage(7, TAG, " --- START");

    mediaDir = new File(Environment.getExternalStorageDirectory(), AppGlobals.mediaFolderName);
    // These log lines show the public pictures directory only for diagnostics; mediaDir is not
    // placed under it.
    AppGlobals.logMessage(9, TAG, " --- Env.Ext:       " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    AppGlobals.logMessage(9, TAG, " --- Env.Ext.exist: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists());
    AppGlobals.logMessage(9, TAG, " --- Dir:           " + mediaDir.toString());
    AppGlobals.logMessage(9, TAG, " --- Dir.exists:    " + mediaDir.exists());
    AppGlobals.logMessage(9, TAG, " --- DirPath:       " + mediaDir.getPath());
    AppGlobals.logMessage(9, TAG, " --- DirAbsPath:    " + mediaDir.getAbsolutePath());
    AppGlobals.logMessage(9, TAG, " --- paren_Dir:     " + mediaDir.getParent());
    AppGlobals.logMessage(9, TAG, " --- paren_DirF:    " + mediaDir.getParentFile());
    AppGlobals.logMessage(9, TAG, " --- paren_DirF.ex: " + mediaDir.getParentFile().exists());
    String resultMsg = " --- PARENT_DIR = NOT null = EXISTS";
    if (mediaDir.getParentFile() == null)    {
        AppGlobals.logMessage(9, TAG, " --- PARENT_DIR = null, create dirS ");
        mediaDir.getParentFile().mkdirs();
        resultMsg = " --- PARENT_DIR = null, create dirS OK";
    } // if
    AppGlobals.logMessage(9, TAG, resultMsg);

    // Create the storage directory(pictures) if it does not exist
    if (!mediaDir.exists())    {
        AppGlobals.logMessage(5, TAG, " --- Dir NOT exists !!! " + mediaDir);
        // mkdirs also creates missing parents. On failure storageReady keeps its previous value,
        // so it is not reset to false.
        if (!mediaDir.mkdirs())    {
            AppGlobals.logMessage(5, TAG, " --- Dir NOT exists,  create dir FAILED: " + appState.mediaFolderName);
        } else    {
            AppGlobals.logMessage(9, TAG, " --- Dir NOT existed, create dir SUCCESS: " + appState.mediaFolderName);
            storageReady = true;
        } // if ()
    } else    {
        AppGlobals.logMessage(9, TAG, " --- Dir exists: " + appState.mediaFolderName);
        storageReady = true;
    } // if ()

    if (!mediaDir.getParentFile().exists() && !mediaDir.getParentFile().mkdirs())    {
        AppGlobals.logMessage(9, TAG, " --- E ");
    } else    {
        AppGlobals.logMessage(9, TAG, " --- A ");
        // An IOException from createNewFile is printed and swallowed, so callers see no failure
        // from this step.
        try    {
            AppGlobals.logMessage(9, TAG, " --- B ");
            mediaDir.createNewFile();
            AppGlobals.logMessage(9, TAG, " --- C ");
        } catch (IOException e)    {
            AppGlobals.logMessage(9, TAG, " --- D ");
            e.printStackTrace();
        } // try
    } // if

    AppGlobals.logMessage(7, TAG, " --- END");
} // svsCreateMediaStorageDir()

/**
 * Logs heap figures before and after asking for garbage collection; the gc calls are only
 * requests, so the after values may not differ.
 */
void cleanMemory()    {
    String TAG = toString() + " cleanMemory():";
    AppGlobals.logMessage(9, TAG, " --- START: ");
    // Integer division gives whole MiB and drops the remainder, so a 268,435,456-byte limit logs
    // as 256.
    long before_max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
    long before_tot = Runtime.getRuntime().totalMemory() / 1024 / 1024;
    long before_fre = Runtime.getRuntime().freeMemory() / 1024 / 1024;
    AppGlobals.logMessage(9, TAG, " --- before: max = " + before_max);
    AppGlobals.logMessage(9, TAG, " --- before: tot = " + before_tot);
    AppGlobals.logMessage(9, TAG, " --- before: fre = " + before_fre);
    // Max minus total plus free is what the heap could still hand out; with max 256, total 40 and
    // free 10 it logs 226.
    AppGlobals.logMessage(9, TAG, " --- before: ava = " + (before_max - before_tot + before_fre));
    System.gc();
    Runtime.getRuntime().gc();
    long after_max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
    long after_tot = Runtime.getRuntime().totalMemory() / 1024 / 1024;
    long after_fre = Runtime.getRuntime().freeMemory() / 1024 / 1024;
    AppGlobals.logMessage(9, TAG, " --- after: max = " + after_max);
    AppGlobals.logMessage(9, TAG, " --- after: tot = " + after_tot);
    AppGlobals.logMessage(9, TAG, " --- after: fre = " + after_fre);
    AppGlobals.logMessage(9, TAG, " --- after: ava = " + (after_max - after_tot + after_fre));
    AppGlobals.logMessage(9, TAG, " --- END: ");
} // cleanMemory()


/**
 * Runs once, when the static instance field is initialised, and only writes banner lines to the
 * log.
 */
private DeviceState()    {
    Log.d(toString() + " CONSTRUCTOR(): ", " --- @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
    Log.d(toString() + " CONSTRUCTOR(): ", " --- @@@@@@@@@   svsDevice   @@@@@@@@@");
    Log.d(toString() + " CONSTRUCTOR(): ", " --- @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
} // DeviceState()

}    // class DeviceState
