/*
 * A one-argument callback, bound to a source file, that streams that file into the FileDescriptor
 * it is given, using raw Os.write in 64 KiB chunks. Only the input stream is closed; the
 * descriptor stays open for the caller.
 */
package com.zalrozo.client;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

final class MainActivityKt$writeLegacyAssetDownload$1 extends Lambda implements Function1 {
    public final File $file;

    public MainActivityKt$writeLegacyAssetDownload$1(File file) {
        super(1);
        this.$file = file;
    }

    // Copies the file into the given descriptor, retrying interrupted writes
    @Override
    public final Object invoke(Object fileDescriptor) {
        try {
            FileDescriptor descriptor = (FileDescriptor) fileDescriptor;
            Intrinsics.checkNotNullParameter(descriptor, "descriptor");
            FileInputStream fileInputStream = new FileInputStream(this.$file);
            try {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    // read returns -1 only at end of file, so an empty file writes nothing.
                    if (read < 0) {
                        break;
                    }
                    int offset = 0;
                    // Os.write may write fewer bytes than asked. If 65536 were read and 40000
                    // written, the next call writes 25536 bytes from offset 40000.
                    while (offset < read) {
                        try {
                            int written = Os.write(descriptor, buffer, offset, read - offset);
                            // A zero return would loop forever, so it is treated as failure.
                            if (written <= 0) {
                                throw new IllegalStateException("Unable to write download");
                            }
                            offset += written;
                        } catch (ErrnoException e) {
                            // EINTR means nothing was written, so the same range is retried. Other
                            // errors propagate.
                            if (e.errno != OsConstants.EINTR) {
                                throw e;
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    // Closes the stream and attaches any close failure to th as suppressed.
                    CloseableKt.closeFinally(fileInputStream, th);
                }
            }
            // On the normal path a close failure propagates.
            fileInputStream.close();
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
