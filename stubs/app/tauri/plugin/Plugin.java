/*
 * Stand-in for the Tauri plugin runtime's Android API, which no registry serves; it holds only the
 * members the app calls.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

/** Subclasses keep the activity themselves (NativeBrowserPlugin has its own activity field). */
public abstract class Plugin {
    public Plugin(Activity activity) {
    }

    /** The new-intent hook: TauriActivity hands every new intent to each loaded plugin. */
    public void c(Intent intent) {
    }
}
