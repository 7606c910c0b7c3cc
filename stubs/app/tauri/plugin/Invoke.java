/*
 * Stand-in for the Tauri plugin runtime's Android API, which no registry serves; it holds only the
 * members the app calls.
 */
package app.tauri.plugin;

/**
 * One command call. The outcome is kept so a caller can read it; the first settlement wins and
 * later ones are ignored.
 */
public class Invoke {
    /** The argument JSON. */
    public final String c;
    public volatile boolean resolved;
    public volatile String rejected;

    public Invoke(String args) {
        this.c = args;
    }

    public synchronized void resolve() {
        if (this.resolved || this.rejected != null) {
            return;
        }
        this.resolved = true;
    }

    /** The one-letter name that NativeBrowserPlugin calls; the same as reject. */
    public void b(String message) {
        reject(message);
    }

    public synchronized void reject(String message) {
        if (this.resolved || this.rejected != null) {
            return;
        }
        // A null message is kept as "" so that rejected != null still means "rejected".
        this.rejected = message != null ? message : "";
    }
}
