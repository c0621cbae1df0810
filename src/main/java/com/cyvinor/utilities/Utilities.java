/*
 * Static helpers shared across the app: font lookup, unit and time conversions, launching other
 * apps and activities, storage paths, random port selection, launch-URL handling, and values kept
 * in SecurePreferences. The largest path is sound-file playback. playSoundFile builds a URL to
 * this phone's HTTP server, unmutes the target zones and waits for the device to wake if needed.
 * playSoundFile_doIt then sends the URL over the MCU socket or the Luci socket. Mutable static
 * fields such as VSSL_INBOUND_LUCI_PORT and the VsslGlobalState singleton hold state between
 * calls.
 */
package com.cyvinor.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cyvinor.R;
import com.cyvinor.activities.Activity_Main;
import com.cyvinor.activities.Activity_ZoneSettings;
import com.cyvinor.comms.LuciTcp;
import com.cyvinor.comms.NetworkUtilities;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.File;
import java.util.List;
import java.util.Random;

public class Utilities {

    // Global Constants
    public static final boolean RELEASE_BUILD = true;
    public static final boolean ALLOW_REMOTE_LOGIN = true;

    public static final int WAIT_BEFORE_LAUNCH_CONSECUTIVE_PINKNOISE_MILLIS = 1000;
    /**
     * Delay used by playSoundFile before starting playback on a module that is not powered on.
     */
    public static final int WAKE_DEVICE_WAIT_MILLIS = 5000;
    public static final byte DEFAULT_ON_VOLUME = 30;
    public static final byte PINK_NOISE_INITIAL_MAX_VOLUME = 50;
    public static final int LENGTH_PINK_NOISE_FILES_SECONDS = 30;
    public static final int PARROT_LONG_PRESS_MILLIS = 600;
    public static final int SECONDS_VSSL_STAYS_AWAKE = 900;
    public static final String PINK_NOISE_LEFT_FILENAME = "pinkNoiseLeft.mp3";
    public static final String PINK_NOISE_RIGHT_FILENAME = "pinkNoiseRight.mp3";
    /**
     * Age limit read by cleanupOldSoundFiles; it is compared against seconds parsed from each file
     * name's prefix.
     */
    public static final long EXPIRE_PARROT_FILE_SECONDS = 3600;
    public static final long SECONDS_IN_HOUR = 3600;
    public static final int PERIOD_BETWEEN_REGISTRATION_POPUP_SECONDS = 300;
    /**
     * Marker searched for by parseLaunchUrl; matching is case-insensitive because the URL is
     * lowercased first.
     */
    public static final String LAUNCH_URL_IP_STRING = "ip_address=";
    public static final int ANNOUNCEMENT_DEFAULT_VOLUME = 60;
    /**
     * Keys for the SecurePreferences entries read and written by the user ID and credential
     * helpers below.
     */
    public static final String PREFERENCES_USERID_KEY = "Vssl_preferences_userid_key";
    public static final String PREFERENCES_EMAIL_KEY = "Vssl_preferences_email_key";
    public static final String PREFERENCES_PASSWORD_KEY = "Vssl_preferences_password_key";

    /**
     * Zero means no port chosen yet; getRandomInboundPort fills it in.
     */
    public static int VSSL_INBOUND_LUCI_PORT;
    public static boolean HIDE_SPOTIFY_FEATURE = true;
    public static boolean ENABLE_API_SERVER_MONITOR = true;
    public static boolean ENABLE_INBOUND_LUCI_CONNECTION = false;
    public static int REQUEST_PERMISSION_RECORD_AUDIO = 1001;

    public static final boolean SHOW_LUCI_MSGS_DEBUG = false;
    public static final boolean SHOW_MCU_MSGS_DEBUG = false;
    public static final boolean SHOW_MSEARCH_DEBUG = false;
    public static final boolean SHOW_VSSLAPI_MSEARCH_DEBUG = false;

    public enum GothamFont {
        GothamBold,
        GothamMedium,
        GothamBook
    }

    /**
     * Returns 1, 2 or 3, the values the int overload of getFontTypefaceFromEnum switches on. The
     * final return 0 is reached only after dbcRequire has reported the case.
     */
    public static int getGothamFontEnum(GothamFont font_enum) {
        switch (font_enum) {
            case GothamBold:
                return 1;

            case GothamMedium:
                return 2;

            case GothamBook:
                return 3;
        }
        Utilities.dbcRequire(false, "Invalid GothamFont value");
        return 0;
    }


    /**
     * Reports a failed condition to Logcat and as a non-fatal Crashlytics exception. It does not
     * throw, so the caller keeps running after a failure.
     */
    public static void dbcRequire(boolean expr, String error_msg) {
        if (!expr) {
            Log.e("Utilities.dbcRequire", error_msg);

            Crashlytics.getInstance();
            Crashlytics.logException(new Exception("DbcRequire msg: " + error_msg));
        }
    }


    /**
     * Prefixes the message with whole seconds since the epoch; the milliseconds are truncated by
     * integer division.
     */
    public static void timestampDebugLog(String TAGstring, String msg) {
        long millis = System.currentTimeMillis();
        long secs = millis / 1000;
        Log.d(TAGstring, secs + ": " + msg);
    }


    /**
     * Returns 1 / (font_size * kern_val). For example, 12 and 0.5 give 1/6, about 0.1667. The
     * check only reports; the division still runs.
     */
    public static double getKernValue_em(double font_size, double kern_val) {
        double divide_denominator = font_size * kern_val;
        Utilities.dbcRequire(divide_denominator > 0, "Kern denominator is zero, divide by zero");
        return (1 / divide_denominator);
    }


    // Get pixel value from density-independent pixel value
    public static double getPixelValueFromDps(Context context, double dps) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.625 is 26.25, plus 0.5 is 26.75, which truncates to 26. The int is then
        // returned as a double.
        int valuePixels = (int) (dps * r.getDisplayMetrics().density + 0.5);
        return valuePixels;
    }


    // Launch another app from current app
    public static void launchAnotherApp(Context context, String pack) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(pack);
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=" + pack));
            context.startActivity(i);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }


    // Get UTC time - in milliseconds
    public static long getUtc_millis() {
        return System.currentTimeMillis();
    }


    // Get UTC time - in seconds
    public static long getUtc() {
        // Integer division truncates toward zero, dropping the fractional second.
        return getUtc_millis() / 1000;
    }


    public static Typeface getFontTypefaceFromEnum(Context context, int font_enum) {
        int font_string_id = R.string.gotham_bold_string; //assume bold case

        // Values other than 2 and 3 keep the bold default, so an unknown number never fails here.
        switch (font_enum) {
            case 1:
                //already set to bold
                break;
            case 2:
                font_string_id = R.string.gotham_medium_string;
                break;
            case 3:
                font_string_id = R.string.gotham_book_string;
                break;
        }

        String font_name = context.getResources().getString(font_string_id);
        // Loads assets/fonts/<name>.ttf, where the name comes from a string resource.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + font_name + ".ttf");
    }

    
    public static Typeface getFontTypefaceFromEnum(Context context, GothamFont gotham_font_enum) {
        int font_enum = Utilities.getGothamFontEnum(gotham_font_enum);
        return getFontTypefaceFromEnum(context, font_enum);
    }


    // Output Android Toast for user
    public static void displayToast(Context context, String message, int length) {

        Toast toast = Toast.makeText(context, message, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    // Get app version from PackageManager
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.w("Adapter_Settings", "Could not get app version");
        }

        // An empty string signals that the version could not be read.
        return "";
    }


    // Set up home button to return to the main activity
    public static void setupHomeButton(final Context context, ImageButton button) {

        // A null button is ignored, so callers can pass a view that may be absent from the layout.
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToHomeActivity(context);
                }
            });
        }
    }


    public static void returnToHomeActivity(Context context) {

        // Navigation happens only while the app is in the foreground; otherwise the call does
        // nothing.
        if (VsslGlobalState.getInstance().getIsAppInForeground()) {

            // Return to application root activity
            ((Activity) context).finishAffinity();


            // The cast above requires the context to be an Activity. finishAffinity closes it and
            // the activities below it in the task, so Activity_Main starts on a cleared stack.
            Intent intent = new Intent(context, Activity_Main.class);
            context.startActivity(intent);
        }
    }


    // Remove file extension from file name string
    public static String removeFileExtensionFromFileName(String name) {

        // Cuts at the first dot, so "a.b.mp3" becomes "a". A name with no dot is returned
        // unchanged.
        int position = name.indexOf(".");

        if (position != -1) {
            name = name.substring(0, position);
        }

        return name;
    }


    public static File getExternalStoragePath(Context context) {

        return context.getExternalFilesDir(null);
    }


    public static boolean isExternalStorageAvailable(Context context) {

        // The storage state is checked for the app-specific directory from getExternalStoragePath,
        // not for storage as a whole.
        String state = Environment.getExternalStorageState(Utilities.getExternalStoragePath(context));

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }


    public static void playSoundFile(final VsslModule module,
                                     Context context,
                                     String filename,
                                     final Boolean playToAllZones,
                                     final Boolean shouldUseLuciMessage) {

        String local_ip = NetworkUtilities.getMyIpAddress(context);
        // The device fetches the file from an HTTP server on port 8080 at this phone's IP address.
        final String url = "http://" + local_ip + ":8080/" + filename;

        final byte zone_number;

        // If announcements zone vsslModule, 0 represents all announcement zones
        if (playToAllZones) {

            zone_number = 0;
            // Zone number 0 addresses every zone. Every module sharing this device serial that is
            // muted is unmuted so the sound is heard on all of them.
            List<VsslModule> modules_list = ModuleManager.getInstance().getDeviceModules(module.vsslSerial, false, false);

            for (VsslModule vsslModule : modules_list) {
                if (vsslModule.isMute) {
                    vsslModule.mcuSocket.sendSetMute(vsslModule.portNumber, false);
                }
            }

        } else {

            zone_number = module.portNumber;

            if (module.isMute) {
                module.mcuSocket.sendSetMute(module.portNumber, false);
            }
        }


        // A module not yet on gets WAKE_DEVICE_WAIT_MILLIS to wake before the URL is sent.
        if (module.powerState != VsslModule.PowerState.On) {

            // new Handler() binds to the calling thread's Looper, so this path must be called from
            // a Looper thread such as the main thread. The announcement volume is read when the
            // delayed task runs, not when it is scheduled.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    playSoundFile_doIt(module, zone_number, (byte) VsslGlobalState.getInstance().announcementVolume, url, shouldUseLuciMessage);
                }
            }, WAKE_DEVICE_WAIT_MILLIS);

        } else {

            playSoundFile_doIt(module, zone_number, (byte) VsslGlobalState.getInstance().announcementVolume, url, shouldUseLuciMessage);
        }
    }


    private static void playSoundFile_doIt(VsslModule module, byte zone_number, byte announcement_volume, String url, Boolean shouldUseLuciMessage) {

        // Chooses the transport: the Luci socket, or a fade-URL command over the MCU socket that
        // includes the device type and volume.
        if (shouldUseLuciMessage) {

            playSoundFileUsingLuciMessage(module, zone_number, announcement_volume, url);
        }
        else {
            module.mcuSocket.sendSetFadeUrl(module.deviceType, zone_number,  announcement_volume, url);
        }
    }


    private static void playSoundFileUsingLuciMessage(VsslModule module, byte zone_number, byte announcement_volume, String url) {

        // Only single-zone playback is supported over Luci
        dbcRequire(zone_number != 0, "Luci file playback is only allowed to a single zone (e.g. pink noise)");

        // Turn repeat playing off
        module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.REPEAT, "OFF");

        // Play the file
        final String input_string = "DIRECT:" + url;
        module.luciSocket.send_mb41_browseControlCommand(LuciTcp.MB41_BrowseControlKeyCode.PLAY_ITEM, input_string);

    }


    // Remove parrot files older than one hour
    public static void cleanupOldSoundFiles(final Context context) {

        // File listing and deletion run on a separate thread so the caller is not blocked.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                long now = Utilities.getUtc();
                String dirPath = Utilities.getExternalStoragePath(context).toString();
                File f = new File(dirPath);
                File file[] = f.listFiles();

                for (int i = 0; i < file.length; i++) {

                    String name = file[i].getName();
                    // Names are expected as "<createdSeconds>_...". Files with no underscore are
                    // kept. For example, a file created at 1000 with now at 5000 has age 4000,
                    // which exceeds 3600, so it is deleted.
                    int position = name.indexOf("_");
                    if (position != -1) {
                        String left = name.substring(0, position);
                        long createdSeconds = Integer.valueOf(left);
                        long age = now - createdSeconds;
                        if (age > EXPIRE_PARROT_FILE_SECONDS) {
                            file[i].delete();
                        }
                    }
                }
            }
        });

        thread.start();
    }


    public static void getRandomInboundPort(boolean force_new) {


        // The current port is kept unless a new one is forced or none has been chosen yet.
        if (force_new || VSSL_INBOUND_LUCI_PORT == 0) {

            VSSL_INBOUND_LUCI_PORT = Utilities.getRandomPort();
        }
    }


    public static int getRandomPort() {

        // Both bounds are inclusive, so the result lies in 47200..65535.
        return Utilities.vsslRandom(47200, 65535);
    }


    public static int vsslRandom(int min, int max) {

        Random rand = new Random();
        // The +1 makes max inclusive. For 47200..65535 the range is 18336, nextInt returns
        // 0..18335, and adding min gives 47200..65535.
        int range = max - min + 1;
        return rand.nextInt(range) + min;
    }


    public static void parseLaunchUrl(Uri url) {

        String lowered = url.toString().toLowerCase();

        int position = lowered.indexOf(Utilities.LAUNCH_URL_IP_STRING);
        if (position != -1) {

            lowered = lowered.substring(position + Utilities.LAUNCH_URL_IP_STRING.length());

            if (lowered.length() > 0) {
                VsslGlobalState.getInstance().urlLaunchIpString = lowered;
            }
        }
    }


    public static void checkLaunchUrlAgainstIp(final VsslModule module) {

        // A pending launch IP is cleared on its first match, so only one module's settings screen
        // is opened. NEW_TASK is required because the application context is not an Activity. The
        // port number is passed as a String extra.
        if (VsslGlobalState.getInstance().urlLaunchIpString != null) {

            if (module.ipAddressString.compareToIgnoreCase(VsslGlobalState.getInstance().urlLaunchIpString) == 0) {
                VsslGlobalState.getInstance().urlLaunchIpString = null;

                Context context = VsslGlobalState.getInstance().applicationContext;

                Intent launchActivity = new Intent(context, Activity_ZoneSettings.class);
                launchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchActivity.putExtra(context.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
                launchActivity.putExtra(context.getResources().getString(R.string.zone_number_intent_string), String.valueOf(module.portNumber));
                context.startActivity(launchActivity);
            }
        }
    }


    // Convert byte array object to hex string
    public static String byteArrayToHex(byte[] bytes) {

        // Capacity is two characters per byte. Java's %02x on a Byte formats negative values as
        // unsigned, so -1 gives "ff".
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for(byte b : bytes) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }


    public static void saveUserIdInPreferences(String userId) {

        // The user ID is stored under its own key; the getter returns null when nothing is stored.
        SecurePreferences.setValue(PREFERENCES_USERID_KEY, userId);
    }


    public static String getUserIdFromPreferences() {

        return SecurePreferences.getStringValue(PREFERENCES_USERID_KEY, null);
    }


    public static void removeUserIdFromPreferences() {

        SecurePreferences.removeValue(PREFERENCES_USERID_KEY);
    }


    /**
     * Email and password are kept under separate keys. The getters return null for any missing
     * entry, and the clear method removes both.
     */
    public static void storeCredentialsInKeychain(String email, String password) {

        SecurePreferences.setValue(PREFERENCES_EMAIL_KEY, email);
        SecurePreferences.setValue(PREFERENCES_PASSWORD_KEY, password);
    }


    public static void clearCredentialsFromKeychain() {

        SecurePreferences.removeValue(PREFERENCES_EMAIL_KEY);
        SecurePreferences.removeValue(PREFERENCES_PASSWORD_KEY);
    }


    public static String getEmailFromKeychain() {

        return SecurePreferences.getStringValue(PREFERENCES_EMAIL_KEY, null);

    }
    

    public static String getPasswordFromKeychain() {

        return SecurePreferences.getStringValue(PREFERENCES_PASSWORD_KEY, null);

    }
    

    // UNSIGNED CODE
    public static int getUnsignedByte(int value) {
        // Negative values are masked to their low 8 bits, so -1 gives 255 and -128 gives 128.
        // Non-negative values are returned unchanged, even above 255.
        if (value < 0) {
            return value &0xFF;
        }

        return value;
    }
}
