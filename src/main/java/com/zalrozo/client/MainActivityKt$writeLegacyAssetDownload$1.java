package com.zalrozo.client;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import f3.h_2;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

final class MainActivityKt$writeLegacyAssetDownload$1 extends f3.i implements e3.l_2 {
    public final File $file;

    public MainActivityKt$writeLegacyAssetDownload$1(File file) {
        super(1);
        this.$file = file;
    }

    // Copies the file into the given descriptor, retrying interrupted writes
    @Override
    public final Object k(Object fileDescriptor) {
        // The descriptor belongs to the caller and is never closed here.
        try {
            FileDescriptor descriptor = (FileDescriptor) fileDescriptor;
            h_2.e("descriptor", descriptor);
            FileInputStream fileInputStream = new FileInputStream(this.$file);
            try {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    int offset = 0;
                    // Os.write may write only part of the chunk. For example, after 40000 of 65536
                    // bytes, the next write starts at offset 40000 with 25536 left.
                    while (offset < read) {
                        try {
                            int written = Os.write(descriptor, buffer, offset, read - offset);
                            // A write of zero bytes would loop forever, so it is treated as a
                            // failure.
                            if (written <= 0) {
                                throw new IllegalStateException("Unable to write download");
                            }
                            offset += written;
                        } catch (ErrnoException e) {
                            // An interrupted write moved no bytes, so it is retried at the same
                            // offset.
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
                    L0.o_2.d(fileInputStream, th);
                }
            }
            fileInputStream.close();
            return R2.g_2.a;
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
