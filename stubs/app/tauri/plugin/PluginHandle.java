/*
 * Stand-in for the Tauri plugin runtime's Android API, which no registry serves; it holds only the
 * members the app calls.
 */
package app.tauri.plugin;

public final class PluginHandle {
    /** The loaded plugin. */
    public final Plugin a;

    public PluginHandle(Plugin plugin) {
        this.a = plugin;
    }
}
