/*
 * Builds the six rows of a screen that sets one module's left and right maximum-volume offsets.
 * The rows are a sound-level readout, an info header, left and right sliders each with a
 * pink-noise play button, a switch that ties both channels together, and a button that copies both
 * values to every module. Releasing a slider writes the offset into the VsslModule and sends it
 * through the module's mcuSocket. Pink noise is stopped through luciSocket and started from a
 * delayed Handler post. One popup at a time is tracked by isShowingPopup and popWindow; while it
 * is set, slider touches are swallowed, buttons return early and the foreground is dimmed. The
 * context must be an Activity_LrLevels, and row 0 must have been built before updateDbLevel runs,
 * because that is when dbTextView is assigned.
 */
package com.cyvinor.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvinor.R;
import com.cyvinor.comms.LuciTcp;
import com.cyvinor.extensions.VsslButton;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

public class Adapter_LrLevels extends BaseAdapter {

    /* Members. */
    private Context mContext;
    /**
     * Fetched once in the constructor and reused for every row; the popup methods fetch their own
     * inflater.
     */
    private LayoutInflater mInflater;
    /**
     * The single module being edited; getItem returns it for every position, so rows differ only
     * by position.
     */
    private VsslModule module;
    /**
     * Fixed at 6 by updateItems, matching positions 0 to 5 in getView.
     */
    private int rowCount;
    /**
     * Set only by the row 4 switch and false for each new adapter; when true, moving one slider
     * moves the other, and releasing it sends both channels.
     */
    private boolean isLeftRightEqual = false;
    /**
     * True from the moment a popup is shown until closePopup; it gates slider touches, button
     * clicks, pink-noise taps and the foreground dim.
     */
    public boolean isShowingPopup;
    /**
     * Last value given to updateDbLevel, 0 until then; it is truncated to an int for display.
     */
    private double currentDbLevel;
    /**
     * Text view of row 0, replaced each time that row is inflated so updateDbLevel can change the
     * reading without rebuilding the list.
     */
    private VsslTextView dbTextView;
    /**
     * Anchor view passed to showAtLocation for both popups.
     */
    private View listView;

    /**
     * Point at the most recently inflated sliders of rows 2 and 3; they stay null until those rows
     * are built and are used to mirror progress between channels.
     */
    private SeekBar leftChannelSeekbar = null;
    private SeekBar rightChannelSeekbar = null;
    /**
     * pinkNoiseButtonClicked leaves at most one of these true; rows 2 and 3 read them to choose
     * between the pause and play look.
     */
    protected boolean isPlayingPinkNoiseToLeftChannel = false;
    protected boolean isPlayingPinkNoiseToRightChannel = false;
    /**
     * Its foreground drawable's alpha is raised while a popup is open to dim the screen behind it.
     */
    private FrameLayout foregroundView;
    /**
     * The same object as mContext, cast; it supplies the storage and command-wait flags and
     * checkZones.
     */
    private Activity_LrLevels parentActivity = null;
    /**
     * Current popup, or null once closePopup has run.
     */
    public PopupWindow popWindow;
    /**
     * Set to Utilities.getUtc_millis() only when the copy-confirmation popup is closed by a touch
     * outside it; the info popup does not touch it.
     */
    public long lastPopupCloseOutside_utcMillis;

    /* ========================================================================= */
    /* Adapter_LrLevels:                                                         */
    /* ========================================================================= */
    // Setup the view data using an activity context.

    public Adapter_LrLevels(ListView lv, FrameLayout foreground, Context context, VsslModule moduleValue) {

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = lv;
        foregroundView = foreground;

        // Throws ClassCastException if the context is not an Activity_LrLevels.
        parentActivity = (Activity_LrLevels)context;

        // Sets the module and row count so getCount is valid before the list first lays out.
        updateItems(moduleValue);
    }

    /* ========================================================================= */
    /* updateItems:                                                              */
    /* ========================================================================= */

    public void updateItems(VsslModule moduleValue) {

        // Updated source data.
        module = moduleValue;

        // Update the row count.
        rowCount = 6;

    } //updateItems()

    /* ========================================================================= */
    /* updateDbLevel:                                                            */
    /* ========================================================================= */

    public void updateDbLevel(double dbLevel) {

        // Stored first so a later rebuild of row 0 shows the same value.
        currentDbLevel = dbLevel;
        // Updates the existing row 0 text directly instead of calling notifyDataSetChanged, so
        // dbTextView must already exist.
        updateDbTextView();

    } //updateDbLevel()

    /* ========================================================================= */
    /* getCount:                                                                 */
    /* ========================================================================= */

    @Override
    public int getCount() {

        // Always 6 once the constructor has run.
        return rowCount;

    } //getCount()

    /* ========================================================================= */
    /* getItem:                                                                  */
    /* ========================================================================= */

    @Override
    public VsslModule getItem(int position) {

        // The position is ignored; each row reads its own field of this one module.
        return module;

    } //getItem()

    /* ========================================================================= */
    /* getItemId:                                                                */
    /* ========================================================================= */

    @Override
    public long getItemId(int position) {

        // Ids are simply positions, which is enough for a fixed six-row list.
        return position;

    } //getItemId()

    /* ========================================================================= */
    /* getView:                                                                  */
    /* ========================================================================= */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This method performance is crucial to scroll performance.
        // Only access list elements when required, not in an initilization step.

        View rowView = null;
        ImageButton maxVolumeInformationImageButton;
        SeekBar audioChannelSeekBar;
        LinearLayout playNoiseLinearLayout;
        ImageView iconImageView;
        VsslTextView pinkText;
        Switch equalizeSwitch;
        VsslButton applyToAllVsslButton;

        // Setup the settings.
        if (position == 0) {

            // SPL meter row.
            rowView = mInflater.inflate(R.layout.row_spl_meter, parent, false);

            // Saved so updateDbLevel can refresh the reading in place; calling updateDbTextView
            // now shows the stored level, for example "0 " plus the dB label before any update.
            dbTextView = (VsslTextView)rowView.findViewById(R.id.rowData);
            updateDbTextView();

        } else if (position == 1) {

            // Max volume header row.
            rowView = mInflater.inflate(R.layout.header_max_volume, parent, false);

            maxVolumeInformationImageButton = (ImageButton)rowView.findViewById(R.id.maxVolumeInformationImageButton);
            maxVolumeInformationImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignores taps while any popup is open, so a second popup cannot open over the
                    // first.
                    if (isShowingPopup) {
                        return;
                    }

                    showLevelInfoPopup();

                }
            });

        } else if (position == 2) {

            // Left channel setting row.
            rowView = mInflater.inflate(R.layout.row_pink_noise, parent, false);

            VsslTextView channelName = (VsslTextView)rowView.findViewById(R.id.channelName);
            channelName.setText(mContext.getResources().getString(R.string.left_channel_string));

            audioChannelSeekBar = (SeekBar)rowView.findViewById(R.id.volumeSlider);
            // Kept so the right slider's listener and equalizeOffsets can move this slider; it is
            // replaced whenever row 2 is rebuilt.
            leftChannelSeekbar = audioChannelSeekBar;
            // Progress is set before the listener is attached, so binding the row does not mirror
            // the value to the right slider.
            audioChannelSeekBar.setProgress(module.leftOffsetVolume);
            audioChannelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the value read when the finger lifts, which is then stored as a byte
                // offset.
                int curProgress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While tied, each step of this slider moves the right one too; the right
                    // slider's listener echoes the same value back, and that echo stops because
                    // the value no longer changes.
                    if (isLeftRightEqual) {
                        rightChannelSeekbar.setProgress(progress);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                // Values are committed only on release, so a drag sends one set of commands rather
                // than one per progress step.
                public void onStopTrackingTouch(SeekBar seekBar) {

                    curProgress = seekBar.getProgress();
                    module.leftOffsetVolume = (byte)curProgress;

                    // Update the MCU with the left and optionall right values.
                    module.mcuSocket.sendSetVolume(module.portNumber,
                            module.leftOffsetVolume,
                            (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));

                    // Tied path: the right offset takes the left value, its slider is moved, and
                    // the right channel is sent as well; the MaxVolumeValueChanged event is logged
                    // only on this path.
                    if (isLeftRightEqual) {
                        module.rightOffsetVolume = module.leftOffsetVolume;
                        rightChannelSeekbar.setProgress(module.rightOffsetVolume);
                        module.mcuSocket.sendSetVolume(module.portNumber,
                                module.rightOffsetVolume,
                                (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));
                        FirebaseEvents.getInstance()
                                .logAnalyticEvent(FirebaseEvents.AnalyticEvent.MaxVolumeValueChanged,
                                        mContext);
                    }
                }
            });

            // Returning true while a popup is open consumes the touch so the slider cannot move;
            // returning false lets the SeekBar handle it normally.
            audioChannelSeekBar.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return isShowingPopup;
                }
            });

            playNoiseLinearLayout = (LinearLayout)rowView.findViewById(R.id.playNoiseView);
            playNoiseLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // true selects the left channel in pinkNoiseButtonClicked.
                    pinkNoiseButtonClicked(true);

                }
            });

            iconImageView = (ImageView)rowView.findViewById(R.id.pinkNoiseIconImageView);
            pinkText = (VsslTextView)rowView.findViewById(R.id.pinkNoiseTextView);

            // The look is chosen from the flag only when the row is built, so it changes after the
            // list rebuilds its rows.
            if (isPlayingPinkNoiseToLeftChannel) {
                iconImageView.setImageResource(R.drawable.pause_green);
                playNoiseLinearLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_teal));
                pinkText.setTextColor(mContext.getResources().getColor(R.color.light_teal));
            } else {
                iconImageView.setImageResource(R.drawable.play);
                playNoiseLinearLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_gray));
                pinkText.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
            }


        } else if (position == 3) {

            // Right channel setting row.
            rowView = mInflater.inflate(R.layout.row_pink_noise, parent, false);

            VsslTextView channelName = (VsslTextView)rowView.findViewById(R.id.channelName);
            channelName.setText(mContext.getResources().getString(R.string.right_channel_string));
            
            audioChannelSeekBar = (SeekBar)rowView.findViewById(R.id.volumeSlider);
            // Kept so the left slider's listener and equalizeOffsets can move this slider; it is
            // replaced whenever row 3 is rebuilt.
            rightChannelSeekbar = audioChannelSeekBar;
            // Set before the listener is attached, so binding does not mirror to the left slider.
            audioChannelSeekBar.setProgress(module.rightOffsetVolume);
            audioChannelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int curProgress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Mirror of the left row: while tied, each step of this slider also moves the
                    // left slider.
                    if (isLeftRightEqual) {
                        leftChannelSeekbar.setProgress(progress);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                // Same release logic as the left row with the channels swapped: right is sent
                // first, then left when tied.
                public void onStopTrackingTouch(SeekBar seekBar) {

                    curProgress = seekBar.getProgress();
                    module.rightOffsetVolume = (byte)curProgress;

                    // Update the MCU with the right and optionally left values.
                    module.mcuSocket.sendSetVolume(module.portNumber,
                            module.rightOffsetVolume,
                            (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));

                    // Tied path: the left offset takes the right value and the left channel is
                    // sent; the analytics event is logged only here.
                    if (isLeftRightEqual) {
                        module.leftOffsetVolume = module.rightOffsetVolume;
                        leftChannelSeekbar.setProgress(module.leftOffsetVolume);
                        module.mcuSocket.sendSetVolume(module.portNumber,
                                module.leftOffsetVolume,
                                (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));
                        FirebaseEvents.getInstance()
                                .logAnalyticEvent(FirebaseEvents.AnalyticEvent.MaxVolumeValueChanged,
                                        mContext);
                    }

                }
            });

            audioChannelSeekBar.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Swallows slider touches while a popup is open.
                    return isShowingPopup;
                }
            });

            playNoiseLinearLayout = (LinearLayout)rowView.findViewById(R.id.playNoiseView);
            playNoiseLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // false selects the right channel.
                    pinkNoiseButtonClicked(false);

                }
            });

            iconImageView = (ImageView)rowView.findViewById(R.id.pinkNoiseIconImageView);
            pinkText = (VsslTextView)rowView.findViewById(R.id.pinkNoiseTextView);

            // Pause or play look from the right-channel flag at build time.
            if (isPlayingPinkNoiseToRightChannel) {
                iconImageView.setImageResource(R.drawable.pause_green);
                playNoiseLinearLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_teal));
                pinkText.setTextColor(mContext.getResources().getColor(R.color.light_teal));
            } else {
                iconImageView.setImageResource(R.drawable.play);
                playNoiseLinearLayout.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_gray));
                pinkText.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
            }

        } else if (position == 4) {

            // Left/Right equal setting row.
            rowView = mInflater.inflate(R.layout.row_name_switch, parent, false);

            VsslTextView leftAndRightEqualTextView = (VsslTextView)rowView.findViewById(R.id.rowLabel);
            leftAndRightEqualTextView.setText(mContext.getResources().getString(R.string.left_and_right_equal_string));

            equalizeSwitch = (Switch)rowView.findViewById(R.id.rowSwitch);
            // Set before the listener is attached, so rebuilding the row does not run
            // equalizeOffsets again.
            equalizeSwitch.setChecked(isLeftRightEqual);
            equalizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch off only clears the flag; both stored offsets keep their
                    // current values.
                    isLeftRightEqual = isChecked;
                    if (isChecked) {
                        // The flag is already true when equalizeOffsets moves a slider, so that
                        // slider's listener mirrors the move to the other slider.
                        equalizeOffsets();
                    }
                    // Logged on every toggle, on or off.
                    FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.MaxVolumeEqualVolumeSwitchToggled, mContext);
                }
            });

        } else if (position == 5) {

            // "Copy values to all zones" row.
            rowView = mInflater.inflate(R.layout.row_left_button, parent, false);

            applyToAllVsslButton = (VsslButton)rowView.findViewById(R.id.rowButton);
            applyToAllVsslButton.setText(mContext.getResources().getString(R.string.copy_values_to_all_zones_string));
            applyToAllVsslButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignores the tap while a popup is already open.
                    if (isShowingPopup) {
                        return;
                    }

                    showCopySettingsConfirmationPopup();

                }
            });

        }

        // convertView is never reused, so each call inflates a fresh row and attaches new
        // listeners and slider references.
        return rowView;

    } //getView()

    /* ========================================================================= */
    /* copyValuesToAllZones:                                                     */
    /* ========================================================================= */

    private void copyValuesToAllZones() {

        VsslModule targetModule;
        // Every module in ModuleManager.modules is written, which may include the module being
        // edited; with an empty list nothing is sent.
        ModuleManager moduleManager = ModuleManager.getInstance();

        for (int index = 0; index < moduleManager.modules.size(); ++index) {
            // Each target gets the edited module's values, for example left 40 and right 55,
            // stored and then sent as two commands on the target's own port and channel offsets,
            // left first.
            targetModule = moduleManager.modules.get(index);
            // Send left volume.
            targetModule.leftOffsetVolume = module.leftOffsetVolume;
            targetModule.mcuSocket.sendSetVolume(targetModule.portNumber,
                    targetModule.leftOffsetVolume,
                    (byte) targetModule.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));
            // Send right volume.
            targetModule.rightOffsetVolume = module.rightOffsetVolume;
            targetModule.mcuSocket.sendSetVolume(targetModule.portNumber,
                    targetModule.rightOffsetVolume,
                    (byte) targetModule.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));
        }

    } //copyValuesToAllZones()

    /* ========================================================================= */
    /* pinkNoiseButtonClicked:                                                   */
    /* ========================================================================= */

    private void pinkNoiseButtonClicked(boolean isLeft) {

        // Pink noise cannot be toggled while a popup is open.
        if (isShowingPopup) {
            return;
        }

        // Check if the external storage is available.
        if (!parentActivity.isExternalStorageMounted) {
            // Show uesr dialog explaining the issue and how to fix it.
            parentActivity.explainPlaybackIssue();
            // Returns before the waiting flag is set, so later taps are still accepted once
            // storage is available.
            return;
        }

        // A previous command is still awaiting its event; the tap is dropped and only a short
        // toast is shown.
        if (parentActivity.isWaitingForCommandEvent) {
            String sendingText = mContext.getResources().getString(R.string.sending_string);
            Utilities.displayToast(mContext, sendingText, Toast.LENGTH_SHORT);
            return;
        }

        // Set before any command goes out so that further taps hit the check above; this method
        // never clears it.
        parentActivity.isWaitingForCommandEvent = true;

        // The stop branch is taken only when the tapped channel is the one playing. If left is
        // playing and left is tapped, all three terms are true and playback stops. If left is
        // playing and right is tapped, the third term is false, so the other branch switches
        // channels. If nothing is playing, the first term is false and playback starts.
        if ((isPlayingPinkNoiseToLeftChannel || isPlayingPinkNoiseToRightChannel) &&
                !(isLeft && isPlayingPinkNoiseToRightChannel) &&
                !(!isLeft && isPlayingPinkNoiseToLeftChannel)) {
            // If the pink noise is already playing and we are just stopping it.
            // Update states and send stop command.
            isPlayingPinkNoiseToLeftChannel = false;
            isPlayingPinkNoiseToRightChannel = false;
            // A single STOP clears playback; both flags were reset just above.
            module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.STOP, "");

            String stoppingText = mContext.getResources().getString(R.string.stopping_pink_noise_string);
            Utilities.displayToast(mContext, stoppingText, Toast.LENGTH_SHORT);
        } else {
            // Nothing playing or switching channels, so start a playing process.
            String playingText = mContext.getResources().getString(R.string.playing_pink_noise_string);
            Utilities.displayToast(mContext, playingText, Toast.LENGTH_SHORT);

            String playFile;
            int delayMillis;

            // Switching channels: the current pink noise is stopped and playback waits
            // Utilities.WAIT_BEFORE_LAUNCH_CONSECUTIVE_PINKNOISE_MILLIS.
            if (isPlayingPinkNoiseToLeftChannel || isPlayingPinkNoiseToRightChannel) {
                // Already plaing so we need to stop playing other audio first.
                isPlayingPinkNoiseToLeftChannel = false;
                isPlayingPinkNoiseToRightChannel = false;
                module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.STOP, "");
                delayMillis = Utilities.WAIT_BEFORE_LAUNCH_CONSECUTIVE_PINKNOISE_MILLIS;
            } else if (module.playState != VsslModule.VsslPlayState.Stopped) {
                // Playing other audio, stop it first.
                isPlayingPinkNoiseToLeftChannel = false;
                isPlayingPinkNoiseToRightChannel = false;
                module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.STOP, "");
                // Other audio was playing, so the stop is given one second before pink noise
                // starts.
                delayMillis = 1000;
            } else {
                // Nothing is playing.
                delayMillis = 0;
            }

            // These MCU writes go out at once, before the delayed playback, for the Both and
            // DefaultOn offsets.
            module.mcuSocket.sendSetVolume(module.portNumber, (byte) 100, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
            module.mcuSocket.sendSetVolume(module.portNumber, (byte) 0, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.DefaultOn));
            // When tied, both channels get PINK_NOISE_INITIAL_MAX_VOLUME; otherwise only the
            // tapped channel does. The module's stored offsets are not changed, so the sliders
            // keep their values.
            if (isLeftRightEqual) {
                module.mcuSocket.sendSetVolume(module.portNumber, Utilities.PINK_NOISE_INITIAL_MAX_VOLUME, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));
                module.mcuSocket.sendSetVolume(module.portNumber, Utilities.PINK_NOISE_INITIAL_MAX_VOLUME, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));
            } else if (isLeft) {
                module.mcuSocket.sendSetVolume(module.portNumber, Utilities.PINK_NOISE_INITIAL_MAX_VOLUME, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));
            } else {
                module.mcuSocket.sendSetVolume(module.portNumber, Utilities.PINK_NOISE_INITIAL_MAX_VOLUME, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));
            }

            // The playing flag is set before the wait and before playback starts.
            if (isLeft) {
                // The flag is set now, before the delayed run, so rows rebuilt during the wait
                // already show the pause look.
                playFile = "pinkNoiseLeft.mp3";
                isPlayingPinkNoiseToLeftChannel = true;
            } else {
                playFile = "pinkNoiseRight.mp3";
                isPlayingPinkNoiseToRightChannel = true;
            }

            // Let the stop command go through and the mcu levels settle, without holding up the
            // screen: the playback is posted to run after the wait.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The sound is played once, without looping, and is marked as the built-in
                    // pink-noise file.
                    boolean resIsLoopSoundFile = false;
                    boolean resIsInternalPinkNoiseSoundFile = true;
                    // Runs on the looper of the thread that created the Handler, which is the UI
                    // thread here because this method is reached from click listeners; a delay of
                    // 0 still defers playback to a later pass of the loop.
                    Utilities.playSoundFile(module, mContext, playFile, resIsLoopSoundFile, resIsInternalPinkNoiseSoundFile);
                    FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.PlayedPinkNoise, mContext);
                }
            }, delayMillis);

        }

        // Reached on both the stop and the start path, but not after the early returns above.
        parentActivity.checkZones();

    } // pinkNoiseButtonClicked()

    /* ========================================================================= */
    /* equalizeOffsets:                                                          */
    /* ========================================================================= */

    private void equalizeOffsets() {

        // Nothing happens when the channels already match. Otherwise the higher channel is lowered
        // to the lower one: with left 30 and right 50, right becomes 30, its slider moves and only
        // the right channel is sent.
        if (module.leftOffsetVolume != module.rightOffsetVolume) {

            if (module.leftOffsetVolume < module.rightOffsetVolume) {

                // Use a lower left value to set both left and right channels.
                module.rightOffsetVolume = module.leftOffsetVolume;
                rightChannelSeekbar.setProgress(module.rightOffsetVolume);

                // Update the MCU with the rvalue whos value was lowered.
                module.mcuSocket.sendSetVolume(module.portNumber,
                        module.rightOffsetVolume,
                        (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));

            } else {

                // Use a lower right value to set both left and right channels.
                module.leftOffsetVolume = module.rightOffsetVolume;

                // Update the MCU with the value whos value was lowered.
                module.mcuSocket.sendSetVolume(module.portNumber,
                        module.leftOffsetVolume,
                        (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));

            }

            // Rebuilds all rows so both sliders and the switch reflect the equalized model.
            notifyDataSetChanged();
        }

    } //equalizeOffsets()

    /* ========================================================================= */
    /* updateDbTextView:                                                         */
    /* ========================================================================= */

    private void updateDbTextView() {

        // The cast truncates toward zero: 63.9 shows as "63 " plus the dB label, and -3.7 shows as
        // -3.
        String dbLabel = (int) currentDbLevel + " " +
                mContext.getResources().getString(R.string.db_string);

        dbTextView.setText(dbLabel);

    } //updateDbTextView()

    /* ========================================================================= */
    /* setupForegroundShadow:                                                    */
    /* ========================================================================= */

    public void setupForegroundShadow()
    {
        // Precondition: the constructor must have received a foreground FrameLayout.
        Utilities.dbcRequire((foregroundView != null), "Looks like the foreground view was not setup");
        if (isShowingPopup)
        {
            // Drawable alpha runs from 0 to 255, so 220 dims the view heavily while a popup is
            // open.
            foregroundView.getForeground().setAlpha(220); //(sound meter foreground)
        }
        else
        {
            // Alpha 0 makes the foreground fully transparent once no popup is showing.
            foregroundView.getForeground().setAlpha(0);
        }

    } //setupForegroundShadow()

    /* ========================================================================= */
    /* closePopup:                                                               */
    /* ========================================================================= */

    public void closePopup()
    {
        // Cleared before setupForegroundShadow runs, because that method reads this flag to choose
        // the alpha.
        isShowingPopup = false;
        // Requires an open popup, since popWindow is null otherwise.
        popWindow.dismiss();
        // Dropping the reference marks that no popup is held.
        popWindow = null;
        setupForegroundShadow();

    } //closePopup()

    /* ========================================================================= */
    /* showLevelInfoPopup:                                                       */
    /* ========================================================================= */

    private void showLevelInfoPopup()
    {
        // Only one popup may be open at a time.
        if (isShowingPopup) {
            return;
        }

        // Create a popup view.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the PopupWindow hosts the view.
        final View popupView = inflater.inflate(R.layout.popup_levels_info, null, false);

        // Get the display size.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Show the popup window.
        isShowingPopup = true;
        setupForegroundShadow();
        // 255 by 295 dp, converted to pixels for the current screen density.
        int popupWidth = (int)Utilities.getPixelValueFromDps(mContext, 255);
        int popupHeight = (int)Utilities.getPixelValueFromDps(mContext, 295);
        // The true passed here for focusable is overridden by setFocusable(false) below.
        popWindow = new PopupWindow(popupView,
                popupWidth,
                popupHeight,
                true);
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        // Outside touches reach a touchable, non-focusable popup as ACTION_OUTSIDE events, which
        // the interceptor below handles.
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(false);
        int separation = (int)Utilities.getPixelValueFromDps(mContext, 150);
        // Placed 150 dp below the top of the window that holds the list.
        popWindow.showAtLocation(listView, Gravity.TOP, 0, separation);

        // Special handler to dismiss the popup if the user touches outside its area.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch closes the popup and consumes the event; every other event
                // passes through to the popup's own views.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    closePopup();
                    return true;
                }

                // Not processing event so return false.
                return false;
            }
        });

        // Setup the popup button handlers:

        Button okButton = (Button)popupView.findViewById(R.id.okButton);
        // OK only closes this information popup.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });


    } //showLevelInfoPopup()

    /* ========================================================================= */
    /* showCopySettingsConfirmationPopup:                                        */
    /* ========================================================================= */

    private void showCopySettingsConfirmationPopup()
    {
        // Refuses to open while another popup is showing.
        if (isShowingPopup) {
            return;
        }

        // Create a popup view.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_confirm_copy_values, null, false);

        // Get the display size.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Show the popup window.
        isShowingPopup = true;
        setupForegroundShadow();
        int popupWidth = (int)Utilities.getPixelValueFromDps(mContext, 255);
        // Same 255 dp width as the info popup, but 200 dp tall.
        int popupHeight = (int)Utilities.getPixelValueFromDps(mContext, 200);
        popWindow = new PopupWindow(popupView,
                popupWidth,
                popupHeight,
                true);
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(false);
        int separation = (int)Utilities.getPixelValueFromDps(mContext, 150);
        popWindow.showAtLocation(listView, Gravity.TOP, 0, separation);

        // Special handler to dismiss the popup if the user touches outside its area.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // The close time is recorded before closePopup so the timestamp is already set
                    // when the popup goes away.
                    lastPopupCloseOutside_utcMillis = Utilities.getUtc_millis();
                    closePopup();
                    return true;
                }

                // Not processing event so return false.
                return false;
            }
        });

        // Setup the popup button handlers:

        Button cancelButton = (Button)popupView.findViewById(R.id.cancelButton);
        // Cancel closes the popup without sending anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        Button okButton = (Button)popupView.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All modules are written synchronously within this click, then the popup closes
                // and the analytics event is logged.
                copyValuesToAllZones();
                closePopup();
                FirebaseEvents.getInstance()
                        .logAnalyticEvent(FirebaseEvents.AnalyticEvent.MaxVolumeCopyValueToAllZonesButtonClicked,
                                mContext);

            }
        });


    } //showCopySettingsConfirmationPopup()

}
