/*
 * Holds app-wide shared state in one eagerly built singleton whose public fields other code reads
 * and writes directly, and drives what the app runs in background and foreground. Moving to
 * background through setIsAppInForeground tears down discovery, database listeners, watchdogs,
 * caching and both servers; moving to foreground starts them again, while database reads are
 * restarted separately through watchForDbSettingsChanges. shouldRunDiscovery holds discovery off
 * for a short window after a factory reset, and performLogoutOperations swaps the signed-in user
 * for an anonymous session and clears stored identity.
 */
package com.cyvinor.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyvinor.comms.ApiServerManager;
import com.cyvinor.comms.LuciNotificationSocketManager;
import com.cyvinor.comms.WebServer;
import com.cyvinor.database.Db_AppSettings;
import com.cyvinor.database.Db_CpuIdLink;
import com.cyvinor.database.Db_SpotifyLogin;
import com.cyvinor.database.Db_UserSettings;
import com.cyvinor.utilities.Utilities;

import java.io.IOException;
import java.util.HashMap;

public class VsslGlobalState {

    ///region Singleton
    private static VsslGlobalState ourInstance = new VsslGlobalState();
    /**
     * The instance is built once during class initialisation, which the JVM runs only once, so no
     * locking is needed here.
     */
    public static VsslGlobalState getInstance() {
        return ourInstance;
    }
    private VsslGlobalState() {
        // Firebase accepts this setting only before the database instance is used in any other
        // way, so this class must be loaded, which happens on the first getInstance, before any
        // other database call.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
    ///endregion


    ///region Global Properties
    public FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAuth mAuth;
    public FirebaseAuth.AuthStateListener mAuthListener;

    //General - App State
    private boolean isAppInForeground;
    /**
     * Compared with the difference of two Utilities.getUtc() readings in shouldRunDiscovery, so it
     * shares that method's unit.
     */
    public final int SECONDS_TO_PAUSE_DISCOVERY_AFTER_FACTORY_RESET = 10;
    public long lastRegistrationPrompt_utc;
    public boolean haveSetupFirebase = false;
    public Activity lastActivity = null;
    /**
     * Zero means no pause is pending; shouldRunDiscovery puts it back to zero once the pause
     * window has passed.
     */
    public long lastFactoryReset_utc;
    public boolean shouldRunUrcDiscovery;
    public boolean shouldRunControl4Discovery;
    public boolean isShowingGoogleCastSetupActivity;
    public String appVersion = "";
    public Context applicationContext = null;
    public boolean allowGcastInteraction = false;

    //General - Comms
    public WebServer webserver = null;

    //General - Global Volume
    public int announcementVolume = Utilities.ANNOUNCEMENT_DEFAULT_VOLUME;
    /**
     * Starts at 0, but performLogoutOperations sets it, like announcementVolume, to the default
     * announcement volume.
     */
    public int newAnnouncementVolume = 0;

    //General - UserId
    public String userId = null;

    //General - Engineering Review Units
    public HashMap<String,String> reviewUnitSerials = null;

    //General - URL Launch
    public String urlLaunchIpString = null;

    //General - API Server / LUCI
    public LuciNotificationSocketManager luciSocketServer = null;

    //Database - Vssl App Settings
    public ValueEventListener appSettingsDbListener = null;

    //Database - Vssl User Settings
    public ValueEventListener userSettingsDbListener = null;

    //Database - Spotify Link
    public ValueEventListener spotifyLinkDbListener = null;

    //Database - Control Id Link
    public String linkedCpuId = null;
    public String linkedCpuHostname = null;
    public String linkedCpuIpAddress = null;
    public Boolean isControl4Visible = false;
    public Boolean isUrcVisible = false;

    //Spotify
    public Boolean isSpotifyLinked = false;

    ///endregion


    ///region Logic
    public boolean shouldRunDiscovery() {
        // With no factory reset recorded, discovery runs at once.
        if(lastFactoryReset_utc == 0)
            return true;

        // Strictly greater: with a reset at 1000, a reading of 1005 gives 5 and returns false,
        // 1010 gives 10 and still returns false, and 1011 gives 11 and passes.
        if(Utilities.getUtc() - lastFactoryReset_utc > SECONDS_TO_PAUSE_DISCOVERY_AFTER_FACTORY_RESET)
        {
            // Clearing the timestamp makes later calls return through the zero check without
            // reading the clock.
            lastFactoryReset_utc = 0;
            return true;
        }
        return false;
    }


    /**
     * ApiServerManager is looked up with whatever applicationContext holds at call time.
     */
    public void setIsAppInForeground(boolean isAppInForegroundParam) {
        ModuleManager moduleManager = ModuleManager.getInstance();
        ApiServerManager apiServerManager = ApiServerManager.getInstance(applicationContext);

        // Runs on every call, even when the foreground state does not change.
        moduleManager.saveZoneDataToDb();

        // Repeated calls with the same value start or stop nothing twice.
        boolean wasInForeground = isAppInForeground;

        isAppInForeground = isAppInForegroundParam;

        // Only a real transition acts: true after true, or false after false, changes nothing but
        // the saved zones.
        if(wasInForeground != isAppInForeground) {

            if (!isAppInForeground) {
                // Going to background: search, database listeners, watchdogs, module list, caching,
                // the web server and the LUCI socket server are all torn down, and zones are saved
                // again before the modules are cleared.
                moduleManager.stopModuleSearch();
                moduleManager.saveZoneDataToDb();
                Db_UserSettings.stop();
                Db_AppSettings.stop();
                Db_SpotifyLogin.stop();
                moduleManager.stopModuleWatchdog();
                apiServerManager.stopApiInterfaceWatchdog();
                moduleManager.clearAllModules();
                moduleManager.stopDbCaching();
                stopWebServer();
                stopLuciSocketServer();
            }
            else{
                // Start order is search first, then the LUCI socket server and web server, then
                // the watchdogs and caching; the database listeners stopped when going to
                // background are not restarted here.
                moduleManager.startModuleSearch();
                startLuciSocketServer();
                startWebServer();
                moduleManager.startModuleWatchdog();
                apiServerManager.startApiInterfaceWatchdog();
                moduleManager.startDbCaching();
            }
        }
    }

    public boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    private void startWebServer() {
        try {
            // Only one web server is kept, so a second start while one exists does nothing.
            if (VsslGlobalState.getInstance().webserver == null) {
                VsslGlobalState.getInstance().webserver = new WebServer(VsslGlobalState.getInstance().applicationContext);
                VsslGlobalState.getInstance().webserver.start();
            }
        } catch (IOException ioe) {
            // A failed start is only logged, and setIsAppInForeground carries on with its
            // remaining start steps.
            Log.e("Activity_Main", "Exception starting webserver: " + ioe);
        }
    }

    private void stopWebServer() {
        if(VsslGlobalState.getInstance().webserver != null) {
            VsslGlobalState.getInstance().webserver.stop();
            // Clearing the field lets the next startWebServer build a new server instead of
            // reusing the stopped one.
            VsslGlobalState.getInstance().webserver = null;
        }
    }

    private void startLuciSocketServer() {
        // When the flag is off no socket server is ever created, and stopLuciSocketServer skips
        // its work under the same flag.
        if(Utilities.ENABLE_INBOUND_LUCI_CONNECTION && VsslGlobalState.getInstance().luciSocketServer == null) {
            VsslGlobalState.getInstance().luciSocketServer = new LuciNotificationSocketManager();
        }
    }

    private void stopLuciSocketServer() {
        if(Utilities.ENABLE_INBOUND_LUCI_CONNECTION && VsslGlobalState.getInstance().luciSocketServer != null) {
            VsslGlobalState.getInstance().luciSocketServer.stop();
            VsslGlobalState.getInstance().luciSocketServer = null;
        }
    }

    /**
     * Signs the user out, stops the user-scoped database listeners, resets both announcement
     * volumes to the default, starts an anonymous sign-in, deletes the CPU id link and removes the
     * stored user id and keychain credentials. The app settings listener is left running.
     */
    public void performLogoutOperations() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signOut();
        Db_UserSettings.stop();
        Db_SpotifyLogin.stop();
        VsslGlobalState.getInstance().announcementVolume = Utilities.ANNOUNCEMENT_DEFAULT_VOLUME;
        VsslGlobalState.getInstance().newAnnouncementVolume = Utilities.ANNOUNCEMENT_DEFAULT_VOLUME;
        // signInAnonymously runs asynchronously, so the following steps run without waiting for
        // the anonymous session.
        firebaseAuth.signInAnonymously();
        Db_CpuIdLink.deleteLink();
        Utilities.removeUserIdFromPreferences();
        VsslGlobalState.getInstance().userId = null;
        Utilities.clearCredentialsFromKeychain();
    }

    /**
     * Starts reads of app settings, user settings, the CPU id link and the Spotify login; three of
     * these are stopped when the app goes to background, and setIsAppInForeground does not restart
     * them.
     */
    public void watchForDbSettingsChanges() {
        Db_AppSettings.getAppSettings();
        Db_UserSettings.readFromDb();
        Db_CpuIdLink.readFromDb();
        Db_SpotifyLogin.readFromDb();
    }
    ///endregion
}
