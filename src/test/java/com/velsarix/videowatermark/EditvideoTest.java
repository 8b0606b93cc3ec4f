package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsarix.videowatermark.view.sonview.home.EditvideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import cn.com.ixriro.crop.view.CropImageView;

@RunWith(RobolectricTestRunner.class)
public class EditvideoTest {

    private EditvideoActivity screen;

    @Before
    public void open() {
        setting("ismember", true);
        hostPlaysVideos();
        hostGivesFrames(video(), thumbnailTimes());
        screen = openTool(R.id.videoclip, video());
        createSurface(screen.findViewById(R.id.textureview));
    }

    @Test
    public void rotateCutMirrorAndCropMakeOneFile() {
        screen.findViewById(R.id.rotatevideo).performClick();

        screen.findViewById(R.id.videocorptime).performClick();
        ViewGroup strip = screen.findViewById(R.id.video_edit_view);
        waitFor(() -> ((ImageView) strip.getChildAt(5)).getDrawable() != null);
        drag(strip, 0, 10, strip.getWidth() * 0.25f + 1, 10);
        drag(strip, strip.getWidth(), 10, strip.getWidth() * 0.75f + 1, 10);
        screen.findViewById(R.id.confirmcorp1).performClick();

        screen.findViewById(R.id.levelvideo).performClick();

        screen.findViewById(R.id.videocorp).performClick();
        idle();
        CropImageView crop = screen.findViewById(R.id.cropImageView);
        screen.findViewById(R.id.bottom_navigation_bar_2).performClick();
        RectF region = crop.getCroppedImage();
        screen.findViewById(R.id.confirmcorp).performClick();

        screen.findViewById(R.id.savevideo).performClick();
        waitFor(() -> {
            List<File> files = movies();
            return files.size() == 1 && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
        });
        File output = movies().get(0);
        int size = (int) region.right;
        assertEquals(size, (int) region.bottom);
        assertEquals(size + "," + size, probe(output, "stream=width,height"));
        assertAbout(2, duration(output), 0.2);
        // The same chain applied to the input's frame at 1 s.
        File expected = new File("target/test-media/edit-expected.mp4");
        run("ffmpeg", "-y", "-v", "error", "-ss", "1", "-i", video().getPath(), "-frames:v", "1", "-vf",
                "transpose=clock,hflip,crop=" + size + ":" + size + ":" + (int) region.left + ":" + (int) region.top,
                "-c:v", "mpeg4", "-q:v", "2", expected.getPath());
        assertTrue(difference(frame(output, "null"), frame(expected, "null"), size, 0, 0, size, size) < 8);
    }

    @Test
    public void nothingChosenRunsNothing() {
        screen.findViewById(R.id.savevideo).performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(movies().isEmpty());
    }
}
