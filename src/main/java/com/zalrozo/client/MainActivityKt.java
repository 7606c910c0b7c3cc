package com.zalrozo.client;

import java.nio.charset.StandardCharsets;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.Normalizer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MainActivityKt {
    public static final Object deletionLock = new Object();
    public static final ConcurrentHashMap.KeySetView<String, Boolean> activeJournalPaths = ConcurrentHashMap.newKeySet();

    // Deletes journals left behind by unfinished exports, removing the unsaved file each one describes
    public static final void cleanupStaleJournals(File targetDir, File journalDir) {
        File[] journalFiles = null;
        try {
            journalFiles = journalDir.listFiles();
        } catch (Exception ignored) {
        }
        if (journalFiles == null) {
            return;
        }
        for (File journal : journalFiles) {
            Pattern journalNamePattern = Pattern.compile("[0-9a-fA-F-]{36}\\.json");
            String name = journal.getName();
            if (!journalNamePattern.matcher(name).matches() || activeJournalPaths.contains(journal.getAbsolutePath())) {
                continue;
            }
            try {
                if ((Os.lstat(journal.getAbsolutePath()).st_mode & OsConstants.S_IFMT) != OsConstants.S_IFREG) {
                    continue;
                }
                FileInputStream stream = new FileInputStream(journal);
                try {
                    FileLock lock = null;
                    try {
                        lock = stream.getChannel().tryLock(0L, Long.MAX_VALUE, true);
                    } catch (OverlappingFileLockException ignored) {
                    }
                    if (lock != null) {
                        try {
                            long size = stream.getChannel().size();
                            if (1L <= size && size < 8193L) {
                                int length = (int) size;
                                byte[] content = new byte[length];
                                int offset = 0;
                                while (offset < length) {
                                    int read = stream.read(content, offset, length - offset);
                                    if (read < 0) {
                                        break;
                                    }
                                    offset += read;
                                }
                                if (offset == length) {
                                    JSONObject entry = new JSONObject(new String(content, StandardCharsets.UTF_8));
                                    if (entry.optInt("version", -1) == 1) {
                                        String filename = entry.getString("filename");
                                        if (!StringsKt.isBlank(filename) && !filename.equals(".") && !filename.equals("..")
                                                && !StringsKt.contains(filename, '/', false) && !StringsKt.contains(filename, '\\', false)) {
                                            boolean hasControlChar = false;
                                            for (int i = 0; i < filename.length(); i++) {
                                                if (filename.charAt(i) < ' ') {
                                                    hasControlChar = true;
                                                    break;
                                                }
                                            }
                                            if (!hasControlChar) {
                                                byte[] filenameBytes = filename.getBytes(StandardCharsets.UTF_8);
                                                if (filenameBytes.length <= 255) {
                                                    if (!entry.getBoolean("saved")) {
                                                        File target = new File(targetDir, filename);
                                                        synchronized (deletionLock) {
                                                            StructStat stat;
                                                            try {
                                                                stat = Os.lstat(target.getAbsolutePath());
                                                            } catch (ErrnoException e) {
                                                                if (e.errno != OsConstants.ENOENT) {
                                                                    throw e;
                                                                }
                                                                stat = null;
                                                            }
                                                            // Only remove the file if it is still the one the journal recorded
                                                            if (stat != null
                                                                    && (stat.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG
                                                                    && stat.st_dev == entry.getLong("device")
                                                                    && stat.st_ino == entry.getLong("inode")) {
                                                                Os.remove(target.getAbsolutePath());
                                                            }
                                                        }
                                                    }
                                                    journal.delete();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            AutoCloseableKt.closeFinally(lock, th);
                            throw th;
                        }
                        AutoCloseableKt.closeFinally(lock, null);
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(stream, th);
                    throw th;
                }
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static final String buildStatusJson(String status, long downloadedBytes, long totalBytes, int errorCode,
            int availableVersionCode, int updatePriority, int stalenessDays, boolean immediate) {
        try {
            JSONObject json = new JSONObject();
            String string = json.put("status", status).put("downloadedBytes", downloadedBytes < 0L ? 0L : downloadedBytes)
                    .put("totalBytes", totalBytes < 0L ? 0L : totalBytes).put("errorCode", errorCode)
                    .put("availableVersionCode", availableVersionCode < 0 ? 0 : availableVersionCode)
                    .put("updatePriority", RangesKt.coerceAtMost(updatePriority, 5)).put("stalenessDays", stalenessDays)
                    .put("immediate", immediate).toString();
            return string;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final void runFinalizerSuppressingFailures(Throwable error, Function0 finalizer) {
        try {
            finalizer.invoke();
        } catch (Throwable failure) {
            if (failure != error) {
                error.addSuppressed(failure);
            }
        }
        throw sneakyThrow(error);
    }

    public static final Object runAssetOperation(Function0 block) {
        try {
            return block.invoke();
        } catch (Throwable th) {
            Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
            Throwable current = th;
            String errorCode;
            // Walk the cause chain looking for a permission or storage failure
            while (true) {
                if (current == null || !seen.add(current)) {
                    errorCode = null;
                    break;
                }
                errorCode = "FILE_WRITE_PERMISSION_DENIED";
                if (current instanceof SecurityException) {
                    break;
                }
                if (current instanceof ErrnoException) {
                    int errno = ((ErrnoException) current).errno;
                    if (errno == OsConstants.ENOSPC || errno == OsConstants.EDQUOT) {
                        errorCode = "INSUFFICIENT_STORAGE";
                        break;
                    }
                    if (errno == OsConstants.EACCES || errno == OsConstants.EPERM) {
                        break;
                    }
                }
                current = current.getCause();
            }
            if (errorCode != null) {
                throw new IllegalStateException(errorCode, th);
            }
            throw sneakyThrow(th);
        }
    }

    public static final String sanitizeFileName(String filename, String fallback) {
        Intrinsics.checkNotNullParameter(filename, "filename");
        Intrinsics.checkNotNullParameter(fallback, "fallback");
        String normalized = Normalizer.normalize(filename, Normalizer.Form.NFC);
        Pattern invalidChars = Pattern.compile("[\\u0000-\\u001f\\u007f/\\\\:*?\"<>|]");
        String replaced = invalidChars.matcher(normalized).replaceAll("_");
        String trimmed = StringsKt.trim((CharSequence) replaced).toString();
        char[] chars = {'.', ' '};
        // Drop trailing dots and spaces
        String withoutTrailing = "";
        for (int end = trimmed.length() - 1; end >= 0; end--) {
            char c = trimmed.charAt(end);
            boolean trailing = false;
            for (char candidate : chars) {
                if (c == candidate) {
                    trailing = true;
                    break;
                }
            }
            if (!trailing) {
                withoutTrailing = trimmed.subSequence(0, end + 1).toString();
                break;
            }
        }
        String baseName = !StringsKt.isBlank(withoutTrailing) ? withoutTrailing : fallback;
        int dotIndex = baseName.lastIndexOf('.');
        String extension = "";
        if (dotIndex > 0 && baseName.length() - dotIndex <= 17) {
            extension = baseName.substring(dotIndex);
        }
        if (extension.length() != 0) {
            baseName = baseName.substring(0, dotIndex);
        }
        Pattern reservedNames = Pattern.compile("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\.|$)");
        if (reservedNames.matcher(baseName).find()) {
            baseName = "_".concat(baseName);
        }
        byte[] extensionBytes = extension.getBytes(StandardCharsets.UTF_8);
        int byteBudget = 200 - extensionBytes.length;
        StringBuilder sb = new StringBuilder();
        int usedBytes = 0;
        int codePoint;
        // Keep at most 120 code points within the remaining UTF-8 byte budget
        for (int index = 0, count = 0; index < baseName.length() && count < 120;
                count++, index += Character.charCount(codePoint)) {
            codePoint = baseName.codePointAt(index);
            char[] codePointChars = Character.toChars(codePoint);
            String character = new String(codePointChars);
            byte[] characterBytes = character.getBytes(StandardCharsets.UTF_8);
            usedBytes += characterBytes.length;
            if (usedBytes > byteBudget) {
                break;
            }
            sb.append(character);
        }
        return sb.toString() + extension;
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
