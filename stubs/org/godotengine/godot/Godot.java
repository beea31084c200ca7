// Stand-in for the Godot engine (not rebuilt here): only what the plugins call.
package org.godotengine.godot;

import android.app.Activity;

/** The engine as its plugins see it: the activity that hosts the game. */
public class Godot {
    private final Activity activity;

    public Godot(Activity activity) { this.activity = activity; }
    public Activity getActivity() { return activity; }
}
