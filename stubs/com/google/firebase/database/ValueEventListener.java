// Stand-in for the Firebase Realtime Database listener interface that the app calls; not the vendor's code.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
