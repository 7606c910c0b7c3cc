package com.zalrozo.client;

import static com.zalrozo.client.MainActivityKt.sanitizeFileName;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.os.*;
import android.system.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AssetExportTest {
    /** Robolectric's Os.remove does nothing; this one removes. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class LinuxRemove extends ShadowLinux {
        @Implementation protected static void remove(String path) { new File(path).delete(); }
    }

    ShadowContentResolver media; // MediaStore: Robolectric records what is asked of it
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        media = shadowOf(activity.getContentResolver());
    }

    File file(String path, String text) throws IOException {
        File file = new File(activity.getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    ByteArrayOutputStream stream(String uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        media.registerOutputStream(Uri.parse(uri), out);
        return out;
    }

    String entry(int i) {
        ContentValues row = media.getInsertStatements().get(i).getContentValues();
        return row.getAsString("_display_name") + " " + row.getAsString("mime_type") + " " + row.getAsString("relative_path")
                + " " + row.get("is_pending") + media.getUpdateStatements().get(i).getContentValues().get("is_pending");
    }

    @Test
    public void savesStagedFileToDownloads() throws Exception {
        String path = file("asset-transfers/x", "hello").getPath();
        ByteArrayOutputStream out = stream("content://media/external/downloads/1");
        assertEquals("content://media/external/downloads/1", activity.saveFileToDownloads(path, "re:port?.txt", ""));
        assertEquals("re_port_.txt application/octet-stream Download/ZalleRia 10 hello", entry(0) + " " + out);
        Uri failing = Uri.parse("content://media/external/downloads/2");
        media.registerOutputStreamSupplier(failing, () -> { throw new SecurityException(); });
        Exception error = assertThrows(IllegalStateException.class, () -> activity.saveFileToDownloads(path, "b", "text/plain"));
        assertEquals("FILE_WRITE_PERMISSION_DENIED", error.getMessage());
        assertEquals(Arrays.asList(failing), media.getDeletedUris()); // the half-made entry
    }

    @Test
    public void acceptsOnlyStagedSources() throws Exception {
        file("asset-transfers-x/y", "y");
        file("z", "z");
        for (String path : new String[] {"z", "asset-transfers/../z", "asset-transfers-x/y", "asset-transfers/none"}) {
            String source = new File(activity.getCacheDir(), path).getPath();
            Exception error = assertThrows(IllegalArgumentException.class, () -> activity.saveFileToDownloads(source, "a", ""));
            assertEquals("Invalid export source", error.getMessage());
        }
    }

    @Test
    public void savesImageAndVideoToAlbum() throws Exception {
        ByteArrayOutputStream image = stream("content://media/external_primary/images/media/1");
        ByteArrayOutputStream video = stream("content://media/external_primary/video/media/2");
        assertEquals("saved saved", activity.saveImageToAlbum("png".getBytes(), "a.png", "text/plain") + " "
                + activity.saveVideoToAlbum(file("v", "mov").getPath(), "v.mov", "video/quicktime"));
        assertEquals("a.png image/jpeg Pictures/ZalleRia 10 png", entry(0) + " " + image);
        assertEquals("v.mov video/quicktime Movies/ZalleRia 10 mov", entry(1) + " " + video);
        assertThrows(IllegalArgumentException.class, () -> activity.saveImageToAlbum(new byte[0], "a", "image/png"));
        assertThrows(IllegalArgumentException.class, () -> activity.saveVideoToAlbum(file("e", "").getPath(), "e", ""));
    }

    @Test @Config(shadows = LinuxRemove.class)
    public void recoversUnfinishedLegacyExports() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ZalleRia");
        File journals = new File(activity.getFilesDir(), "legacy-asset-exports");
        dir.mkdirs();
        journals.mkdirs();
        // Robolectric's lstat gives every file device 0 and inode 0: inode 7 is another file. 2 is saved, 3 live.
        File[] all = new File[8];
        for (int i = 0; i < 4; i++) {
            (all[i] = new File(dir, i + ".txt")).createNewFile();
            Files.write((all[i + 4] = new File(journals, UUID.randomUUID() + ".json")).toPath(), new JSONObject().put("version", 1)
                    .put("filename", i + ".txt").put("device", 0).put("inode", i == 1 ? 7 : 0).put("saved", i == 2).toString().getBytes());
        }
        all[7].delete();
        LegacyAssetJournal live = new LegacyAssetJournal(journals, "3.txt", Os.lstat(all[3].getPath()));
        all[7] = live.file;
        new MainActivityRunnable(activity, 0).run();
        String left = "";
        for (File file : all) left += file.exists() ? 1 : 0;
        assertEquals("01110001", left);
        live.release(true);
    }

    @Test
    public void sanitizesFileNames() {
        assertEquals("a_b_c_d_e_f_g_h_i_j_.txt", sanitizeFileName("a<b>c:d\"e/f\\g|h?i*j\u0001.txt", "x"));
        assertEquals("report.pdf", sanitizeFileName("  report.pdf. . ", "x"));
        assertEquals("x", sanitizeFileName(" ... ", "x"));
        assertEquals("_CON.txt_lpt1console.txt", sanitizeFileName("CON.txt", "x") + sanitizeFileName("lpt1", "x")
                + sanitizeFileName("console.txt", "x"));
        String a = "a".repeat(130);
        assertEquals(a.substring(10) + ".abcdefghijklmnop", sanitizeFileName(a + ".abcdefghijklmnop", "x"));
        assertEquals(a.substring(10), sanitizeFileName(a + ".abcdefghijklmnopq", "x"));
        assertEquals("\u4e2d".repeat(65) + ".txt", sanitizeFileName("\u4e2d".repeat(100) + ".txt", "x"));
    }

    @Test
    public void mapsWriteErrors() {
        assertEquals("INSUFFICIENT_STORAGE", mapped(new ErrnoException("write", OsConstants.ENOSPC)));
        assertEquals("FILE_WRITE_PERMISSION_DENIED", mapped(new ErrnoException("open", OsConstants.EPERM)));
        assertEquals("FILE_WRITE_PERMISSION_DENIED", mapped(new SecurityException()));
        IOException loop = new IOException("io");
        assertNull(mapped(loop.initCause(new RuntimeException(loop))));
    }

    /** The code runAssetOperation throws for this cause; null if it rethrows the failure as it is. */
    String mapped(Throwable cause) {
        RuntimeException error = new RuntimeException(cause);
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> MainActivityKt.runAssetOperation(() -> { throw error; }));
        return thrown == error ? null : thrown.getCause() == error ? thrown.getMessage() : "?";
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, 12), "png", out);
        return out.toByteArray();
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copiesPngToClipboard() throws Exception {
        File old = file("clipboard-images/old.png", "old");
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        byte[] png = png(2, 2);
        FutureTask<String> task = new FutureTask<>(() -> activity.copyImageToClipboard(png, "shot?.png", "image/png"));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("copied", task.get());
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        Uri uri = clip.getItemAt(0).getUri();
        assertEquals("shot_.png image/png com.zalrozo.client.fileprovider",
                clip.getDescription().getLabel() + " " + clip.getDescription().getMimeType(0) + " " + uri.getAuthority());
        File[] images = old.getParentFile().listFiles(); // the old image is removed
        assertEquals(1 + uri.getLastPathSegment(), images.length + images[0].getName());
        assertArrayEquals(png, Files.readAllBytes(images[0].toPath()));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipboardLimits() throws Exception {
        assertEquals("IMAGE_MEMORY_LIMIT", copyError(new byte[75497473], "image/png"));
        assertEquals("INVALID_IMAGE", copyError("not an image".getBytes(), "image/png"));
        assertEquals("INVALID_IMAGE", copyError(png(2, 2), "image/jpeg"));
        assertEquals("IMAGE_PIXEL_LIMIT", copyError(png(4097, 4096), "image/png"));
        // Within the limits, but on the UI thread.
        assertEquals("IMAGE_COPY_FAILED", copyError(png(4096, 4096), "image/png"));
    }

    String copyError(byte[] data, String mime) {
        return assertThrows(IllegalStateException.class, () -> activity.copyImageToClipboard(data, "a.png", mime)).getMessage();
    }
}
