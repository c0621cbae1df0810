/*
 * Stores, reads and deletes a per-user record at dongle/credentialUserIdToCpuId/<userId> that
 * links the signed-in user to a CPU id, hostname and IP address. Every operation first builds the
 * reference with getDbRef, which depends on VsslGlobalState.userId being set, and does nothing
 * when that yields null. readFromDb copies a stored link into VsslGlobalState once. saveToDb
 * replaces the whole record with a fresh utc stamp, and deleteLink removes it.
 */
package com.cyvinor.database;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

public class Db_CpuIdLink {
        //Firebase maps these public fields

        public long utc;
        public String cpuId;
        public String hostname;
        public String ipAddress;

        public Db_CpuIdLink() {

            // Default constructor required for calls to DataSnapshot.getValue(Db_CpuIdLink.class)
        }

    /**
     * Returns null when there is no user id, provided dbcRequire returns; each caller in this
     * class checks for null and then skips its work.
     */
    public static DatabaseReference getDbRef()
    {
        //there must  be a user in order for this to work
        String userId = VsslGlobalState.getInstance().userId;
        Utilities.dbcRequire(userId != null, "User is not logged in, can't access the db");

        if(userId != null) {
            return FirebaseDatabase.getInstance().getReference("dongle/credentialUserIdToCpuId")
                            .child("/" + userId);
        }
        return null;
    }

    public static void readFromDb()
    {
        DatabaseReference dbRef = getDbRef();

        // Attach a listener to read the link once
        if(dbRef != null) {

            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Db_CpuIdLink cpuIdLink = dataSnapshot.getValue( Db_CpuIdLink.class );
                    // A missing record gives null here, and the previously linked values in the
                    // global state are left as they were.
                    if(cpuIdLink != null) {
                        VsslGlobalState.getInstance().linkedCpuId = cpuIdLink.cpuId;
                        VsslGlobalState.getInstance().linkedCpuHostname = cpuIdLink.hostname;
                        VsslGlobalState.getInstance().linkedCpuIpAddress = cpuIdLink.ipAddress;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Read failed, log a message
                    Log.e("Db_CpuIdLink", "readData:onCancelled", databaseError.toException());
                }
            };
            // A single-value listener fires once and then detaches itself, so repeated reads do
            // not pile up listeners.
            dbRef.addListenerForSingleValueEvent( postListener );
        }
    }

    public static void saveToDb(String cpuId, String hostname, String ipAddressString)
    {
        DatabaseReference dbRef = getDbRef();
        if(dbRef != null) {
            Db_CpuIdLink link = new Db_CpuIdLink();
            link.cpuId = cpuId;
            link.hostname = hostname;
            link.ipAddress = ipAddressString;
            link.utc = Utilities.getUtc();
            // setValue writes the whole object, replacing any fields already stored at this node.
            dbRef.setValue( link );
        }
    }

    public static void deleteLink() {

        DatabaseReference dbRef = getDbRef();
        if(dbRef != null) {
           dbRef.removeValue();
        }
    }

}
