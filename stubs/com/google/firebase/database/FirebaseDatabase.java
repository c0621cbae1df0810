// Stand-in for Firebase Realtime Database: a small in-process replacement for the database members that the
// app calls; not the vendor's code. Data lives in one tree of nested maps (leaves are String, Long, Double
// or Boolean) for the life of the process. Listeners fire at once when added and again on every write at
// their path, below it or above it; callbacks arrive on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() { }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // Nothing to persist: the tree lives in memory.
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, "").child(path);
    }

    // --- used by DatabaseReference ---

    void write(String path, Object value) {
        Object tree = Values.toTree(value);
        List<Registration> toFire = new ArrayList<>();
        List<DataSnapshot> snapshots = new ArrayList<>();
        synchronized (this) {
            String[] keys = path.isEmpty() ? new String[0] : path.split("/");
            if (keys.length == 0) {
                root.clear();
                if (tree instanceof Map) {
                    root.putAll((Map<String, Object>) tree);
                }
            } else {
                put(root, keys, 0, tree);
            }
            for (Registration registration : registrations) {
                // Every write at, above or below the path fires the listener, even one that leaves
                // its data unchanged, whereas Firebase raises events only on a change.
                if (isRelated(registration.path, path)) {
                    toFire.add(registration);
                    snapshots.add(snapshot(registration.path));
                }
            }
        }
        for (int i = 0; i < toFire.size(); i++) {
            deliver(toFire.get(i), snapshots.get(i), false);
        }
    }

    void addListener(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener);
        DataSnapshot snapshot;
        synchronized (this) {
            if (!once) {
                registrations.add(registration);
            }
            snapshot = snapshot(path);
        }
        deliver(registration, snapshot, once);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.path.equals(path) && registration.listener == listener) {
                registrations.remove(i);
            }
        }
    }

    // --- tree helpers (called with the lock held) ---

    /** Sets or (for null) removes the value at keys[index..], pruning maps left empty. */
    private static void put(Map<String, Object> node, String[] keys, int index, Object tree) {
        String key = keys[index];
        if (index == keys.length - 1) {
            if (tree == null) {
                node.remove(key);
            } else {
                node.put(key, tree);
            }
            return;
        }
        Object next = node.get(key);
        if (!(next instanceof Map)) {
            if (tree == null) {
                return;
            }
            next = new HashMap<String, Object>();
            node.put(key, next);
        }
        Map<String, Object> child = (Map<String, Object>) next;
        put(child, keys, index + 1, tree);
        if (child.isEmpty()) {
            node.remove(key);
        }
    }

    private DataSnapshot snapshot(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                if (!(node instanceof Map)) {
                    node = null;
                    break;
                }
                node = ((Map<String, Object>) node).get(key);
            }
        }
        if (node instanceof Map && ((Map) node).isEmpty()) {
            node = null;
        }
        return new DataSnapshot(Values.copy(node));
    }

    private static boolean isRelated(String a, String b) {
        return a.equals(b) || a.isEmpty() || b.isEmpty() || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    // --- delivery on the main thread ---

    private void deliver(final Registration registration, final DataSnapshot snapshot, final boolean once) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    // A listener removed before the callback ran is not called.
                    if (!once && !registrations.contains(registration)) {
                        return;
                    }
                }
                registration.listener.onDataChange(snapshot);
            }
        };
        // On the main thread the callback runs at once, before the caller goes on, whereas
        // Firebase always posts it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
