/* Stand-in for the Firebase client's reference to a node: reads the node from the JSON file (see FirebaseDatabase). */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {

    private final String path;
    private final Handler main = new Handler(Looper.getMainLooper());

    DatabaseReference(String path) {
        this.path = path;
    }

    /** Hands the node to the listener on the main thread, as the client does when it arrives. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // Delivers once; Firebase calls the listener again on every later change of the node.
        main.postAtTime(() -> {
            String file = System.getProperty("firebase.database.file", "stubs/database.json");
            Object node;
            try {
                node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                listener.onCancelled(new DatabaseError(-10, "Cannot read " + file, e.toString()));
                return;
            }
            for (String key : path.split("/")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
            listener.onDataChange(new DataSnapshot(node));
        }, listener, SystemClock.uptimeMillis());
        return listener;
    }

    /** The listener hears nothing more, not even a node still on its way. */
    public void removeEventListener(ValueEventListener listener) {
        main.removeCallbacksAndMessages(listener);
    }
}
