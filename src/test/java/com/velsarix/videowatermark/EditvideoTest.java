/*
 * Runs the editing screen on a 400x224 sample video and checks the single file it saves after
 * several queued edits. Before each test the host is set to play that size and to supply thumbnail
 * frames at the strip's times, then the screen opens and its preview surface is made. The main
 * test turns the video, trims it to the middle half, mirrors it and crops it to 1:1. It compares
 * the result with a reference that ffmpeg makes from the input with the same filters, in the order
 * the screen applies them. Two smaller tests cover a strip time with no frame and a save with
 * nothing chosen.
 */
package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsarix.videowatermark.view.sonview.home.EditvideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditvideoTest {

    private EditvideoActivity screen;

    @Before
    public void open() {
        setting("ismember", true);
        // Shown at 320x179, so the preview's pixels are not the video's.
        hostPlaysVideos(400, 224);
        hostGivesFrames(video(400, 224), thumbnailTimes());
        screen = openTool(R.id.videoclip, video(400, 224));
        createSurface(screen.findViewById(R.id.textureview));
    }

    @Test
    public void rotateCutMirrorAndCropMakeOneFileInTheGallery() {
        screen.findViewById(R.id.rotatevideo).performClick();

        screen.findViewById(R.id.videocorptime).performClick();
        ViewGroup strip = screen.findViewById(R.id.video_edit_view);
        // Thumbnails arrive later, so the test waits until the sixth image has one before dragging
        // the handles.
        waitFor(() -> ((ImageView) strip.getChildAt(5)).getDrawable() != null);
        // The left handle moves from 0 to just past a quarter of the strip, and the right handle
        // moves from the end to just past three quarters. This keeps the middle half, about 2 s of
        // the 4 s sample, as the duration check expects.
        drag(strip, 0, 10, strip.getWidth() * 0.25f + 1, 10);
        drag(strip, strip.getWidth(), 10, strip.getWidth() * 0.75f + 1, 10);
        screen.findViewById(R.id.confirmcorp1).performClick();

        screen.findViewById(R.id.levelvideo).performClick();

        screen.findViewById(R.id.videocorp).performClick();
        // Queued work finishes before the ratio button is pressed.
        idle();
        screen.findViewById(R.id.bottom_navigation_bar_2).performClick();
        screen.findViewById(R.id.confirmcorp).performClick();

        screen.findViewById(R.id.savevideo).performClick();
        // Done when exactly one movie exists and the progress dialog has been shown and closed, so
        // a file still being written is not read.
        waitFor(() -> {
            List<File> files = movies();
            return files.size() == 1 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
        });
        File output = movies().get(0);
        // Mirror and crop as chosen on the unturned picture, then the turn; the input's frame at 1 s.
        // The centred 1:1 window, 80% of the height, covers 179x179 of the video at (110, 22).
        File expected = new File("target/test-media/edit-expected.mp4");
        // The reference is the input's frame at 1 s, the start of the kept half, run through the
        // same mirror, crop and turn.
        run("ffmpeg", "-y", "-v", "error", "-ss", "1", "-i", video(400, 224).getPath(), "-frames:v", "1", "-vf",
                "hflip,crop=179:179:110:22,transpose=clock", "-c:v", "mpeg4", "-q:v", "2", expected.getPath());
        String size = probe(output, "stream=width,height");
        assertEquals(probe(expected, "stream=width,height"), size);
        assertAbout(2, duration(output), 0.2);
        int side = Integer.parseInt(size.split(",")[0]);
        // The output is square, so its probed width also serves as the row width for the pixel
        // comparison.
        assertTrue(difference(frame(output, "null"), frame(expected, "null"), side, 0, 0, side, side) < 8);
        // The saved file must be the very file handed to the gallery, with nothing extra in either
        // place.
        assertEquals(movies(), gallery());
    }

    @Test
    public void thumbnailsSkipTimeWithNoFrame() {
        long[] times = thumbnailTimes();
        // Every strip time but the first gets a frame.
        hostGivesFrames(video(), Arrays.copyOfRange(times, 1, times.length));
        EditvideoActivity other = openTool(R.id.videoclip, video());
        other.findViewById(R.id.videocorptime).performClick();
        ViewGroup strip = other.findViewById(R.id.video_edit_view);
        waitFor(() -> ((ImageView) strip.getChildAt(5)).getDrawable() != null);
        // The first thumbnail stays empty while the later ones still fill.
        assertNull(((ImageView) strip.getChildAt(0)).getDrawable());
    }

    @Test
    public void nothingChosenRunsNothing() {
        screen.findViewById(R.id.savevideo).performClick();
        idle();
        // With no edit chosen, save shows no progress dialog and writes nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(movies().isEmpty());
    }
}
