// Stand-in for the Firebase Realtime Database reference: a small in-process replacement for the members
// that the app calls; not the vendor's code. A reference is just a path into the FirebaseDatabase tree.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The path may start with or contain "/"; a null path becomes the key "null". */
    public DatabaseReference child(String pathString) {
        StringBuilder builder = new StringBuilder(path);
        // No key check here, whereas Firebase throws for keys containing '.', '#', '$', '[' or
        // ']'.
        for (String key : String.valueOf(pathString).split("/")) {
            if (!key.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(key);
            }
        }
        return new DatabaseReference(database, builder.toString());
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
