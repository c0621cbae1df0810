/*
 * Builds one list row per zone module, with modules sorted alphabetically, and wires each row's
 * controls to commands. Mute, play state, volume, input routing and stop go through the module's
 * mcuSocket, and previous/next go through its luciSocket. What a row shows depends on play state,
 * source, the module's realMap port, party-zone membership and group role; party members and group
 * slaves borrow their play/pause icon or metadata from the party zone or the group master. The
 * adapter also hosts the popups (Cast, Spotify, registration and the parrot voice recorder). They
 * share one popWindow field, an isShowingPopup flag that several row controls check before acting,
 * and a dimmed foreground overlay, and closePopup tears them down. The parrot popup records while
 * a long press is held in its list, then plays the file on release inside, either to one module or
 * to every visible device.
 */
package com.cyvinor.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.cyvinor.R;
import com.cyvinor.comms.LuciTcp;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.Comparator_VsslModuleAlphabetic;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.NamedInput;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.LibreSource;
import com.cyvinor.models.VsslModule.McuVolumeOffset;
import com.cyvinor.models.VsslModule.RealMap;
import com.cyvinor.models.VsslModule.VsslDeviceType;
import com.cyvinor.models.VsslModule.VsslPlayState;
import com.cyvinor.models.VsslModule.VsslSetPlayState;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.PicasoBlurTransformation;
import com.cyvinor.utilities.SoundRecorder;
import com.cyvinor.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Every row is rebuilt from the module's current fields on each getView call, so model changes
 * appear only after notifyDataSetChanged. The context is cast to Activity for popups and
 * permissions, and to Activity_Main for the parrot labels.
 */
public class Adapter_Main extends BaseAdapter {

    /**
     * Created anew by each showParrotPopup call. The parrot touch listener and the recording
     * methods use it, so they assume that popup has been shown first.
     */
    protected Adapter_Parrot adapterParrot;

    /**
     * Recording target for the parrot popup. When non-null at release, stopRecordingSoundFile
     * sends the recording to this module only and then resets the field to null; when null, it
     * sends to every visible device.
     */
    protected VsslModule parrotTouchModule = null;


    /**
     * Must be an Activity: the popups read its window manager, and permission requests and the
     * label updates cast it.
     */
    private Context mContext;
    /**
     * Holds the caller's own list, not a copy, so sorting here reorders the caller's list too.
     */
    private ArrayList<VsslModule> mDataSource;
    private LayoutInflater mInflater;
    /**
     * Anchor view for PopupWindow.showAtLocation; its window token places every popup.
     */
    private View listView;
    /**
     * Its foreground drawable supplies the dim overlay behind popups, and it holds the parrot
     * instruction text views read by the parrot code.
     */
    private FrameLayout foregroundView;
    private boolean isScrollEnabled;



    //-------------------------------------------------------
    // Class Constructors
    //-------------------------------------------------------
    public Adapter_Main(View mainlistView, FrameLayout foregroundView,
                        Context context, ArrayList<VsslModule> items) {

        this.isScrollEnabled = true;

        mContext = context;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listView = mainlistView;

        this.foregroundView = foregroundView;

        mDataSource = items;

        // Sorted once here and again in updateItems, so getItem positions always follow
        // alphabetical order.
        sortModules();
    }
    //-------------------------------------------------------


    private void sortModules() {
        // Collections.sort reorders mDataSource in place with the comparator's ordering. Because
        // the list is shared, the caller sees the new order as well.
        Collections.sort(mDataSource, new Comparator_VsslModuleAlphabetic());
    }

    /**
     * Swaps in and sorts the new list but does not notify the list; the caller must call
     * notifyDataSetChanged for rows to redraw.
     */
    public void updateItems(ArrayList<VsslModule> items) {
        mDataSource = items;

        sortModules();
    }
    //-------------------------------------------------------
    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable across a re-sort or an updateItems call.
        return position;
    }
    //-------------------------------------------------------
    public void setupRowNameLabel(VsslModule module, VsslTextView textView) {
        // Only Playing and Paused count as active; any other play state, including Stopped, greys
        // the zone name.
        if( (module.playState == VsslPlayState.Playing)||
                (module.playState == VsslPlayState.Paused)
                ) {
            // Normal black text if the zone is playing or paused:
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            textView.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
        }

    }

    //-------------------------------------------------------
    public void setupMuteButton(VsslModule module, ImageButton muteButton) {

        // getIdentifier looks up a drawable by name and returns 0 when none exists. Checking
        // isMute first means a zone that is both muted and playing still shows the mute icon.
        int imageResource = 0;

        if(module.isMute){
            // Mute is most important, so we check for that first:
            imageResource = mContext.getResources().getIdentifier("speaker_mute", "drawable", mContext.getPackageName());
        } else if((module.playState == VsslPlayState.Playing)||
                (module.playState == VsslPlayState.Paused)
                ){
            imageResource = mContext.getResources().getIdentifier("speaker", "drawable", mContext.getPackageName());
        } else {
            // If not playing, show gray icon:
            imageResource = mContext.getResources().getIdentifier("speaker_inactive", "drawable", mContext.getPackageName());
        }

        muteButton.setImageResource(imageResource);
    }

    //-------------------------------------------------------
    public void setupWholeRowButton(VsslModule module, Button wholeRowButton) {

        // The full-row button is live only when Cast interaction is off, the source is
        // GCastForAudio and the zone is Playing or Paused. In that case a tap anywhere on the row
        // opens the Cast popup instead of reaching the row's own controls.
        if((!VsslGlobalState.getInstance().allowGcastInteraction)&&
                (module.source == LibreSource.GCastForAudio)&&
                (
                        (module.playState == VsslPlayState.Playing)||
                                (module.playState == VsslPlayState.Paused)
                )

                ) {
            wholeRowButton.setEnabled(true);
            wholeRowButton.setVisibility(View.VISIBLE);

            // Open the Google Cast popup if user clicks on the row:
            wholeRowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isShowingPopup){
                        return;
                    }

                    // The outside touch that closed a popup also reaches the window behind and
                    // could reopen it at once. For example, a popup closed by an outside touch at
                    // t=10,000 ms followed by a row click at t=10,300 ms gives 300 < 500, so the
                    // click is ignored. A value of 0 means no outside close has happened yet.
                    if((lastPopupCloseOutside_utcMillis != 0)&&
                            ((Utilities.getUtc_millis() - lastPopupCloseOutside_utcMillis) < 500)) {
                        // If there was a click outside the popup (not inside the popup) in the last
                        // 500ms, then ignore the click:
                        return;
                    }

                    showChromeCastPopup();
                }
            });
        } else {
            // An invisible, disabled button takes no touches, so the row's own controls underneath
            // stay usable.
            wholeRowButton.setEnabled(false);
            wholeRowButton.setVisibility(View.INVISIBLE);
        }
    }


    //-------------------------------------------------------
    public void setupPlayPauseButton(VsslModule module, ImageButton playPauseButton) {
        int imageResource = 0;

        // The button can appear only for ports at or above rm_libre_1 other than rm_optical_in, or
        // for the party zone's port number. Analog ports below rm_libre_1 never get it.
        if((VsslModule.getRealMap(module.realMap) >= VsslModule.getRealMap(RealMap.rm_libre_1)&&
                VsslModule.getRealMap(module.realMap) != VsslModule.getRealMap(RealMap.rm_optical_in))||
                (module.portNumber == VsslModule.PARTY_ZONE_NUMBER)

                ) {

            if((module.playState == VsslPlayState.Playing)||
                    (module.playState == VsslPlayState.Paused)
                    ) {

                playPauseButton.setVisibility(View.VISIBLE);

                // Paused shows the play icon (tap resumes). Playing shows stop_border for Airplay,
                // because that source is stopped rather than paused, and pause for every other
                // source.
                if(module.playState == VsslPlayState.Paused) {
                    imageResource = mContext.getResources().getIdentifier("play", "drawable", mContext.getPackageName());
                } else {
                    // For a party member playing ExternalSource, the button is hidden when the
                    // party zone's Airplay source has stopped; in that branch imageResource stays
                    // 0.
                    VsslModule partyModule = ModuleManager.getInstance().getModule(module.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
                    if((partyModule != null)&&
                            (module.isInParty)&&
                            (module.source == LibreSource.ExternalSource)&&
                            (partyModule.source ==  LibreSource.Airplay)&&
                            (partyModule.playState == VsslPlayState.Stopped)
                            ){
                        // The party zone's Airplay source is stopped, so hide the play/pause button for
                        // the external source:
                        playPauseButton.setVisibility(View.INVISIBLE);
                    } else {
                        if(module.source == LibreSource.Airplay) {
                            imageResource = mContext.getResources().getIdentifier("stop_border", "drawable", mContext.getPackageName());
                        } else {
                            imageResource = mContext.getResources().getIdentifier("pause", "drawable", mContext.getPackageName());
                        }
                    }
                }

                // When the party-Airplay check hid the button, imageResource is still 0 here, and
                // setImageResource(0) clears the image.
                playPauseButton.setImageResource(imageResource);
            } else {
                playPauseButton.setVisibility(View.INVISIBLE);
            }

        } else {
            playPauseButton.setVisibility(View.INVISIBLE);
        }

    }

    //-------------------------------------------------------
    public void setupGroupButton(VsslModule module, ImageButton groupButton, VsslTextView groupLabel) {

        // Both views start hidden so each branch below only has to turn them on; the A1 return
        // leaves them hidden.
        groupButton.setVisibility(View.INVISIBLE);
        groupLabel.setVisibility(View.INVISIBLE);

        if(module.deviceType == VsslDeviceType.A1) {
            // We don't support groups on the A1!
            return;
        }

        // Nothing shows for a zone that is not playing. A playing zone keeps the button if it is
        // streaming or a group slave, but only streaming zones show the count label.
        if(module.isZonePlaying()) {
            groupButton.setVisibility(View.VISIBLE);

            if(module.isZoneStreaming()) {
                groupLabel.setVisibility(View.VISIBLE);
            } else {
                if(!module.isZoneGroupSlave()) {
                    // Zones that are neither streaming nor group slaves don't get a group button:
                    groupButton.setVisibility(View.INVISIBLE);
                }
            }

            // For the party zone, the label counts the party members for its device, e.g. three
            // members give "(3)"; with none it shows "(+)" as an invitation to add zones.
            if(module.isPartyZone) {
                ArrayList<VsslModule> partyZoneModules = ModuleManager.getInstance().getPartyZoneModules(module.vsslSerial);
                if(partyZoneModules.size() > 0) {
                    groupLabel.setText("(" + String.valueOf(partyZoneModules.size()) + ")");
                } else {
                    // There aren't any modules playing, so we don't show a count:
                    groupLabel.setText("(+)");
                }
            } else if(ModuleManager.getInstance().isModulePlayingInPartyZone(module)) {
                // The module is playing in the party zone, so we set the group label visibility
                // to invisible, because we don't allow groups in the party zone:
                groupLabel.setVisibility(View.INVISIBLE);
            } else {
                // This module is an audio source for a grouped zone, so we want to display the
                // number of slaves in that group, if any:
                int groupMasterCount = module.getGroupMasterCount();
                // A master with two slaves gets "(2)". A non-slave with no slaves gets "(+)", and
                // a slave keeps its button but hides the label.
                if(groupMasterCount > 0){
                    // This is a group master:
                    groupLabel.setText("(" + String.valueOf(groupMasterCount) + ")");
                } else {
                    if(module.isZoneGroupSlave()) {
                        // This is a slave zone, so we set its visibility to INVISIBLE
                        // in order to better line up the group buttons with the others:
                        groupLabel.setVisibility(View.INVISIBLE);
                    } else {
                        groupLabel.setText("(+)");
                    }
                }
            }
        }
    }

    //-------------------------------------------------------
    private void setupSourceTypeButton(VsslModule module, ImageButton sourceTypeButton) {

        int imageResource = 0;

        // The source icon is chosen from the realMap port. A value of 0 or below gives no icon
        // unless this is a playing or paused party zone.
        byte portNumber = VsslModule.getRealMap(module.realMap);

        //-------------------------------------------
        if((portNumber > 0)||
                ((module.isPartyZone)&&
                        ((module.playState == VsslPlayState.Playing)||
                                (module.playState == VsslPlayState.Paused)
                        )
                )
                ) {
            //-------------------------------------------
            if((module.isPartyZone)||
                    ((portNumber >= VsslModule.getRealMap(RealMap.rm_libre_1))&&
                            (portNumber != VsslModule.getRealMap(RealMap.rm_optical_in))
                    )
                    ) {
                //-------------------------------------------
                // Set the logo according to the Libre source:
                if(module.source != null) {
                    // A null source leaves imageResource at 0, so no icon and no click listener.
                    // The default case covers every other source, including ExternalSource.
                    switch (module.source) {
                        //---------------------------
                        case Airplay:
                            imageResource = mContext.getResources().getIdentifier("air_play", "drawable", mContext.getPackageName());
                            break;
                        //---------------------------
                        case GCastForAudio:
                            imageResource = mContext.getResources().getIdentifier("chromecast", "drawable", mContext.getPackageName());
                            break;
                        //---------------------------
                        case Spotify:
                            imageResource = mContext.getResources().getIdentifier("spotify_icon", "drawable", mContext.getPackageName());
                            break;
                        //---------------------------
                        default:
                            //-------------
                            if(module.isPartyZone) {
                                // The party zone gets no logo here
                            } else if((module.isInParty)&&
                                    (module.source == LibreSource.ExternalSource)
                                    ){
                                // This module plays an external source in the party zone, so show the party zone logo:
                                imageResource = mContext.getResources().getIdentifier("party_zone", "drawable", mContext.getPackageName());
                            } else {
                                imageResource = mContext.getResources().getIdentifier("digital", "drawable", mContext.getPackageName());
                            }
                            break;
                    }
                }
                //-------------------------------------------
            } else {
                imageResource = mContext.getResources().getIdentifier("analog", "drawable", mContext.getPackageName());
            }
        }
        //-------------------------------------------

        // Assign the image:
        sourceTypeButton.setImageResource(imageResource);
        // A click listener is attached only when an icon was set, so an empty button does nothing
        // when tapped.
        if (imageResource != 0) {
            sourceTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowingPopup) {
                        return;
                    }

                    // The port is read again from module.realMap at click time, so the action
                    // follows the module's state when tapped, not when the row was bound.
                    byte portNumber = VsslModule.getRealMap(module.realMap);

                    // Tapping acts only for the party zone or Libre-range ports. Only
                    // GCastForAudio and Spotify open a popup; other sources do nothing.
                    if ((module.isPartyZone) ||
                            ((portNumber > 0) &&
                                    (portNumber >= VsslModule.getRealMap(RealMap.rm_libre_1))
                            )
                    ) {
                        if (module.source != null) {
                            switch (module.source) {
                                case GCastForAudio:
                                    showChromeCastPopup();
                                    break;

                                case Spotify:
                                    showSpotifyPopup();
                                    break;

                                default:
                                    // Not supported yet.
                                    break;
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * True while any popup from this adapter is up. The mute, play/pause, group, whole-row and
     * source-icon handlers return early while it is set, and the volume slider swallows touches.
     */
    public boolean isShowingPopup;
    /**
     * Time of the last popup close caused by an outside touch, read by the whole-row click
     * debounce. The registration popup's outside close does not update it.
     */
    public long lastPopupCloseOutside_utcMillis;


    /**
     * Inflates the Cast layout, raises the dim overlay, shows a 255x268 dp popup 150 dp below the
     * top of the anchor's window, and wires its buttons. Each exit path goes through closePopup so
     * the flag, the overlay and popWindow are reset together.
     */
    private void showChromeCastPopup(){

        //-----------------------------
        // Setup the view components of the popup:
        //-----------------------------
        // Setup the popup view from the layout file:
        LayoutInflater layoutInflater
                = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_google_cast, null, false);

        //-----------------------------
        // Get the screen size:
        //-----------------------------
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        //-----------------------------
        // Setup the popup styling:
        //-----------------------------
        isShowingPopup = true;
        // setupForegroundShadow reads isShowingPopup, so the flag must be set just before this
        // call for the overlay to turn dark.
        setupForegroundShadow();

        final int WIDTH_dp = 255;
        final int HEIGHT_dp = 268;

        // The dp sizes are converted to pixels by Utilities.getPixelValueFromDps. The
        // constructor's focusable=true is overridden by the setFocusable(false) call further down,
        // since the last call wins.
        popWindow = new PopupWindow(
                popupView,
                (int)Utilities.getPixelValueFromDps(mContext, WIDTH_dp),
                (int)Utilities.getPixelValueFromDps(mContext, HEIGHT_dp),
                true
        );
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));

        popWindow.setTouchable(true);

        // Outside touches reach the interceptor below as ACTION_OUTSIDE, which closes the popup;
        // they also go on to the window behind.
        popWindow.setOutsideTouchable(true);

        popWindow.setFocusable(false);

        // Gravity.TOP with a y offset places the popup 150 dp down from the top of the anchor's
        // window, horizontally centred by the gravity.
        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int)Utilities.getPixelValueFromDps(mContext, 150));

        // Close the popup on touches outside of it:
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    // The time is recorded before closing so the row click that the same outside
                    // touch may trigger is caught by the 500 ms debounce.
                    lastPopupCloseOutside_utcMillis = Utilities.getUtc_millis();
                    closePopup();
                    return true;
                }

                return false;
            }
        });

        //-----------------------------

        ImageButton googleHomeIconButton = popupView.findViewById(R.id.googleHomeIconButton);
        googleHomeIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the external app first, then closes the popup, so the flag and overlay
                // are reset when the user returns.
                openGoogleHomeApp();
                closePopup();
            }
        });

        Button laterButton = popupView.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        Button goNowButton = popupView.findViewById(R.id.goNowButton);
        goNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleHomeApp();
                closePopup();
            }
        });
    }


    //-------------------------------------------------------
    private void showSpotifyPopup(){

        //-----------------------------
        // Setup the view components of the popup:
        //-----------------------------
        // Setup the popup view from the layout file:
        LayoutInflater layoutInflater
                = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_spotify, null, false);

        //-----------------------------
        // Get the screen size:
        //-----------------------------
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        //-----------------------------
        // Setup the popup styling:
        //-----------------------------
        isShowingPopup = true;
        setupForegroundShadow();

        final int WIDTH_dp = 255;
        final int HEIGHT_dp = 264;

        popWindow = new PopupWindow(
                popupView,
                (int)Utilities.getPixelValueFromDps(mContext, WIDTH_dp),
                (int)Utilities.getPixelValueFromDps(mContext, HEIGHT_dp),
                true
        );
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));

        popWindow.setTouchable(true);

        popWindow.setOutsideTouchable(true);

        popWindow.setFocusable(false);

        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int)Utilities.getPixelValueFromDps(mContext, 150));

        // Close the popup on touches outside of it:
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    // Stamps the close time, so the whole-row debounce also applies after this
                    // popup.
                    lastPopupCloseOutside_utcMillis = Utilities.getUtc_millis();
                    closePopup();
                    return true;
                }

                return false;
            }
        });

        //-----------------------------

        ImageButton iconButton = popupView.findViewById(R.id.iconButton);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpotifyApp();
                closePopup();
            }
        });

        Button laterButton = popupView.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        Button goNowButton = popupView.findViewById(R.id.goNowButton);
        goNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSpotifyApp();
                closePopup();
            }
        });
    }


    //-------------------------------------------------------
    private void openGoogleHomeApp() {
        // Delegates to Utilities.launchAnotherApp with the package id of the app to open.
        Utilities.launchAnotherApp(mContext, "com.google.android.apps.chromecast.app");
    }

    //-------------------------------------------------------
    private void openSpotifyApp() {
        Utilities.launchAnotherApp(mContext, "com.spotify.music");
    }


    //-------------------------------------------------------

    public void showRegistrationPopup(){

        //-----------------------------
        // Setup the view components of the popup:
        //-----------------------------
        // Setup the popup view from the layout file:
        LayoutInflater layoutInflater
                = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same popup structure at 255x250 dp. Its outside close skips the timestamp, so the
        // whole-row debounce does not cover it.
        final View popupView = layoutInflater.inflate(R.layout.popup_registration_prompt, null, false);

        //-----------------------------
        // Get the screen size:
        //-----------------------------
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        //-----------------------------
        // Setup the popup styling:
        //-----------------------------
        isShowingPopup = true;
        setupForegroundShadow();

        final int WIDTH_dp = 255;
        final int HEIGHT_dp = 250;

        popWindow = new PopupWindow(
                popupView,
                (int)Utilities.getPixelValueFromDps(mContext, WIDTH_dp),
                (int)Utilities.getPixelValueFromDps(mContext, HEIGHT_dp),
                true
        );
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));

        popWindow.setTouchable(true);

        popWindow.setOutsideTouchable(true);

        popWindow.setFocusable(false);

        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int)Utilities.getPixelValueFromDps(mContext, 150));

        // Close the popup on touches outside of it:
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    closePopup();
                    return true;
                }

                return false;
            }
        });

        //-----------------------------


        Button laterButton = popupView.findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        Button okButton = popupView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button starts Activity_Registration and then closes the popup.
                Intent intent = new Intent(mContext, Activity_Registration.class);
                mContext.startActivity(intent);
                closePopup();
            }
        });
    }


    //-------------------------------------------------------
    public void onBackPressed() {
        // Closes whichever popup is showing; does nothing when none is up.
        if(isShowingPopup){
            closePopup();
        }
    }

    //-------------------------------------------------------
    public boolean isShowingParrot;
    /**
     * The only live popup. Each show method replaces this reference, which is why the show paths
     * first make sure no other popup is open.
     */
    public PopupWindow popWindow;

    /**
     * Resets the parrot state first, then the flags, then the overlay, then dismisses the window.
     * Calling it with nothing open is harmless.
     */
    public void closePopup(){

        // closeParrotPopup checks isShowingParrot itself, so it has to run before that flag is
        // cleared below or the recording-timer callback would never be removed.
        if(isShowingParrot) {
            closeParrotPopup();
        }

        isShowingPopup = false;
        isShowingParrot = false;
        // The popup is closing, so update the foreground shadow:
        setupForegroundShadow();

        // The null check and reset let closePopup be called more than once, for example on release
        // and again on back press.
        if (popWindow != null) {
            popWindow.dismiss();
            popWindow = null;
        }
    }

    //-------------------------------------------------------
    public void setupForegroundShadow() {
        // Create a shadow on top of the view controller view to make the popup stand out more:
        Utilities.dbcRequire((foregroundView != null), "Looks like the foreground view was not setup");

        // Drawable alpha runs from 0 to 255, so 220 is about 86% opacity for the dim layer and 0
        // hides it entirely.
        if(isShowingPopup){
            foregroundView.getForeground().setAlpha(220);
        } else {
            foregroundView.getForeground().setAlpha(0);
        }
    }

    //-------------------------------------------------------
    public void openEditPartyZoneActivity(VsslModule module) {
        // Always opens the party zone editor for PARTY_ZONE_NUMBER on the module's device, even
        // when called from a member zone's row.
        Intent intent = new Intent(mContext, Activity_PartyZone.class);
        intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
        intent.putExtra(mContext.getResources().getString(R.string.zone_number_intent_string), String.valueOf(VsslModule.PARTY_ZONE_NUMBER));

        // Our default, just go back to the main screen on back pressed:
        intent.putExtra(mContext.getResources().getString(R.string.from_activity_intent_string), mContext.getResources().getString(R.string.main_activity_intent_string));

        mContext.startActivity(intent);
    }

    //-------------------------------------------------------
    public void openGroupActivity(VsslModule module) {
        // Passes the module's own port as the zone number; unlike the party editor, no
        // from-activity extra is added.
        Intent intent = new Intent(mContext, Activity_GroupView.class);
        intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
        intent.putExtra(mContext.getResources().getString(R.string.zone_number_intent_string), String.valueOf(module.portNumber));
        mContext.startActivity(intent);
    }

    //-------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        //-----------------------------

        final VsslModule module = (VsslModule) getItem(position);

        //-----------------------------
        View rowView = mInflater.inflate(R.layout.row_main_zone, parent, false);

        //-----------------------------
        Button wholeRowButton = rowView.findViewById(R.id.wholeRowButton);
        // Each getView call inflates a new row instead of reusing convertView, so no visibility or
        // listener left from another module carries over. The listeners below all capture this
        // row's final module.
        setupWholeRowButton(module, wholeRowButton);

        //-----------------------------
        final ImageButton muteButton = rowView.findViewById(R.id.MuteButton);
        // The icon is set from current state here, and the click handler redraws it right after
        // toggling.
        setupMuteButton(module, muteButton);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowingPopup){
                    return;
                }

                // Local state is flipped first, so the icon and the rebuilt list reflect the new
                // mute value before any reply from the device. The command carries the new value,
                // not a toggle.
                module.isMute = !(module.isMute);
                module.mcuSocket.sendSetMute(module.portNumber, module.isMute);

                Adapter_Main.this.setupMuteButton(module, muteButton);
                Adapter_Main.this.notifyDataSetChanged();
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.MuteButtonClicked, mContext);
            }
        });

        //-----------------------------
        // Manage the previous button:
        //-----------------------------
        ImageButton previousButton = rowView.findViewById(R.id.previousButton);
        // Skip/previous is offered only on Libre ports rm_libre_1 to rm_libre_7 for zones that are
        // not the party zone and not members of a party. Because of the outer !isPartyZone
        // test, the inner isPartyZone term is always false, and the party zone itself
        // falls through to the playing check.
        if((!module.isPartyZone)&&
                ((VsslModule.getRealMap(module.realMap) < VsslModule.getRealMap(RealMap.rm_libre_1))||
                (VsslModule.getRealMap(module.realMap) > VsslModule.getRealMap(RealMap.rm_libre_7))||
                (module.isPartyZone)||
                (ModuleManager.getInstance().isModulePlayingInPartyZone(module)))
                ) {
            // For this zone, we can't show the previous button:
            previousButton.setVisibility(View.INVISIBLE);
        } else if((module.isZonePlaying())&&
                (!module.isZoneGroupSlave())
                ) {
            // This zone can be used to display the previous button!
            previousButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.INVISIBLE);
        }
        // This listener and the next one send play-control codes on the module's luciSocket; the
        // button's visibility above decides whether the user can reach it.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.PREV, "");

                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.PrevSongButtonClicked, mContext);
            }
        });

        //-----------------------------
        // Manage the play/pause button:
        //-----------------------------
        final ImageButton playPauseButton = rowView.findViewById(R.id.playPauseButton);
        // A non-party module playing ExternalSource in the party zone shows the party zone's play
        // state, since that zone controls playback for all its members.
        if((!module.isPartyZone) &&
                (ModuleManager.getInstance().isModulePlayingInPartyZone(module)) &&
                (module.source == LibreSource.ExternalSource)
                ){
            // The module is playing in the party zone, so we either show a "paused" or a "playing" icon:
            VsslModule partyModule = ModuleManager.getInstance().getModule(module.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
            // Rebinding assumes the party zone exists; the click handler below instead logs a
            // warning and returns when it is missing.
            Utilities.dbcRequire((partyModule != null), "Why didn't we find the party zone");

            setupPlayPauseButton(partyModule, playPauseButton);

        } else {
            // The module is playing by itself or in a group, but for sure not in the party zone:
            setupPlayPauseButton(module, playPauseButton);
        }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowingPopup){
                    return;
                }

                // Starts with the row's module and switches to the party zone for members playing
                // ExternalSource, mirroring how the icon was chosen.
                VsslModule currentModule = module;

                if((!module.isPartyZone) &&
                        (ModuleManager.getInstance().isModulePlayingInPartyZone(module)) &&
                        (module.source == LibreSource.ExternalSource)
                        ){
                    // The selected module is playing in the party zone, so we act upon that:
                    currentModule = ModuleManager.getInstance().getModule(module.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
                    if(currentModule == null) {
                        Log.w("Adapter_Main", "Why didn't we find the party zone");
                        return;
                    }
                }

                // Paused goes to Playing with Resume. Playing goes to Stopped with Stop for
                // Airplay, or to Paused with Pause for anything else. Any other state sends
                // nothing, but the click is still logged and the icon redrawn.
                if(currentModule.playState == VsslPlayState.Paused) {
                    currentModule.playState = VsslPlayState.Playing;
                    currentModule.mcuSocket.sendSetPlayState(currentModule.portNumber,
                            currentModule.getVsslSetPlayState(VsslSetPlayState.Resume));

                } else if(currentModule.playState == VsslPlayState.Playing) {
                    if(currentModule.source == LibreSource.Airplay) {
                        // The play/stop button is used as a stop button for Airplay instead of the pause button:
                        currentModule.playState = VsslPlayState.Stopped;
                        currentModule.mcuSocket.sendSetPlayState(currentModule.portNumber,
                                currentModule.getVsslSetPlayState(VsslSetPlayState.Stop));
                    } else {
                        currentModule.playState = VsslPlayState.Paused;
                        currentModule.mcuSocket.sendSetPlayState(currentModule.portNumber,
                                currentModule.getVsslSetPlayState(VsslSetPlayState.Pause));
                    }
                }

                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.PlayPauseButtonClicked, mContext);
                // The icon is redrawn from the module acted on, the party zone for a party member,
                // as when the row was bound.
                setupPlayPauseButton(currentModule, playPauseButton);
            }
        });


        //-----------------------------
        // Manage the next button:
        //-----------------------------
        ImageButton nextButton = rowView.findViewById(R.id.nextButton);
        // Same rule as the previous button: hidden off the Libre range or for party members, shown
        // only for playing zones that are not group slaves.
        if((!module.isPartyZone)&&
                ((VsslModule.getRealMap(module.realMap) < VsslModule.getRealMap(RealMap.rm_libre_1))||
                (VsslModule.getRealMap(module.realMap) > VsslModule.getRealMap(RealMap.rm_libre_7))||
                (module.isPartyZone)||
                (ModuleManager.getInstance().isModulePlayingInPartyZone(module)))
                ) {
            // For this zone, we can't show the next button:
            nextButton.setVisibility(View.INVISIBLE);
        } else if((module.isZonePlaying())&&
                (!module.isZoneGroupSlave())
                ) {
            // This zone can be used to display the next button!
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.NEXT, "");

                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.NextSongButtonClicked, mContext);
            }
        });

        //-----------------------------
        // Manage the input source selection button:
        //-----------------------------
        ImageButton sourceSelectButton = rowView.findViewById(R.id.sourceSelectButton);

        // Shown only when the device has at least one named input, and hidden for the party zone
        // by the override below.
        if(!ModuleManager.getInstance().deviceHasNamedInputs(module.vsslSerial)) {
            // Inputs not named = no need for renaming data source names...
            sourceSelectButton.setVisibility(View.INVISIBLE);
        } else {
            sourceSelectButton.setVisibility(View.VISIBLE);
        }

        if(module.isPartyZone) {
            // It doesn't make sense to have source selection for the party zone:
            sourceSelectButton.setVisibility(View.INVISIBLE);
        }

        sourceSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unusedButtonView) {

                // Entry 0 is None, entries 1..n are the named inputs, and the last entry opens the
                // editor. The current selection is wrapped in dashes.
                final ArrayList<String> choices = new ArrayList<>();

                // None is marked as current when the zone has no input or its input has no local
                // name. For example, with rm_input_none the first entry reads "---  None  ---".
                if((module.analogInputSource != RealMap.rm_input_none)&&
                        (!ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, module.analogInputSource).isEmpty())
                        ){
                    choices.add(mContext.getResources().getString(R.string.none_string));
                } else {
                    choices.add("---  " + mContext.getResources().getString(R.string.none_string) + "  ---");
                }

                // Now add the rest (the inputs that actually have names):
                final List<NamedInput> namedInputs = ModuleManager.getInstance().getDeviceInputsThatHaveBeenNamed(module);

                for(NamedInput namedInput : namedInputs) {
                    if(namedInput.router == module.analogInputSource) {
                        choices.add("---  " + namedInput.name + "  ---");
                    } else {
                        choices.add(namedInput.name);
                    }
                }

                choices.add(mContext.getResources().getString(R.string.edit_inputs_string));

                // With three named inputs, choices has five entries: None, the three names, and
                // the edit entry at index 4.
                CharSequence[] charSequenceItems = choices.toArray(new String[choices.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(R.string.select_input_string);

                builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        RealMap newSourceRouter = null;

                        // For the five-entry example, which=0 picks rm_input_none, which=4 opens
                        // the editor, and which=2 maps to namedInputs.get(1). The which-1 offset
                        // skips the None entry.
                        if(which == 0) {
                            // This would be the <no input> case!
                            newSourceRouter = RealMap.rm_input_none;

                        } else if(which == (choices.size() - 1)) {
                            // The edit inputs are at the last index, so we open the UI to allow the user to edit them:
                            Intent intent = new Intent(mContext, Activity_AnalogInputNames.class);
                            intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);

                            // Our default, just go back to the main screen on back pressed:
                            intent.putExtra(mContext.getResources().getString(R.string.from_activity_intent_string),
                                    mContext.getResources().getString(R.string.main_activity_intent_string));

                            mContext.startActivity(intent);

                        } else {
                            // The index of a named input:
                            final NamedInput namedInput = namedInputs.get(which - 1);
                            newSourceRouter = namedInput.router;
                        }

                        // The editor branch leaves newSourceRouter null, so nothing is sent.
                        // Choosing the router already in use sends nothing either.
                        if((newSourceRouter != null)&&
                                (module.analogInputSource != newSourceRouter)
                                ) {
                            // The user changed the audio source router, so set the new source:
                            module.mcuSocket.sendSetRouter(module.portNumber, VsslModule.getRealMap(newSourceRouter));

                            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ChangedAnalogInputSource, mContext);
                        }
                    }
                });

                // create and show the alert dialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        //-----------------------------
        // Manage the group button:
        //-----------------------------
        ImageButton groupButton = rowView.findViewById(R.id.groupButton);
        VsslTextView groupLabel = rowView.findViewById(R.id.groupCountTextView);
        // Visibility and label come from setupGroupButton; the click handler below chooses which
        // screen opens.
        setupGroupButton(module, groupButton, groupLabel);
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unusedButtonView) {
                if(isShowingPopup){
                    return;
                }

                // Ordinary zones open the group view. The party zone and its members open the
                // party zone editor instead, since groups are not used in the party zone.
                if((!module.isPartyZone) &&
                        (!ModuleManager.getInstance().isModulePlayingInPartyZone(module))
                        ){
                    openGroupActivity(module);
                } else {
                    openEditPartyZoneActivity(module);
                }
            }
        });

        //-----------------------------
        VsslTextView rowNameLabel = rowView.findViewById(R.id.zoneName);
        rowNameLabel.setText(module.name);
        setupRowNameLabel(module, rowNameLabel);

        //-----------------------------
        final SeekBar seekbar = rowView.findViewById(R.id.volumeSlider);
        // The slider starts from the module's stored masterVolume. Dragging changes it only on
        // release.
        seekbar.setProgress(module.masterVolume);

        seekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    int curProgress;

                     @Override
                     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                     }

                     @Override
                     public void onStartTrackingTouch(SeekBar seekBar) {

                     }

                     @Override
                     public void onStopTrackingTouch(SeekBar seekBar) {
                         // Reading progress only in onStopTrackingTouch sends one volume command
                         // per drag instead of one per step.
                         curProgress = seekBar.getProgress();

                         // The progress is narrowed to a byte, which holds values 0 to 127
                         // unchanged. The local masterVolume is updated before sending, so a
                         // rebuilt row shows the new level.
                         module.masterVolume = (byte) curProgress;
                         // Sends the volume together with the module's Both offset, also narrowed
                         // to a byte.
                         module.mcuSocket.sendSetVolume(module.portNumber,
                                 module.masterVolume,
                                 (byte) module.getMcuVolumeOffset(McuVolumeOffset.Both));

                         FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.VolumeSliderAdjusted, mContext);
                     }
                 }
         );

        // Returning true consumes the touch, so the slider cannot be dragged while a popup is up.
        seekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isShowingPopup) {
                    return true;
                }

                return false;
            }
        });

        // Only Playing gets the teal track and black knob. Paused and every other state get grey,
        // and the check below can force grey again.
        if(module.playState == VsslPlayState.Playing) {
            // Here we can edit the colors of the default seekbar:
            seekbar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(mContext, R.color.light_teal), PorterDuff.Mode.SRC_IN);

            // For example, a zone with standbyVolume 60, isAnalogPlaying set and a realMap below
            // rm_libre_1 still ends up grey after this teal setup, because the later block
            // overrides it.
            seekbar.setThumb(mContext.getResources().getDrawable(R.drawable.knob_black));

        } else {
            // Make the color of the slider grey:
            seekbar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(mContext, R.color.cool_grey), PorterDuff.Mode.SRC_IN);

            // Set the color of the knob:
            seekbar.setThumb(mContext.getResources().getDrawable(R.drawable.knob_grey));
        }


        // Analog sources with a standby volume of 50 or more keep the grey slider, even while playing:
        if( (module.standbyVolume >= 50)&&
                (module.isAnalogPlaying)&&
                (VsslModule.getRealMap(module.realMap) < VsslModule.getRealMap(RealMap.rm_libre_1))
                ) {

            // Make the color of the slider grey:
            seekbar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(mContext, R.color.cool_grey), PorterDuff.Mode.SRC_IN);

            // Set the color of the knob:
            seekbar.setThumb(mContext.getResources().getDrawable(R.drawable.knob_grey));
        }

        //-----------------------------
        ImageButton sourceTypeButton = rowView.findViewById(R.id.SourceTypeButton);
        setupSourceTypeButton(module, sourceTypeButton);
        //-----------------------------
        configureSongMetaData(rowView, module);
        // Metadata, named input and stop button each hide their views first and then decide
        // visibility on their own.
        configureNamedInput(rowView, module);
        configureStopZoneButton(rowView, module);

        //-------------------------------
        // This part sets up the row dividers:
        View topDivider = rowView.findViewById(R.id.rowDivideViewTop);
        View bottomDivider = rowView.findViewById(R.id.rowDivideViewBottom);

        //-----------------------------
        // Select the divider drawables according to whether the zone is playing or paused:
        if( (module.playState == VsslPlayState.Playing)||
                (module.playState == VsslPlayState.Paused)
                )
        {
            // Playing or paused rows use the "playing" top and bottom dividers. Other rows use the
            // plain bottom-divider drawable for both edges.
            topDivider.setBackground(mContext.getResources().getDrawable(R.drawable.zone_row_top_divider_playing));
            bottomDivider.setBackground(mContext.getResources().getDrawable(R.drawable.zone_row_bottom_divider_playing));
        } else {
            topDivider.setBackground(mContext.getResources().getDrawable(R.drawable.zone_row_bottom_divider));
            bottomDivider.setBackground(mContext.getResources().getDrawable(R.drawable.zone_row_bottom_divider));
        }

        return rowView;
    }

    //-------------------------------------------------------
    private void configureSongMetaData(View zoneRowView, VsslModule module) {
        //-----------------------------
        // Manage the cover art and other metadata:
        //-----------------------------
        ImageView coverArtImageView = zoneRowView.findViewById(R.id.coverArtImageView);
        VsslTextView songNameTextView = zoneRowView.findViewById(R.id.songNameTextView);
        ImageView rowBackgroundImageView = zoneRowView.findViewById(R.id.rowBackgroundImageView);

        // All three views start hidden, so any early return below leaves the row without metadata.
        coverArtImageView.setVisibility(View.INVISIBLE);
        songNameTextView.setVisibility(View.INVISIBLE);
        rowBackgroundImageView.setVisibility(View.INVISIBLE);

        if(!module.isZonePlaying()) {
            // These are only used when the selected zone is playing!
            return;
        }

        //-----------------------------
        if((!module.isPartyZone)&&
                (ModuleManager.getInstance().isModulePlayingInPartyZone(module))
                ) {
            // The module is playing in the party zone, so we read the meta data from the
            // party zone instead:
            final VsslModule partyModule = ModuleManager.getInstance().getModule(module.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
            Utilities.dbcRequire((partyModule != null), "Could not get party zone");
            // Party members read metadata from the party zone. The group-slave check below then
            // runs on whichever module is now current.
            module = partyModule;
        }

        // A slave is redirected to the module on groupSlaveSourcePort of the same device. If that
        // master is missing, the views stay hidden.
        if(module.isZoneGroupSlave()) {
            // The meta data comes from the audio source master that the slave is grouped with:
            final VsslModule groupMaster = ModuleManager.getInstance().getModule(module.vsslSerial, module.groupSlaveSourcePort);
            if(groupMaster != null) {
                module = groupMaster;
            } else {
                Utilities.dbcRequire((groupMaster != null), "Could not get zone");
                return;
            }
        }

        String coverArtUrl = module.getCoverArtFromMetaData();

        // An empty URL, or the literal "null" in any case, means no art, so the cover and
        // background stay hidden.
        if( (coverArtUrl.length() > 0)&&
                (coverArtUrl.compareToIgnoreCase("null") != 0)
                ){

            coverArtImageView.setVisibility(View.VISIBLE);
            rowBackgroundImageView.setVisibility(View.VISIBLE);

            // Display the cover art URL in the image view:
            NetworkPolicy networkPolicy = NetworkPolicy.NO_CACHE;
            // These no-cache policies apply only to the module-served path below, so each rebind
            // fetches the art again even though its URL never changes.
            MemoryPolicy memoryPolicy = MemoryPolicy.NO_CACHE;

            // The metadata holds only a fixed name for this source, so the URL is rebuilt from the
            // address of the module in use, which after redirection may be the party zone or the
            // group master.
            if(coverArtUrl.compareToIgnoreCase(mContext.getResources().getString(R.string.airplay_coverart_string)) == 0) {
                // Airplay cover art is served by the module itself,
                // so we prepend the address of the module:

                final String myCoverArtUrl = "http://" + module.ipAddressString +
                        "/" + mContext.getResources().getString(R.string.airplay_coverart_string);

                // The blurred background is requested only after the rounded cover loads
                // successfully. On error, the cover view is left visible with nothing loaded into
                // it.
                Picasso.with(mContext)
                        .load(myCoverArtUrl)
                        .networkPolicy(networkPolicy)
                        .memoryPolicy(memoryPolicy)
                        .transform(new RoundedCornersTransformation(30, 0)) //(int radius, int margin)
                        .into(coverArtImageView,
                                new Callback() {
                                    public void onSuccess() {
                                        Picasso.with(mContext)
                                                .load(myCoverArtUrl)
                                                .networkPolicy(networkPolicy)
                                                .memoryPolicy(memoryPolicy)
                                                .transform(new PicasoBlurTransformation(mContext))
                                                .into(rowBackgroundImageView);
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                }
                        );

            } else {
                // Same two-stage load for an ordinary URL, using Picasso's default caching.
                Picasso.with(mContext)
                        .load(coverArtUrl)
                        .transform(new RoundedCornersTransformation(30, 0)) //(int radius, int margin)
                        .into(coverArtImageView,
                                new Callback() {
                                    public void onSuccess() {
                                        Picasso.with(mContext)
                                                .load(coverArtUrl)
                                                .transform(new PicasoBlurTransformation(mContext))
                                                .into(rowBackgroundImageView);
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                }
                        );

            }
        }


        //-----------------------------
        String songTitle = module.getSongTitleFromMetaData();

        // A title of "null - null" in any case is treated as missing. A real title also shows the
        // background view, even when no art loaded.
        if( (songTitle.length() > 0)&&
                (songTitle.compareToIgnoreCase("null - null") != 0)
                ){

            songNameTextView.setVisibility(View.VISIBLE);
            songNameTextView.setText(songTitle);

            rowBackgroundImageView.setVisibility(View.VISIBLE);
        }
        //-----------------------------
    }

    //-------------------------------------------------------
    private void configureNamedInput(View zoneRowView, VsslModule module) {
        //-----------------------------
        // Setup the named audio input text label:
        //-----------------------------
        VsslTextView namedInputTextView = zoneRowView.findViewById(R.id.namedInputTextView);
        // Hidden by default. Party members, group slaves and streaming zones return below without
        // showing it.
        namedInputTextView.setVisibility(View.INVISIBLE);

        if((!module.isPartyZone)&&
                (ModuleManager.getInstance().isModulePlayingInPartyZone(module))
                ) {
            // We are playing in the party zone, so we don't use the named input label
            return;
        }

        if(module.isZoneGroupSlave()) {
            // This zone shows up as a slave in a group, so we don't show the named input label:
            return;
        }

        if(module.isZoneStreaming()) {
            // This module is streaming, so we don't show the named input label:
            return;
        }

        //-----------------------------
        String namedInputString = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, module.analogInputSource);

        // Shown only for a non-null, non-empty local name of the zone's current analog input.
        if( (namedInputString != null)&&
                (namedInputString.length() > 0)
                ) {
            namedInputTextView.setText(namedInputString);
            namedInputTextView.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------
    private void configureStopZoneButton(View zoneRowView, VsslModule module) {

        //-----------------------------
        // Configure the stop zone (streaming) button:
        //-----------------------------
        ImageButton stopZoneButton = zoneRowView.findViewById(R.id.stopZoneButton);

        // Shown only for a playing or paused party zone or Libre-port zone (rm_libre_1 to
        // rm_libre_7) that is not a group slave, and hidden for Cast sources while Cast
        // interaction is off.
        stopZoneButton.setVisibility(View.INVISIBLE);

        // If the selected module is the party zone or a streaming zone, and the module is currently playing or paused,
        // then we set it to visible:
        if( ((module.isPartyZone)||
                ((VsslModule.getRealMap(module.realMap) >= VsslModule.getRealMap(RealMap.rm_libre_1))&&
                        (VsslModule.getRealMap(module.realMap) <= VsslModule.getRealMap(RealMap.rm_libre_7))
                )
        )&&
                ((module.playState == VsslPlayState.Playing)||
                        (module.playState == VsslPlayState.Paused)
                )&&
                (!module.isZoneGroupSlave())
                ) {

            if((module.source == LibreSource.GCastForAudio)&&
                    (!VsslGlobalState.getInstance().allowGcastInteraction)
                    ) {
                return;
            }

            // Let's now manage the stop button (show it and add the action):
            stopZoneButton.setVisibility(View.VISIBLE);
            stopZoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A module in the party zone stops the party zone's port through its own
                    // mcuSocket; any other module stops its own port.
                    if( ModuleManager.getInstance().isModulePlayingInPartyZone(module)) {
                        module.mcuSocket.sendSetPlayState(VsslModule.PARTY_ZONE_NUMBER,
                                module.getVsslSetPlayState(VsslSetPlayState.Stop));
                    } else {
                        module.mcuSocket.sendSetPlayState(module.portNumber,
                                module.getVsslSetPlayState(VsslSetPlayState.Stop));
                    }

                    // The toast confirms only that the command was sent; the row changes when the
                    // model is updated and the list redrawn.
                    Utilities.displayToast(mContext,
                            mContext.getResources().getString(R.string.stopping_zone_string),
                            Toast.LENGTH_SHORT);

                    FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.StopStreamButtonClicked, mContext);
                }
            });

        }
    }


    //-------------------------------------------------------
    protected void showParrotPopup()  {

        // Clean up the old sound files:
        Utilities.cleanupOldSoundFiles(mContext);

        // The checks run in order: open popup, then mic permission, then storage, and any failure
        // returns before the popup state is touched.
        if(isShowingPopup) {
            // Another popup is already showing, and in this case we do nothing:
            return;
        }

        // When permission is missing, this call also requests it, so the user has to open the
        // popup again after granting.
        if(!isPermissionGrantedForMic()) {

            // isShowingParrot is still false here, so this only hides the parrot labels.
            closeParrotPopup();

            // The mic permission isn't granted yet (it has now been requested):
            return;
        }

        if(!Utilities.isExternalStorageAvailable(mContext)) {
            Utilities.displayToast(mContext,
                    mContext.getResources().getString(R.string.external_storage_unavailable),
                    Toast.LENGTH_LONG);
            return;
        }

        // Set before the popup exists, so closePopup will later run closeParrotPopup to stop the
        // recording timer.
        isShowingParrot = true;

        //-----------------------------
        // Setup the view components of the popup:
        //-----------------------------
        // Setup the popup view from the layout file:
        LayoutInflater layoutInflater
                = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_parrot, null, false);

        //-----------------------------
        // Get the screen size:
        //-----------------------------
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        //-----------------------------
        // Setup the popup styling:
        //-----------------------------
        isShowingPopup = true;
        setupForegroundShadow();

        final int WIDTH_dp = 255;
        final int HEIGHT_dp = 325;

        // A 255x325 dp popup. Unlike the other popups it has no outside-touch interceptor; it
        // closes on release while recording or through closePopup.
        popWindow = new PopupWindow(
                popupView,
                (int)Utilities.getPixelValueFromDps(mContext, WIDTH_dp),
                (int)Utilities.getPixelValueFromDps(mContext, HEIGHT_dp),
                true
        );
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));

        popWindow.setTouchable(true);

        // Outside touches do not dismiss this popup, so a press that slides out of the list does
        // not close it mid-recording.
        popWindow.setOutsideTouchable(false);

        popWindow.setFocusable(false);

        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int)Utilities.getPixelValueFromDps(mContext, 150));

        //-----------------------------
        // Setup the foreground view touch listener:
        //-----------------------------
        foregroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets touches on the foreground view pass on unhandled.
                return false;
            }
        });



        //-------------------------------
        // Setup the listview and its adapter:
        final ListView parrotListView = popupView.findViewById(R.id.listView);

        // The parrot adapter receives this adapter so it can reach parrotTouchModule and the
        // recording methods.
        adapterParrot = new Adapter_Parrot(parrotListView, popupView, mContext, this);
        parrotListView.setAdapter(adapterParrot);

        // Drives the press-and-hold flow: a long press recording, a slide-out cancel, and label
        // updates whenever inside and outside swap.
        parrotListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The instruction labels live in the foreground view, not the popup, so they are
                // found there on every touch.
                VsslTextView topTextView = foregroundView.findViewById(R.id.parrotTopTextView);
                VsslTextView middleTextView = foregroundView.findViewById(R.id.parrotBottomTextView);

                // The old state is kept so labels are rebuilt only when it changes. The first DOWN
                // always counts as a change, because touchState starts as null.
                TouchState previousTouchState = touchState;
                long currentUtc_millis = Utilities.getUtc_millis();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Every press restarts the long-press timer and starts out counted as
                        // inside.
                        parrotStartTouch_utcMillis = currentUtc_millis;
                        touchState = TouchState.Pressed_inside;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Release while recording closes the popup and stops recording.
                        // stopRecordingSoundFile then reads touchState from the last MOVE, inside
                        // to send or outside to cancel.
                        if (isRecording) {
                            closePopup();
                            stopRecordingSoundFile();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Coordinates are relative to the list, so a negative value or one beyond
                        // the measured size means the finger has left the list.
                        if ((event.getX() < 0) || (event.getY() < 0) ||
                                (event.getX() > view.getMeasuredWidth()) || (event.getY() > view.getMeasuredHeight())
                                ) {
                            touchState = TouchState.Pressed_outside;
                        } else {
                            touchState = TouchState.Pressed_inside;

                            // Check whether the touch is still over the touched parrot row:
                            int[] parrotRowLocation = new int[2];

                            // Inside the list, the finger must also stay within the vertical span
                            // of the touched parrot row, compared in raw screen coordinates.
                            adapterParrot.parrotTouchRowView.getLocationOnScreen(parrotRowLocation);
                            int rowOriginY = parrotRowLocation[1];

                            if ((event.getRawY() < rowOriginY) ||
                                    (event.getRawY() > rowOriginY + adapterParrot.parrotTouchRowView.getMeasuredHeight())
                                    ) {
                                touchState = TouchState.Pressed_outside;
                            } else {
                                touchState = TouchState.Pressed_inside;
                            }
                        }

                        break;
                    //---------------------------------------------------------------------------
                }
                //---------------------------------------------------------------------------

                if ((!isRecording)&&
                        (event.getAction() == MotionEvent.ACTION_MOVE) &&
                        (touchState == TouchState.Pressed_inside)&&
                        ((currentUtc_millis - parrotStartTouch_utcMillis) > Utilities.PARROT_LONG_PRESS_MILLIS)
                        ) {

                    // Recording starts only on a MOVE event after the long-press time. A finger
                    // held perfectly still produces no MOVE and so never starts recording.
                    setParrotLabelVisibility(true);
                    startRecordingSoundFile();
                }

                // Both labels are built fresh from string resources each time the state changes.
                if (previousTouchState != touchState) {

                    SpannableStringBuilder builderTopParrotLabel = new SpannableStringBuilder();
                    SpannableStringBuilder builderMiddleParrotLabel = new SpannableStringBuilder();

                    SpannableString releaseParrotText = new SpannableString(
                            mContext.getResources().getString(R.string.release_to_string) + " ");

                    releaseParrotText.setSpan(
                        new ForegroundColorSpan(mContext.getResources().getColor(R.color.black)),
                            0,
                            releaseParrotText.length(),
                            0);

                    SpannableString slideParrotText = new SpannableString(
                            mContext.getResources().getString(R.string.slide_to_string) + " ");

                    slideParrotText.setSpan(
                        new ForegroundColorSpan(mContext.getResources().getColor(R.color.black)),
                            0,
                            slideParrotText.length(),
                            0);


                    SpannableString sendParrotText = new SpannableString(mContext.getResources().getString(R.string.send_string));
                    sendParrotText.setSpan(
                        new ForegroundColorSpan(mContext.getResources().getColor(R.color.light_teal)),
                            0,
                            sendParrotText.length(),
                            0);

                    SpannableString cancelParrotText = new SpannableString(mContext.getResources().getString(R.string.cancel_string));
                    cancelParrotText.setSpan(
                        new ForegroundColorSpan(mContext.getResources().getColor(R.color.dark_peach)),
                            0,
                            cancelParrotText.length(),
                            0);


                    // Inside: the top label invites release to send and the middle one slide to
                    // cancel. Outside: the top label switches to release to cancel and the middle
                    // one keeps its old text.
                    if(touchState == TouchState.Pressed_inside) {
                        builderTopParrotLabel.append(releaseParrotText);
                        builderTopParrotLabel.append(sendParrotText);

                        builderMiddleParrotLabel.append(slideParrotText);
                        builderMiddleParrotLabel.append(cancelParrotText);

                        middleTextView.setText(builderMiddleParrotLabel, VsslTextView.BufferType.SPANNABLE);

                    } else {
                        builderTopParrotLabel.append(releaseParrotText);
                        builderTopParrotLabel.append(cancelParrotText);
                    }

                    topTextView.setText(builderTopParrotLabel, VsslTextView.BufferType.SPANNABLE);
                }

                // Consuming MOVE events while recording keeps the list from scrolling under the
                // finger.
                if ((event.getAction() == MotionEvent.ACTION_MOVE) && isRecording) {
                    // Disable the list from moving around:
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    //-------------------------------------------------------
    enum TouchState {
        /**
         * touchState is private, and this class assigns it only Pressed_inside and
         * Pressed_outside.
         */
        NoTouch,
        Pressed_inside,
        Pressed_outside,
        TouchCancel,
        TouchComplete
    }

    /**
     * Time of the last ACTION_DOWN in the parrot list, used to time the long press.
     */
    private long parrotStartTouch_utcMillis;
    /**
     * Starts as null and is updated on DOWN and MOVE. stopRecordingSoundFile reads it to decide
     * between send and cancel.
     */
    private TouchState touchState;

    /**
     * Set only after the recorder's output file exists, and cleared in stopRecordingSoundFile.
     */
    private boolean isRecording;

    /**
     * Kept between start and stop, because the playback path rebuilds the file from this name.
     */
    private String recordingFileName;
    private SoundRecorder soundRecorder;


    //-------------------------------------------------------
    public void startRecordingSoundFile() {

        // The name starts with the current UTC time followed by a fixed suffix, which keeps
        // successive recordings apart.
        recordingFileName = Utilities.getUtc() + mContext.getResources().getString(R.string.recording_filename_string);

        File localSoundFile = new File(Utilities.getExternalStoragePath(mContext), recordingFileName);

        FileOutputStream fos = null;
        try {
            // Opening and closing the stream leaves an empty file, so the existence check below
            // can succeed before the recorder writes.
            fos = new FileOutputStream(localSoundFile);
            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Open failures are only printed above; this check is what reports a file that could not
        // be created.
        Utilities.dbcRequire((localSoundFile.exists()), "Could not create a file at path: " + localSoundFile);

        // Set before the timer and recorder start, so the touch handler does not start a second
        // recording on the next MOVE.
        isRecording = true;

        // Updates the seconds that are recording:
        adapterParrot.startUpdatingRecordingTime();

        soundRecorder = new SoundRecorder();
        // The recorder writes into the pre-created file by its absolute path.
        soundRecorder.start(localSoundFile.getAbsolutePath());
    }

    //-------------------------------------------------------
    public void stopRecordingSoundFile() {

        // Stops the recorder created in startRecordingSoundFile, so it expects a recording to be
        // in progress.
        soundRecorder.stop();
        isRecording = false;

        // A release outside cancels: the file stays on storage and is not played, and the next
        // showParrotPopup calls cleanupOldSoundFiles.
        if (touchState == TouchState.Pressed_inside) {

            // Play the audio back over the speakers:
            File localSoundFile = new File(Utilities.getExternalStoragePath(mContext), recordingFileName);
            if(!localSoundFile.exists()) {
                // This would mean that for some reason the file could not be accessed!
                Log.e("Adapter_Main", "Sound file is not available");

                return;
            }

            // With no target, the same file goes to every visible device (passing true as the
            // first flag); with a target, only to that module (passing false).
            if(parrotTouchModule == null) {
                // No specific module was touched, so we send the file to all visible devices:
                for(VsslModule module : ModuleManager.getInstance().getVisibleDevices()){
                    Utilities.playSoundFile(module, mContext, recordingFileName, true, false);
                }
            } else {
                Utilities.playSoundFile(parrotTouchModule, mContext, recordingFileName, false, false);
                // The target is cleared after sending so the next recording goes to all devices
                // unless a module is chosen again.
                parrotTouchModule = null;
            }

            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.PageSent, mContext);
        }
    }

    //-------------------------------------------------------
    public void closeParrotPopup() {

        // The recording-time callback is removed only when the parrot popup was shown and its
        // handler exists. The labels are hidden either way.
        if((isShowingParrot)&&
                (adapterParrot.updateUiHandler != null)
                ) {
            adapterParrot.updateUiHandler.removeCallbacks(adapterParrot.recordingUiRunnable);
        }

        setParrotLabelVisibility(false);
    }

    //-------------------------------------------------------
    private void setParrotLabelVisibility(final boolean isVisible) {
        // Show or hide the parrot labels on the UI thread:
        ((Activity_Main)mContext).runOnUiThread(new Runnable() {
            // The hiding is posted to the UI thread of the Activity_Main context, so it works even
            // when called from another thread.
            public void run() {

                VsslTextView topTextView = foregroundView.findViewById(R.id.parrotTopTextView);
                VsslTextView bottomTextView = foregroundView.findViewById(R.id.parrotBottomTextView);

                topTextView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                bottomTextView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    //-------------------------------------------------------
    private boolean isPermissionGrantedForMic() {
        // Returns at once when RECORD_AUDIO is granted. Otherwise it starts the system request and
        // returns false.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission:
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.RECORD_AUDIO;

            // The result goes to the activity's permission callback under
            // REQUEST_PERMISSION_RECORD_AUDIO; this method does not wait for it.
            ActivityCompat.requestPermissions((Activity) mContext, permissions, Utilities.REQUEST_PERMISSION_RECORD_AUDIO);

            return false;
        }

        return true;
    }


}
