/*
 * Tests the XPJImageUtil module, obtained through TestBridge, under Robolectric. Given Base64
 * image data or an http URL, saveImage must write a JPEG into DCIM/Camera on external storage,
 * resolve with the file's path, and broadcast a media-scan Intent. It must reject when the data is
 * no image or the download fails. uploadError must report the text through PgyCrashManager and
 * resolve with that text.
 */
package com.renrifen.daqingapp.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.renrifen.daqingapp.TestBridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilModuleTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own module.
     */
    private final ImageUtilModule module = (ImageUtilModule) TestBridge.module("XPJImageUtil");

    /**
     * A 4×3 bitmap filled with one opaque colour, PNG-encoded. Width 4 differs from height 3, so
     * the outWidth check would catch swapped dimensions.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Waits for the promise before returning, so callers can read rejected and value without
     * racing the save.
     */
    private TestBridge.Result save(String content) throws InterruptedException {
        TestBridge.Result result = new TestBridge.Result();
        module.saveImage(content, result);
        result.await();
        return result;
    }

    private static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory("DCIM"), "Camera");
    }

    @Test
    public void saveImageWritesAJpegToTheCameraFolderAndScansIt() throws Exception {
        TestBridge.Result result = save(Base64.encodeToString(png(), Base64.DEFAULT));

        assertFalse(result.rejected);
        File file = new File((String) result.value);
        assertEquals(camera().getAbsolutePath(), file.getParent());
        // The name is IMG_ followed by an integer that may be negative. The extension is .jpg even
        // though the input was a PNG.
        assertTrue(file.getName().matches("IMG_-?\\d+\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds decodes only the header, which is enough to learn the mime type and
        // size.
        options.inJustDecodeBounds = true;
        byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(4, options.outWidth);
        // The save's scan request must be the first broadcast the application sent in this test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void saveImageOfTextThatIsNoImageRejects() throws Exception {
        TestBridge.Result result = save(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT));

        assertTrue(result.rejected);
        // Either the folder was never created or it is empty: an input that fails to decode must
        // leave no file behind.
        assertFalse(camera().exists() && camera().list().length > 0);
    }

    @Test
    public void saveImageDownloadsAUrlAndReportsAFailedDownload() throws Exception {
        final byte[] png = png();
        // Port 0 lets the OS pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.png");
            // Any path other than /a.png gets a 404 with length -1, which tells HttpServer to send
            // no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    body.write(png);
                }
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            TestBridge.Result saved = save(base + "/a.png");
            assertFalse(saved.rejected);
            assertTrue(new File((String) saved.value).isFile());
            // A successful download must report nothing to the crash manager.
            assertTrue(ShadowLog.getLogsForTag("PgyCrashManager").isEmpty());

            assertTrue(save(base + "/missing.png").rejected);
            // The failed download must be reported exactly once, besides rejecting the promise.
            assertEquals(1, ShadowLog.getLogsForTag("PgyCrashManager").size());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void uploadErrorReportsTheTextAndResolvesWithIt() throws Exception {
        TestBridge.Result result = new TestBridge.Result();
        module.uploadError("js crashed", result);

        assertEquals("js crashed", result.await());
        // The report carries an exception whose message is the JavaScript text unchanged.
        assertEquals("js crashed", ShadowLog.getLogsForTag("PgyCrashManager").get(0).throwable.getMessage());
    }
}
