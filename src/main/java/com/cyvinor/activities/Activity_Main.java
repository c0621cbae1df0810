/*
 * Runs the home screen: a drawer-navigated list of the enabled modules from ModuleManager, shown
 * through Adapter_Main, plus app-wide startup and Firebase sign-in. onCreate starts crash
 * reporting and analytics, does the one-time auth setup (cached email and password, else
 * anonymous), then builds the toolbar, drawer menu and list. onResume attaches the auth listener
 * and the EventBus subscription and onStop removes them, guarded by isWatchdogRunning so each
 * attach is matched by one detach. Most bus events lead to checkZones, which reloads modules,
 * opens the search screen when none are enabled, and then prompts for cast setup or device
 * registration.
 */
package com.cyvinor.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.cyvinor.BroadcastEvents.Event_AllowGcastInteractionChanged;
import com.cyvinor.BroadcastEvents.Event_AnalogPlayingChanged;
import com.cyvinor.BroadcastEvents.Event_LibreSourceChanged;
import com.cyvinor.BroadcastEvents.Event_LuciSongMetaDataChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleVolume;
import com.cyvinor.BroadcastEvents.Event_MuteChanged;
import com.cyvinor.BroadcastEvents.Event_PartyZoneMembershipChanged;
import com.cyvinor.BroadcastEvents.Event_PlayStateChanged;
import com.cyvinor.BroadcastEvents.Event_RealMapChanged;
import com.cyvinor.BroadcastEvents.Event_RouterEvent;
import com.cyvinor.BroadcastEvents.Event_ShouldRunControl4DiscoveryChanged;
import com.cyvinor.BroadcastEvents.Event_ShouldRunUrcDiscoveryChanged;
import com.cyvinor.BroadcastEvents.Event_SpotifyLoginChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneAnalogInputNameChange;
import com.cyvinor.BroadcastEvents.Event_ZoneNameChange;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslButton;
import com.cyvinor.extensions.VsslLifeCycleHandler;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.CustomTypefaceSpan;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private FrameLayout mainView;
    private ListView listView;
    private Adapter_Main listAdapter;
    private ArrayList<VsslModule> modules;
    private NavigationView navigationView;
    /**
     * True while the auth listener and the EventBus subscription are attached; toggleEventListener
     * checks it so it never registers twice (EventBus throws on a second register of the same
     * subscriber) and never unregisters when nothing is registered.
     */
    private boolean isWatchdogRunning = false;

    public boolean isExternalStorageMounted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started first so the remaining steps of onCreate already run with crash reporting
        // active.
        Fabric.with(this, new Crashlytics());

        // Kept on the singleton global state rather than on this activity, so the instance
        // outlives any one Activity_Main.
        VsslGlobalState.getInstance().mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setupFirebase();


        Intent intent = getIntent();
        intent.getAction();
        // A launch URL, as when a link opened the app, is handed to parseLaunchUrl; a plain
        // launcher start carries no data and skips this.
        Uri data = intent.getData();
        if (data != null) {
            Utilities.parseLaunchUrl(data);
        }


        // register the application lifecycle callbacks
        VsslLifeCycleHandler lifeCycleHandler = new VsslLifeCycleHandler();
        // One handler object receives both activity lifecycle callbacks and component callbacks
        // (configuration and memory).
        getApplication().registerActivityLifecycleCallbacks(lifeCycleHandler);
        registerComponentCallbacks(lifeCycleHandler);





        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState sets the icon to
        // match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must follow the navigationView assignment, since it walks that view's menu.
        setupNavigationMenu();

        listView = (ListView) findViewById(R.id.mainListView);
        mainView = (FrameLayout) findViewById(R.id.content_main);
        // The content frame's foreground drawable starts fully transparent (alpha 0 of 255); the
        // frame is then handed to the adapter.
        mainView.getForeground().setAlpha(0);
        // Fills modules before the adapter is built, so the adapter receives the current enabled
        // list rather than a null field.
        loadModules();
        listAdapter = new Adapter_Main(listView, mainView, this, modules);
        listView.setAdapter(listAdapter);
        // While the parrot popup is showing, any touch on the floating overlay closes it and is
        // consumed by returning true; otherwise returning false lets the touch reach the views
        // beneath.
        findViewById(R.id.floatingWholeView).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if (listAdapter.isShowingParrot) {
                    listAdapter.closePopup();
                    return true;
                }
                return false;
            }
        });
        VsslGlobalState.getInstance().appVersion = Utilities.getAppVersion(this);
        // The application context is stored rather than this activity, so holding it globally does
        // not keep this activity alive.
        VsslGlobalState.getInstance().applicationContext = getApplicationContext();

        ImageButton parrotButton = (ImageButton)findViewById(R.id.parrotButton);
        parrotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAdapter.showParrotPopup();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // the user id is cached in the settings, pull it from there
        VsslGlobalState.getInstance().userId = Utilities.getUserIdFromPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Matches the attach in onResume; the isWatchdogRunning check makes this a no-op if
        // nothing was attached.
        toggleEventListener(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleEventListener(true);
        checkZones();

        // show the login button if they are a guest
        configureLoginButton();
    }

    /**
     * Shows the login button only for guests (null userId) with a 175 px layout height; otherwise
     * it is invisible with height 0 so it takes no space. The click listener is set again on every
     * resume, replacing the previous one.
     */
    private void configureLoginButton() {
        VsslButton loginButton = (VsslButton)findViewById(R.id.loginButton);
        if (VsslGlobalState.getInstance().userId == null) {
            loginButton.setVisibility(View.VISIBLE);
            loginButton.getLayoutParams().height = 175;
        } else {
            loginButton.setVisibility(View.INVISIBLE);
            loginButton.getLayoutParams().height = 0;
        }

        final Context mContext = this;
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(mContext, Activity_Login.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Passing true attaches and false detaches; because of the flag, a repeated call with the same
     * argument does nothing, e.g. a second onResume with no onStop in between.
     */
    private void toggleEventListener(boolean trueIfStart) {
        if (trueIfStart && !isWatchdogRunning) {
            // mAuthListener is created by setupFirebase during onCreate, so it exists by the time
            // onResume first gets here.
            VsslGlobalState.getInstance().mAuth.addAuthStateListener(VsslGlobalState.getInstance().mAuthListener);

            EventBus.getDefault().register(this);
            isWatchdogRunning = true;
        } else if (!trueIfStart && isWatchdogRunning) {
            if (VsslGlobalState.getInstance().mAuthListener != null) {
                VsslGlobalState.getInstance().mAuth.removeAuthStateListener(VsslGlobalState.getInstance().mAuthListener);
            }
            EventBus.getDefault().unregister(this);
            isWatchdogRunning = false;
        }
    }

    /**
     * The global haveSetupFirebase flag is set before any work, so later Activity_Main instances
     * skip creating another auth listener and repeating the sign-in while the global state keeps
     * the flag.
     */
    private void setupFirebase() {
        // only want to do this once...
        if (VsslGlobalState.getInstance().haveSetupFirebase) return;
        VsslGlobalState.getInstance().haveSetupFirebase = true;


        VsslGlobalState.getInstance().mAuth = FirebaseAuth.getInstance();

        // The listener only logs, and once a user is signed in starts watching database settings;
        // it has no effect until toggleEventListener attaches it.
        VsslGlobalState.getInstance().mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.i("Activity_Main", "onAuthStateChanged:signed_in:" + user.getUid());

                    // watch for DB setting changes
                    VsslGlobalState.getInstance().watchForDbSettingsChanges();
                } else {
                    // User is signed out
                    Log.i("Activity_Main", "onAuthStateChanged:signed_out");
                }
            }
        };

        // Sign-in starts here, so it happens at most once along with the rest of this one-time
        // setup.
        tryLoginWithCachedCredentials();
    }

    /**
     * Tries email and password from the keychain when both are present; if either is missing or
     * the sign-in fails, falls back to tryAnonymousLogin. Only a successful email sign-in writes
     * userId to global state.
     */
    public void tryLoginWithCachedCredentials() {
        String email = Utilities.getEmailFromKeychain();
        String password = Utilities.getPasswordFromKeychain();
        if (email == null || password == null) {
            tryAnonymousLogin();
            return;
        }

        VsslGlobalState.getInstance().mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // if sign in fails, fall back to an anonymous login

                        if (!task.isSuccessful()) {
                            Log.w("Activity_Main", "Login failed, using anon login");
                            tryAnonymousLogin();
                        } else {
                            FirebaseAuth firebaseAuth = VsslGlobalState.getInstance().mAuth;
                            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                            String userId = currentUser.getUid();

                            VsslGlobalState.getInstance().userId = userId;
                        }
                    }
                });
    }

    /**
     * Only logs the outcome and never sets userId, so after an anonymous sign-in the app still
     * treats the user as a guest (see configureLoginButton and the menu's fifth item).
     */
    public void tryAnonymousLogin() {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.signInAnonymously()

                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Activity_Main", "signInAnonymously", task.getException());
                        } else {
                            Log.d("Activity_Main", "signInAnonymously:onComplete:" + task.isSuccessful());
                        }
                    }
                });
    }

    /**
     * Sets visibility and the bold font on every top-level item and every submenu item; it runs
     * again on login-change events so visibility follows the current userId.
     */
    private void setupNavigationMenu()
    {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);

            // in the case of spotify, hide it for guests or when the feature is turned off
            if (i == 4 && (Utilities.HIDE_SPOTIFY_FEATURE || VsslGlobalState.getInstance().userId == null)) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0)
            {
                for (int j = 0; j < subMenu.size(); j++)
                {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }

            applyFontToMenuItem(item);
        }
    }

    /**
     * Rebuilds the title as a SpannableString with the custom typeface over its full length; the
     * font is loaded from assets on every call.
     */
    private void applyFontToMenuItem(MenuItem mi)
    {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/GothamBold.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // SPAN_INCLUSIVE_INCLUSIVE makes the span also cover text later inserted at either end.
        mNewTitle.setSpan(new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Only replaces the modules field; the screen changes only once the new list is passed to the
     * adapter with updateItems, as checkZones does.
     */
    private void loadModules()
    {
        ModuleManager moduleManager = ModuleManager.getInstance();

        this.modules = moduleManager.getEnabledModules();
    }

    /**
     * Does nothing while the app is in the background; otherwise runOnUiThread runs the refresh at
     * once when already on the UI thread (as from onResume and the main-thread bus handlers) or
     * posts it there.
     */
    private void checkZones()
    {
        // if the app is not in the foreground, no sense looking for errors
        if (!VsslGlobalState.getInstance().getIsAppInForeground()) return;

        final Context mContext = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadModules();
                listAdapter.updateItems(modules);

                // we must call notifyDataSetChanged because the adapter's list is getting reloaded
                listAdapter.notifyDataSetChanged();

                // show the search view if we have nothing to do...
                if (listAdapter.getCount() == 0)
                {
                    Intent intent = new Intent(mContext, Activity_Searching.class);
                    startActivity(intent);
                }

                // Runs after the refresh, so the prompts are based on the module state just
                // loaded.
                checkZonesForActionItems();
            }
        });
    }

    /**
     * Shows at most one prompt per call: cast setup takes priority, and only when none is pending
     * does it check registration, and then only for the first device returned.
     */
    private void checkZonesForActionItems()
    {
        ModuleManager moduleManager = ModuleManager.getInstance();

        // see if we have any Vssl Links that have not setup google cast yet
        if (moduleManager.getTotalZonesThatHaveNotSetupGoogleCast() > 0 && !VsslGlobalState.getInstance().isShowingGoogleCastSetupActivity) {
            // The global flag is set before starting the activity, so refreshes that follow do not
            // open it again.
            VsslGlobalState.getInstance().isShowingGoogleCastSetupActivity = true;
            startActivity(new Intent(this, Activity_ConfigureChromecast.class));

            return;
        }

        // otherwise, see if the first device needs to be 'registered'
        ArrayList<VsslModule> devices = moduleManager.getDevicesThatNeedRegistration();
        if (devices.size() <= 0) return;

        // Registration state is read from the party-zone module with the first device's serial; if
        // that module is not known, nothing is shown.
        VsslModule partyZoneMod = moduleManager.getModule(devices.get(0).vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
        if (partyZoneMod == null) return;

        // wait for the DB to be queried for this module before proceeding
        if (!partyZoneMod.hasCheckedDbForRegistration) return;
        // skip if we are already registered
        if (partyZoneMod.doesDbContainRegistration) return;

        long currentUtc = Utilities.getUtc();
        VsslGlobalState state = VsslGlobalState.getInstance();
        // if we have never prompted them, show a prompt right now
        if (state.lastRegistrationPrompt_utc == 0 ||
                currentUtc - state.lastRegistrationPrompt_utc > Utilities.PERIOD_BETWEEN_REGISTRATION_POPUP_SECONDS)
        {
            // show it!
            state.lastRegistrationPrompt_utc = currentUtc;

            // new Handler() binds to the current thread's looper, here the UI thread because
            // checkZones runs this inside runOnUiThread; the popup appears after 100 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    listAdapter.showRegistrationPopup();
                }
            }, 100);

            // we don't have any action here if they disregard it...
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // An open popup is closed and the back press consumed; otherwise an open drawer is closed,
        // and only with neither does the default back action run.
        if (listAdapter.isShowingPopup) {
            listAdapter.closePopup();
            return;
        } else if (listAdapter.isShowingPopup) {
            listAdapter.onBackPressed();
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every selection closes the drawer and returns true to mark the item handled; home does
        // nothing because this activity is the home screen.
        if (id == R.id.nav_home) {
            // do nothing, we are already here!
        } else if (id == R.id.nav_system_status) {
            Intent intent = new Intent(this, Activity_SystemStatus.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, Activity_Settings.class);
            startActivity(intent);
        } else if (id == R.id.nav_stop_all_music) {
            // Stop-all acts in place without leaving this screen and logs an analytics event.
            ModuleManager.getInstance().stopAllModulesPlayState();
            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.DisconnectAllZonesButtonClicked, this);
        } else if (id == R.id.nav_scheduled_music) {
            Intent intent = new Intent(this, Activity_Spotify.class);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the record-audio request is handled. An empty result array, as on a cancelled
        // request, falls to the denial branches. Denied with no rationale to show (the user chose
        // not to be asked again): explain, then open the app's system settings page. Denied
        // otherwise: explain only.
        if (requestCode == Utilities.REQUEST_PERMISSION_RECORD_AUDIO) {
            // if we got the permission, then display the popup (and avoid checking it twice)
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listAdapter.showParrotPopup();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                showFinishToast(getResources().getString(R.string.mic_permission_denied_explanation_string), true);
            } else {
                showFinishToast(getResources().getString(R.string.mic_permission_is_required_string), false);
            }
        }
    }

    /**
     * Shows a long toast, then after 3000 ms opens the app's system details page only when
     * showAppDetailPage is true, so the message is on screen before settings open.
     */
    private void showFinishToast(String message, final boolean showAppDetailPage) {
        Utilities.displayToast(this, message, Toast.LENGTH_LONG);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (showAppDetailPage) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }, 3000);
    }

    // event bus setup:

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleCountChanged e) {
        // Each of these events refreshes the list and the prompts through checkZones;
        // ThreadMode.MAIN delivers them on the UI thread.
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_PlayStateChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_LibreSourceChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_MuteChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleVolume e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AnalogPlayingChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneAnalogInputNameChange e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneNameChange e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_RealMapChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_PartyZoneMembershipChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AllowGcastInteractionChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_LuciSongMetaDataChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_RouterEvent e) {
        checkZones();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ShouldRunControl4DiscoveryChanged e) {
        // The event only says the flag changed; the search runs only when the global flag is now
        // true, and turning it off does nothing here.
        if (VsslGlobalState.getInstance().shouldRunControl4Discovery) {
            ModuleManager.getInstance().runControl4Search();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ShouldRunUrcDiscoveryChanged e) {
        // Same pattern as above: the search runs only when the global flag is now true.
        if (VsslGlobalState.getInstance().shouldRunUrcDiscovery) {
            ModuleManager.getInstance().runUrcSearch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_SpotifyLoginChanged e) {
        // Re-evaluates the menu so the fifth item's visibility follows the current login state.
        setupNavigationMenu();
    }
}
