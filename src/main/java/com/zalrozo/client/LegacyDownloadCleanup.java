/*
 * A no-argument cleanup callback that reads three shared refs when it runs: the recorded stat of a
 * download, its journal and the file path. It deletes the file only if its device and inode still
 * match the stat. It holds MainActivityKt.deletionLock while doing so, the same lock
 * cleanupStaleJournals uses for its own matching check. On success the journal is released and
 * deleted. On failure the journal is released but kept on disk for a later stale-journal scan, and
 * the error is rethrown.
 */
package com.zalrozo.client;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;

final class LegacyDownloadCleanup extends Lambda implements Function0 {
    public final File $file;
    public final Ref.ObjectRef $journal;
    public final Ref.ObjectRef $stat;

    public LegacyDownloadCleanup(Ref.ObjectRef stat, Ref.ObjectRef journal, File file) {
        super(0);
        this.$stat = stat;
        this.$journal = journal;
        this.$file = file;
    }

    // Removes the download if it is still the file that was created, then releases the journal
    @Override
    public final Object invoke() {
        try {
            try {
                StructStat expected = (StructStat) this.$stat.element;
                // A null stat skips deletion, but the journal is still released and deleted.
                if (expected != null) {
                    File file = this.$file;
                    synchronized (MainActivityKt.deletionLock) {
                        StructStat current;
                        try {
                            // lstat does not follow links, so a symlink at the path has its own
                            // inode and will not match. ENOENT means the file is already gone;
                            // other errors propagate.
                            current = Os.lstat(file.getAbsolutePath());
                        } catch (ErrnoException e) {
                            if (e.errno != OsConstants.ENOENT) {
                                throw e;
                            }
                            current = null;
                        }
                        // Checking identity stops a different file that now has the same name from
                        // being removed.
                        if (current != null && current.st_dev == expected.st_dev && current.st_ino == expected.st_ino) {
                            Os.remove(file.getAbsolutePath());
                        }
                    }
                }
            } catch (Throwable th) {
                LegacyAssetJournal journal = (LegacyAssetJournal) this.$journal.element;
                if (journal != null) {
                    journal.release(false);
                }
                throw th;
            }
            LegacyAssetJournal journal = (LegacyAssetJournal) this.$journal.element;
            if (journal != null) {
                journal.release(true);
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
