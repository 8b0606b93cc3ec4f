/*
 * Drives two tools end to end under Robolectric. A tool is opened on the test video, and the
 * host's retriever gives frames whose colour encodes their time. The saved output is then checked
 * with ffprobe through the media store's gallery. Each test waits for the thumbnail strip to fill
 * before touching it, and waits again after saving, because the encode runs on its own thread.
 */
package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarix.videowatermark.view.sonview.home.SetcoverActivity;
import com.velsarix.videowatermark.view.sonview.home.VideoCutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    @Before
    public void setUp() {
        setting("ismember", true);
        hostPlaysVideos();
    }

    /**
     * True only when the strip has exactly six children and each child, cast to ImageView, has a
     * drawable; an empty strip gives false, so waiting on it keeps idling.
     */
    private static boolean allShown(ViewGroup strip) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((ImageView) strip.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return strip.getChildCount() == 6;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each stream of the file: type, width, height and whether it is an attached picture. */
    private static String streams(File file) {
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:stream_disposition=attached_pic",
                "-of", "csv=p=0", file.getPath());
    }

    @Test
    public void cutKeepsTheRangeBetweenTheThumbs() {
        // Only the six thumbnail times get frames: 0, 666, 1332, 1998, 2664 and 3330 ms, because
        // 4000 / 6 truncates to 666.
        hostGivesFrames(video(), thumbnailTimes());
        VideoCutActivity screen = openTool(R.id.videocliptime, video());
        ViewGroup strip = screen.findViewById(R.id.video_edit_view);
        waitFor(() -> allShown(strip));
        assertEquals("4s", text(screen, R.id.tv_stop_time));
        int width = strip.getWidth();
        // Moving the left thumb to a quarter of the width and the right thumb to three quarters
        // must read as 1 s and 3 s of the 4 s video.
        drag(strip, 0, 10, width * 0.25f + 1, 10);
        drag(strip, width, 10, width * 0.75f + 1, 10);
        assertEquals("1s", text(screen, R.id.tv_start_time));
        assertEquals("3s", text(screen, R.id.tv_stop_time));

        screen.findViewById(R.id.savevideo).performClick();
        waitFor(() -> !gallery().isEmpty());
        // The kept range is 3 - 1 = 2 s, with 0.2 s allowed for encoding.
        assertAbout(2, duration(gallery().get(0)), 0.2);
    }

    /**
     * Native graphics gives bitmaps real pixels, so getPixel can read back the colour the host
     * painted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverIsTheTimelineFrameOrThePickedImage() {
        // Frames at 0.1 s and 2 s are added to the six thumbnail times. hostGivesFrames paints
        // each frame with its time in ms times 40, so the 2 s frame is the opaque colour
        // 0xff000000 | 80000.
        long[] times = Arrays.copyOf(thumbnailTimes(), 8);
        times[6] = 100_000;
        times[7] = 2_000_000;
        hostGivesFrames(video(), times);
        SetcoverActivity screen = openTool(R.id.modifycover, video());
        ViewGroup timeline = screen.findViewById(R.id.timeline_view);
        waitFor(() -> allShown(timeline));
        drag(timeline, 10, 10, timeline.getWidth() / 2f, 10);
        ImageView cover = screen.findViewById(R.id.addphoneimage);
        assertEquals(0xff000000 | 2000 * 40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0));

        screen.findViewById(R.id.savevideo).performClick();
        waitFor(() -> gallery().size() == 1);
        String streams = streams(gallery().get(0));
        assertTrue(streams, streams.contains("video," + WIDTH + "," + HEIGHT + ",1"));

        File image = new File("target/test-media/cover.png").getAbsoluteFile();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=50x30", "-frames:v", "1", image.getPath());
        // The saved file, which has a cover, gets the picked image in its place.
        File first = gallery().get(0);
        // The retriever's frames are keyed by path, so the saved file needs frames of its own
        // before its screen opens.
        hostGivesFrames(first, thumbnailTimes());
        SetcoverActivity again = openTool(R.id.modifycover, first);
        ImageView shown = again.findViewById(R.id.addphoneimage);
        again.findViewById(R.id.addphone).performClick();
        Intent picker = nextForResult(again);
        assertEquals(Arrays.asList("image/jpeg", "image/png"), Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        org.robolectric.Shadows.shadowOf(again).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Glide shows the picked image.
        waitFor(() -> {
            // Until the image loads, the drawable may be missing or of another kind; 0 then fails
            // the red check, and waitFor idles again.
            int pixel = shown.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 1) : 0;
            return Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40;
        });
        again.findViewById(R.id.savevideo).performClick();
        waitFor(() -> gallery().size() == 2);
        streams = streams(gallery().get(1));
        // The second file must have the 50x30 image as its attached picture and no 320x240 one, so
        // the old cover was replaced rather than kept beside it.
        assertTrue(streams, streams.contains("video,50,30,1") && !streams.contains("video," + WIDTH + "," + HEIGHT + ",1"));
    }
}
