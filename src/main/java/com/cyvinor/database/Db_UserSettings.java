/*
 * Mirrors the signed-in user's settings node at userSettings/<userId>, which holds the
 * announcement volume, into VsslGlobalState, and writes it back. readFromDb attaches a persistent
 * listener, first removing any earlier one so that this class keeps a single listener. It
 * remembers the listener's reference in listenerDbRef, and stop detaches it from that reference.
 * saveToDb overwrites the node with a new volume.
 */
package com.cyvinor.database;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyvinor.BroadcastEvents.Event_UserSettingsChanged;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;

public class Db_UserSettings {
    public int    announcementVolume;

    // Where the listener was added; stop removes it there even after the user id has changed.
    private static DatabaseReference listenerDbRef;

    /**
     * Both callers in this class pass false, so they get null when there is no user id.
     */
    public static DatabaseReference getDbRef(boolean allowWithoutUser) {
        //there must  be a user in order for this to work
        String userId = VsslGlobalState.getInstance().userId;
        Utilities.dbcRequire(userId != null, "User is not logged in, can't access the db");

        DatabaseReference dbRef = null;

        // With allowWithoutUser set, a null user id is still turned into a path child.
        if(userId != null || allowWithoutUser) {

            dbRef =
                    FirebaseDatabase.getInstance().getReference( "userSettings" )
                            .child( "/" + userId );
        }
        return dbRef;
    }

    public static void readFromDb() {
        DatabaseReference dbRef = Db_UserSettings.getDbRef(false);
        if(dbRef != null) {

            if(VsslGlobalState.getInstance().userSettingsDbListener != null) {
                // Detaching the earlier listener before its global slot is replaced keeps it from
                // firing after its reference is lost.
                stop();
            }

            VsslGlobalState.getInstance().userSettingsDbListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Db_UserSettings settings  = dataSnapshot.getValue(Db_UserSettings.class);
                    // When the node is missing, the volume falls back to
                    // Utilities.ANNOUNCEMENT_DEFAULT_VOLUME, but unlike the branch above no
                    // Event_UserSettingsChanged is posted.
                    if(settings != null) {

                        VsslGlobalState.getInstance().announcementVolume = settings.announcementVolume;
                        EventBus.getDefault().post( new Event_UserSettingsChanged());
                        Log.v("Db_UserSettings", "onDataChange: vol: " + settings.announcementVolume);
                    } else {
                        VsslGlobalState.getInstance().announcementVolume = Utilities.ANNOUNCEMENT_DEFAULT_VOLUME;
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Read failed, log a message
                    Log.e("Db_UserSettings", "readData:onCancelled", databaseError.toException());
                }
            };
            listenerDbRef = dbRef;
            dbRef.addValueEventListener(VsslGlobalState.getInstance().userSettingsDbListener);

        }
    }

    public static void saveToDb(int announcementVolume) {
        DatabaseReference dbRef = getDbRef(false);
        if(dbRef != null){
            Db_UserSettings settings = new Db_UserSettings();
            settings.announcementVolume = announcementVolume;

            // setValue replaces the whole node, so any other children stored there are removed
            // along with the old volume.
            dbRef.setValue(settings);

        }
    }

    /**
     * Relies on readFromDb having set listenerDbRef whenever userSettingsDbListener is non-null.
     * It then clears the slot so the next readFromDb starts fresh.
     */
    public static void stop() {
        if(VsslGlobalState.getInstance().userSettingsDbListener != null) {
            Log.w("Db_UserSettings", "stopping");
            listenerDbRef.removeEventListener(VsslGlobalState.getInstance().userSettingsDbListener );
            VsslGlobalState.getInstance().userSettingsDbListener = null;
        }
    }
}
