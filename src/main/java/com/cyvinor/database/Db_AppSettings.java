/*
 * Keeps the app-wide settings in the database's appSettings node mirrored into VsslGlobalState.
 * getAppSettings attaches one persistent listener and stores it in the global state, so repeat
 * calls add no second listener. stop removes it and clears that slot, so a later getAppSettings
 * can attach again. On each change the listener copies the Gcast flag, the review-unit serials and
 * both discovery flags into the global state. It posts an EventBus event after each one, so
 * subscribers read the already-updated values.
 */
package com.cyvinor.database;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyvinor.BroadcastEvents.Event_AllowGcastInteractionChanged;
import com.cyvinor.BroadcastEvents.Event_ShouldRunControl4DiscoveryChanged;
import com.cyvinor.BroadcastEvents.Event_ShouldRunUrcDiscoveryChanged;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;

import java.util.HashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class Db_AppSettings {

    /**
     * Firebase fills the public fields from the like-named children of appSettings, and
     * DataSnapshot.getValue needs the empty constructor below to build the object.
     */
    public boolean         allowGcastInteraction;
    /**
     * Keys are unit serials, which isSerialInHashmap matches case-insensitively; the values are
     * not read here.
     */
    public HashMap<String, String> reviewUnits;
    public HashMap<String, String> debugUnits;
    public String          emailLogsToList;
    public boolean         shouldRunControl4Discovery;
    public boolean         shouldRunUrcDiscovery;

    public Db_AppSettings() { }


    private static DatabaseReference getRef()
    {
        return FirebaseDatabase.getInstance().getReference().child("appSettings");
    }

    public static void getAppSettings()
    {
        if(VsslGlobalState.getInstance().appSettingsDbListener == null) {
            //then create the listener
            VsslGlobalState.getInstance().appSettingsDbListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A snapshot without children, such as a missing appSettings node, leaves
                    // every global setting unchanged and posts no events.
                    if(dataSnapshot.hasChildren()) {
                        Db_AppSettings settings = dataSnapshot.getValue( Db_AppSettings.class );
                        Log.w("Db_AppSettings", "data updated");
                        VsslGlobalState.getInstance().allowGcastInteraction = settings.allowGcastInteraction;
                        VsslGlobalState.getInstance().reviewUnitSerials = settings.reviewUnits;
                        // If any visible device's serial is listed as a review unit, Gcast
                        // interaction is turned off whatever the database flag says. Devices seen
                        // later are not rechecked until the next data change. With no review
                        // units the database holds no "reviewUnits" node, so the map is null.
                        if ( VsslGlobalState.getInstance().reviewUnitSerials != null && VsslGlobalState.getInstance().reviewUnitSerials.size() > 0 ) {

                            for ( VsslModule module : ModuleManager.getInstance().getVisibleDevices() ) {
                                if ( isSerialInHashmap( module.vsslSerial ) ) {
                                    VsslGlobalState.getInstance().allowGcastInteraction = false;
                                }
                            }
                        }

                        // Posted only after the review-unit check, so listeners never see a value
                        // that is about to be overridden.
                        EventBus.getDefault().post( new Event_AllowGcastInteractionChanged() );

                        VsslGlobalState.getInstance().shouldRunControl4Discovery = settings.shouldRunControl4Discovery;

                        EventBus.getDefault().post( new Event_ShouldRunControl4DiscoveryChanged() );

                        VsslGlobalState.getInstance().shouldRunUrcDiscovery = settings.shouldRunUrcDiscovery;
                        EventBus.getDefault().post( new Event_ShouldRunUrcDiscoveryChanged() );
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Failed to read value
                    Log.w("Db_AppSettings", "onCancelled", databaseError.toException());
                }
            };
            // listen for settings changes
            getRef().addValueEventListener(VsslGlobalState.getInstance().appSettingsDbListener);
        }
    }

    /**
     * Walks the review-unit keys and compares each with compareToIgnoreCase, so a module serial
     * "abc123" matches a stored "ABC123". It reads reviewUnitSerials directly, so that map must be
     * non-null, which the caller in onDataChange checks first.
     */
    private static boolean isSerialInHashmap(String serialToFind) {

        boolean serialFound = false;
        HashMap<String, String> serialHashMap = VsslGlobalState.getInstance().reviewUnitSerials;
        Set<String> serialNumbers = serialHashMap.keySet();

        for(String serial : serialNumbers) {
            if(serial.compareToIgnoreCase(serialToFind) == 0) {
                serialFound = true;
                break;
            }
        }

        return serialFound;
    }

    /**
     * Does nothing when no listener is attached; otherwise it detaches from the same appSettings
     * reference that getAppSettings used.
     */
    public static void stop() {
        if(VsslGlobalState.getInstance().appSettingsDbListener != null) {
            Log.w("Db_AppSettings", "stopping");
            getRef().removeEventListener(VsslGlobalState.getInstance().appSettingsDbListener );
            VsslGlobalState.getInstance().appSettingsDbListener = null;
        }
    }
}
