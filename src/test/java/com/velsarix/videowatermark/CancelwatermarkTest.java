/*
 * Drives the link-download screen, opened from the home screen's remove-watermark button, against
 * a local HTTP server that serves the sample video. Before each test the server starts on a free
 * port and the link to its one path is kept; after each test it is stopped at once. One test
 * checks that a member's download reaches the gallery byte for byte. The other walks the refusals:
 * an empty link, a link that is not found, and a non-member with no free uses left.
 */
package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.velsarix.videowatermark.view.main.MainActivity;
import com.velsarix.videowatermark.view.sonview.home.removewatermark.CancelwatermarkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CancelwatermarkTest {

    private HttpServer server;
    private String link;

    @Before
    public void serveVideo() throws Exception {
        byte[] bytes = Files.readAllBytes(video().toPath());
        // Port 0 lets the system choose a free port, which is read back below to build the link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so any other path, such as the "missing" one in the second
        // test, gets the server's not-found answer.
        server.createContext("/share/clip.mp4", exchange -> {
            // The exact byte count goes in the header before the body; closing the body stream
            // ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/share/clip.mp4";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static CancelwatermarkActivity openScreen() {
        MainActivity home = launchReady();
        home.findViewById(R.id.cancelwatermark).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CancelwatermarkActivity.class, intent).setup().get();
    }

    @Test
    public void memberSavesLinkedVideo() throws Exception {
        setting("ismember", true);
        CancelwatermarkActivity screen = openScreen();
        ((EditText) screen.findViewById(R.id.linkedit)).setText(link);
        screen.findViewById(R.id.download).performClick();
        // The download is not finished when the click returns, so the test polls until the gallery
        // holds a file.
        waitFor(() -> !gallery().isEmpty());
        assertArrayEquals(Files.readAllBytes(video().toPath()), Files.readAllBytes(gallery().get(0).toPath()));
    }

    @Test
    public void emptyLinkSpentUsesAndFailedDownloadSaveNothing() {
        setting("ismember", true);
        CancelwatermarkActivity screen = openScreen();
        screen.findViewById(R.id.download).performClick();
        assertEquals("请输入视频链接", ShadowToast.getTextOfLatestToast());
        // No dialog shows that an empty link is refused before the free-use check or any download.
        assertNull(ShadowAlertDialog.getLatestDialog());

        ((EditText) screen.findViewById(R.id.linkedit)).setText(link.replace("clip", "missing"));
        screen.findViewById(R.id.download).performClick();
        waitFor(() -> "下载失败，请检查链接".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(movies().isEmpty());

        setting("ismember", false);
        // With membership off and counter "number1" at zero, the click shows the used-up alert,
        // and after idling nothing has been written anywhere.
        setting("number1", 0);
        ((EditText) screen.findViewById(R.id.linkedit)).setText(link);
        screen.findViewById(R.id.download).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("已用完"));
        idle();
        assertTrue(movies().isEmpty());
        assertTrue(gallery().isEmpty());
    }
}
