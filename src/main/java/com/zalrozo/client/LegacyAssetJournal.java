/*
 * Keeps a small JSON record on disk of a file being exported: its name, device, inode and whether
 * it was saved. The constructor reserves a fresh random-named file, opens it read-write, takes an
 * exclusive lock and writes the record. MainActivityKt.cleanupStaleJournals skips any path in
 * activeJournalPaths and any journal it cannot lock, so both protect a live journal. release
 * undoes all three steps. metadata is public, so a later writeMetadata call stores any change made
 * to it.
 */
package com.zalrozo.client;

import java.nio.charset.StandardCharsets;

import android.system.StructStat;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class LegacyAssetJournal {
    public final File file;
    public final FileLock lock;
    public final RandomAccessFile randomAccessFile;
    public final JSONObject metadata;

    public LegacyAssetJournal(File dir, String filename, StructStat identity) throws IOException, JSONException {
        Intrinsics.checkNotNullParameter(identity, "identity");
        this.metadata = new JSONObject().put("version", 1).put("filename", filename).put("device", identity.st_dev)
                .put("inode", identity.st_ino).put("saved", false);
        // The second isDirectory check covers mkdirs failing because the directory appeared at the
        // same moment.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Unable to create export journal");
        }
        // Reserve a fresh journal file that no other journal is using
        File candidate;
        // Adding the path to the set claims the name inside this process, and createNewFile then
        // claims it on disk atomically. If the file already exists, the claim is dropped and a new
        // UUID is tried.
        while (true) {
            candidate = new File(dir, UUID.randomUUID() + ".json");
            if (!MainActivityKt.activeJournalPaths.add(candidate.getAbsolutePath())) {
                continue;
            }
            boolean created;
            try {
                created = candidate.createNewFile();
            } catch (Throwable th) {
                MainActivityKt.activeJournalPaths.remove(candidate.getAbsolutePath());
                throw th;
            }
            if (created) {
                break;
            }
            MainActivityKt.activeJournalPaths.remove(candidate.getAbsolutePath());
        }
        this.file = candidate;
        RandomAccessFile opened = null;
        try {
            opened = new RandomAccessFile(this.file, "rw");
            // Blocks until it holds an exclusive lock on the whole file. The lock is kept until
            // release.
            FileLock fileLock = opened.getChannel().lock();
            this.lock = fileLock;
            this.randomAccessFile = opened;
            writeMetadata();
        } catch (Throwable th) {
            if (opened != null) {
                try {
                    opened.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
            }
            MainActivityKt.activeJournalPaths.remove(this.file.getAbsolutePath());
            this.file.delete();
            throw th;
        }
    }

    /**
     * The lock is released before the file is closed. If unlocking throws, the file is still
     * closed and the path still unclaimed before the error propagates, and the file is not
     * deleted. The path leaves the set on every path out of this method.
     */
    public final void release(boolean deleteFile) throws IOException {
        RandomAccessFile randomAccessFile = this.randomAccessFile;
        File file = this.file;
        try {
            this.lock.release();
        } catch (Throwable th) {
            try {
                randomAccessFile.close();
                throw th;
            } finally {
                MainActivityKt.activeJournalPaths.remove(file.getAbsolutePath());
            }
        }
        try {
            randomAccessFile.close();
            if (deleteFile) {
                file.delete();
            }
        } finally {
            MainActivityKt.activeJournalPaths.remove(file.getAbsolutePath());
        }
    }

    /**
     * Rewrites the record from offset 0. setLength cuts off the old tail: changing "saved":false
     * to true shortens it by one byte. The sync keeps a whole record on disk after a crash.
     */
    public final void writeMetadata() throws IOException {
        String string = this.metadata.toString();
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        RandomAccessFile randomAccessFile = this.randomAccessFile;
        randomAccessFile.seek(0L);
        randomAccessFile.write(bytes);
        randomAccessFile.setLength(bytes.length);
        randomAccessFile.getFD().sync();
    }
}
