/*
 * Checks TOTAjaxRequest's image downloads to external storage. A saved image is reported to the
 * page as a pending ajax result, read back by its id, in the form callback#value. A failed or
 * skipped download writes nothing and sends nothing. Profile pictures come from
 * GraphPictureServer, reached through the JVM's HTTP proxy settings, while plain images come from
 * a loopback server made inside the test. Storage is mounted before each test, and one test
 * removes it to check that nothing is fetched.
 */
package com.galvitec.kinuca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;
import com.sun.net.httpserver.HttpServer;

import graph.GraphPictureServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** Image downloads to external storage, the page told through a pending result. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {
    /**
     * Bytes served as the image; the test only compares them with what lands on disk.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};

    private GraphPictureServer graph;

    /** Storage mounted, and the graph server's stand-in reached as the JVM's HTTP proxy. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        graph = new GraphPictureServer();
        // With these set, plain http requests for any host go to the local GraphPictureServer. The
        // default http.nonProxyHosts leaves out localhost and 127.*, so App.serve's server is
        // still reached directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(graph.port()));
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        graph.stop();
    }

    @Test
    public void imageDownloadSavesTheImageAndTellsThePageItsPath() throws Exception {
        HttpServer server = App.serve(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
            // A length of -1 sends the 404 with no body; a found file gets its exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? IMAGE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(IMAGE);
                }
            }
        });
        try {
            App.start();
            int from = App.loaded().size();
            String saved = TOTAjaxRequest.BASE_PATH + "downloadedimages/logo.png";

            // The argument joins URL, file name and callback with @asd@123@, and the file goes to
            // downloadedimages under BASE_PATH.
            TOTAjaxRequest.imageDownload(App.url(server, "/logo.png") + "@asd@123@logo.png@asd@123@onImage");
            // awaitSent gives ajax_get_response_android('<id>'), and the result for that id is the
            // callback, then #, then the saved path.
            assertEquals("onImage#" + saved, App.page().getPendingAjaxResult(App.pendingId(App.awaitSent(from))));
            assertArrayEquals(IMAGE, Files.readAllBytes(new File(saved).toPath()));

            from = App.loaded().size();
            String missing = App.url(server, "/gone.png") + "@asd@123@gone.png@asd@123@onImage";
            TOTAjaxRequest.imageDownload(missing);
            // Waits for the worker thread named after the argument, so the checks below run after
            // the 404 has been handled.
            App.join(missing);
            assertEquals(0, App.sentSince(from).size());
            // Only logo.png from the first download is there; the missing image left no file.
            assertEquals(1, new File(TOTAjaxRequest.BASE_PATH + "downloadedimages").list().length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void profilePictureIsSavedUnderItsIdAndFound() throws Exception {
        App.start();
        int from = App.loaded().size();
        // FBImageExists answers 0 or 1, not a boolean.
        assertEquals(0, TOTAjaxRequest.FBImageExists("4321"));

        TOTAjaxRequest.FBImageDownload("4321@asd@123@onPhoto");

        // The value after # is the id, not a path as with imageDownload.
        assertEquals("onPhoto#4321", App.page().getPendingAjaxResult(App.pendingId(App.awaitSent(from))));
        assertEquals(1, TOTAjaxRequest.FBImageExists("4321"));
        File photo = new File(TOTAjaxRequest.getFBImgPath("4321"));
        assertEquals(new File(TOTAjaxRequest.BASE_PATH, "fbphotos/fbphoto_4321.jpg"), photo);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // Reads bytes 0 and 1 as a little-endian number, so 0xd8ff means the file starts ff d8, as
        // every JPEG does.
        assertEquals(0xd8ff, (jpeg[1] & 0xff) << 8 | (jpeg[0] & 0xff));
    }

    @Test
    public void withoutExternalStorageNoProfilePictureIsFetched() throws Exception {
        App.start();
        // Changed after start, so only the download below sees the storage missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        int from = App.loaded().size();

        TOTAjaxRequest.FBImageDownload("4321@asd@123@onPhoto");
        App.join("4321@asd@123@onPhoto");

        assertEquals(0, App.sentSince(from).size());
        // Neither a callback nor the fbphotos folder: without mounted storage the call leaves no
        // trace.
        assertFalse(new File(TOTAjaxRequest.BASE_PATH, "fbphotos").exists());
    }
}
