// Stand-in for the Godot engine (not rebuilt here): only what the plugins call.
package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

/** Base of an Android plugin: the engine calls the lifecycle methods from its host activity. */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }
    protected Activity getActivity() { return godot.getActivity(); }
    public abstract String getPluginName();
    public void onMainPause() {}
    public void onMainResume() {}
    public void onMainDestroy() {}
}
