/*
 * Records product registrations under registrations/<serial> in the database and tells the
 * matching VsslModule whether one exists. saveRegistration adds an entry keyed by the current utc
 * value. getRegistration reads the serial's node once and sets the module's two registration
 * flags. deleteRegistration removes every entry for that serial.
 */
package com.cyvinor.database;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

public class Db_Registration {

    /**
     * The public fields become the children of each stored entry, and the no-argument constructor
     * lets Firebase build the class.
     */
    public String firstName;
    public String lastName;
    public String email;
    public String zipCode;

    public Db_Registration() { }

    private static DatabaseReference getRef()
    {
        return FirebaseDatabase.getInstance().getReference().child("registrations");
    }

    public static void saveRegistration(String serial,
                                        String first,
                                        String last,
                                        String email,
                                        String zipCode) {
        Db_Registration registration = new Db_Registration();
        registration.firstName = first;
        registration.lastName = last;
        registration.email = email;
        registration.zipCode = zipCode;
        // Each save goes to a new child keyed by the utc value, so earlier registrations for the
        // serial are kept. Two saves with the same utc value land on the same key, and the later
        // one wins.
        getRef().child("/" + serial).child(String.valueOf(Utilities.getUtc())).setValue(registration);
    }

    public static void getRegistration(String serialNumber){
        DatabaseReference dbRef = getRef().child( serialNumber );

        // Attach a listener to read the registration once
        if(dbRef != null) {

            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //get the module that we are looking at
                    VsslModule module = ModuleManager.getInstance().getModule(serialNumber, VsslModule.PARTY_ZONE_NUMBER);
                    // The module is looked up when the reply arrives, not when the read is
                    // requested. If no party-zone module with that serial exists at that point,
                    // the result is dropped and no flags change.
                    if(module != null) {
                        module.hasCheckedDbForRegistration = true;
                        Object object = dataSnapshot.getValue();
                        // Any data under the serial, even one old entry, counts as a registration.
                        if (object != null) {
                            module.doesDbContainRegistration = true;

                        }else{
                            module.doesDbContainRegistration = false;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Read failed, log a message
                    Log.e("Db_Registration", "readData:onCancelled", databaseError.toException());
                }
            };
            dbRef.addListenerForSingleValueEvent( postListener );

        }

    }

    public static void deleteRegistration(String serialNumber) {

        DatabaseReference dbRef = getRef().child( serialNumber );
        if(dbRef != null) {
            dbRef.removeValue();
        }
    }

}
