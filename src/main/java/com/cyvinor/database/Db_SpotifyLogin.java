package com.cyvinor.database;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyvinor.BroadcastEvents.Event_SpotifyLoginChanged;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;

/**
 * Field names must match the stored token keys because Firebase maps them by name.
 */
public class Db_SpotifyLogin {

        long utc;
        String access_token;
        String token_type;
        //space delimited list of scopes
        String scope;
        //in seconds
        int expires_in;
        String refresh_token;

        // Where the listener was added; stop removes it there even after the user id has changed.
        private static DatabaseReference listenerDbRef;

        public Db_SpotifyLogin() {

            // Default constructor required for calls to DataSnapshot.getValue(Db_SpotifyLogin.class)
        }

    public static DatabaseReference getDbRef()
    {
        //there must  be a user in order for this to work
        String userId = VsslGlobalState.getInstance().userId;
        Utilities.dbcRequire(userId != null, "User is not logged in, can't access the db");

        if(userId != null) {

            return FirebaseDatabase.getInstance().getReference( "dongle/userLoginWithSpotify/" )
                                    .child( "/" + userId );
        } else {
            return null;
        }
    }

    public static void readFromDb()
    {
        DatabaseReference dbRef = getDbRef();

        // Attach a listener that follows the login entry
        if(dbRef != null) {

            // A previous listener is removed first so only one follows the login entry at a time.
            if(VsslGlobalState.getInstance().spotifyLinkDbListener != null) {
                stop();
            }

            VsslGlobalState.getInstance().spotifyLinkDbListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Db_SpotifyLogin login = dataSnapshot.getValue( Db_SpotifyLogin.class );
                    // Only the entry's presence matters; an existing but empty entry reads as null
                    // and counts as not linked.
                    if(login != null) {
                       VsslGlobalState.getInstance().isSpotifyLinked = true;
                    }  else {
                        VsslGlobalState.getInstance().isSpotifyLinked = false;
                    }

                    //post the event to the app for whoever is listening
                    EventBus.getDefault().post( new Event_SpotifyLoginChanged() );
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Read failed, log a message
                    Log.e("Db_SpotifyLogin", "readData:onCancelled", databaseError.toException());
                }
            };
            listenerDbRef = dbRef;
            dbRef.addValueEventListener( VsslGlobalState.getInstance().spotifyLinkDbListener );
        }
    }


    public static void stop() {
        if( VsslGlobalState.getInstance().spotifyLinkDbListener != null ) {
            listenerDbRef.removeEventListener(VsslGlobalState.getInstance().spotifyLinkDbListener);
            VsslGlobalState.getInstance().spotifyLinkDbListener = null;
        }
    }

}
