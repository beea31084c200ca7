/*
 * Holds one process-wide update state. set replaces all four values under the class lock, and json
 * reads them under the same lock, so a reader never sees a mix of two updates. confirmation is
 * volatile and kept outside that lock.
 */
package com.rensania.updater;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** The update state shared by the plugin, its worker thread and the receivers. */
final class UpdateState {
    /** The installer's confirmation while one waits for the user. */
    static volatile Intent confirmation;
    private static String state = "idle", message = "";
    private static long done, total;

    private UpdateState() {}

    static synchronized void set(String state, String message, long done, long total) {
        UpdateState.state = state;
        UpdateState.message = message;
        UpdateState.done = done;
        UpdateState.total = total;
    }

    static synchronized String state() { return state; }

    static synchronized String json() {
        try {
            return new JSONObject().put("state", state).put("message", message)
                    .put("done", done).put("total", total).toString();
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }
}
