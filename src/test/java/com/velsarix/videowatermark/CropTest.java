/*
 * Tests the crop window used by the resize screen and the cover-region screen, both through the
 * screens, which save a video, and directly through the handles. The window is held in static edge
 * coordinates, so setUp starts each test from the square 100..200, and the handle tests reset it
 * between steps. The image bounds for the handle tests are a fixed 400x300 rectangle. The screen
 * tests drag the window, save, and check the saved file against the region the view reports, whose
 * right and bottom hold a width and a height rather than edges.
 */
package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.RectF;

import com.velsarix.videowatermark.view.sonview.home.AddwatermarkActivity;
import com.velsarix.videowatermark.view.sonview.home.VideocropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.com.ixriro.crop.edge.Edge;
import cn.com.ixriro.crop.handle.Handle;
import cn.com.ixriro.crop.view.CropImageView;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

    private static final RectF IMAGE = new RectF(0, 0, 400, 300);

    @Before
    public void setUp() {
        hostPlaysVideos();
        // The edges are static, so without this reset a window left by an earlier test would carry
        // into this one.
        window(100, 100, 200, 200);
    }

    private static void window(float left, float top, float right, float bottom) {
        // Each edge is set directly, with no check against the image or the minimum size.
        Edge.LEFT.initCoordinate(left);
        Edge.TOP.initCoordinate(top);
        Edge.RIGHT.initCoordinate(right);
        Edge.BOTTOM.initCoordinate(bottom);
    }

    private static void assertWindow(float left, float top, float right, float bottom) {
        assertEquals(left, Edge.LEFT.getCoordinate(), 0.01);
        assertEquals(top, Edge.TOP.getCoordinate(), 0.01);
        assertEquals(right, Edge.RIGHT.getCoordinate(), 0.01);
        assertEquals(bottom, Edge.BOTTOM.getCoordinate(), 0.01);
    }

    private static void assertInside() {
        assertTrue(Edge.LEFT.getCoordinate() >= IMAGE.left && Edge.TOP.getCoordinate() >= IMAGE.top
                && Edge.RIGHT.getCoordinate() <= IMAGE.right && Edge.BOTTOM.getCoordinate() <= IMAGE.bottom);
    }

    @Test
    public void cropToOneToOneAfterCornerDrag() {
        setting("ismember", true);
        VideocropActivity screen = openTool(R.id.videoclipsize, video());
        createSurface(screen.findViewById(R.id.surface_view));
        CropImageView crop = screen.findViewById(R.id.cropImageView);
        // The second ratio button sets a centred 1:1 window whose side is 0.8 of the frame height,
        // as the size assertion below relies on.
        screen.findViewById(R.id.bottom_navigation_bar_2).performClick();
        assertTrue(screen.findViewById(R.id.bottom_navigation_bar_2).isSelected());
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        // Pulling the bottom-right corner 30 px up and left keeps the 1:1 ratio, so the side
        // becomes 0.8 × HEIGHT − 30; for a height of 300 that is 240 − 30 = 210.
        drag(crop, right, bottom, right - 30, bottom - 30);
        RectF region = crop.getCroppedImage();
        assertEquals(region.right, region.bottom, 1);
        assertEquals(HEIGHT * 0.8f - 30, region.right, 1);

        screen.findViewById(R.id.savevideo).performClick();
        waitFor(() -> !gallery().isEmpty());
        // The saved video's size must match the reported region, truncated to whole pixels.
        assertEquals((int) region.right + "," + (int) region.bottom, probe(gallery().get(0), "stream=width,height"));
    }

    /** The cover-region screen with its window dragged by (dx, dy) and saved: the region covered. */
    private static RectF coverDraggedRegion(float dx, float dy) {
        setting("ismember", true);
        AddwatermarkActivity screen = openTool(R.id.mosaicwatermark, video());
        createSurface(screen.findViewById(R.id.surface_view));
        CropImageView crop = screen.findViewById(R.id.cropImageView);
        // The drag starts at the window's centre, so it moves the whole window instead of one
        // edge.
        float x = (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2;
        float y = (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
        drag(crop, x, y, x + dx, y + dy);
        screen.findViewById(R.id.addwatermark).performClick();
        waitFor(() -> !gallery().isEmpty());
        // Covering a region leaves the frame size unchanged.
        assertEquals(WIDTH + "," + HEIGHT, probe(gallery().get(0), "stream=width,height"));
        return crop.getCroppedImage();
    }

    @Test
    public void coverRegionChangesOnlyThatRegion() {
        RectF region = coverDraggedRegion(10, 5);
        assertTrue(region.left > 0.1f * WIDTH);
        File output = gallery().get(0);
        byte[] before = frame(video(), "null");
        byte[] after = frame(output, "null");
        // Right and bottom are built as left plus width and top plus height, because the region's
        // right and bottom fields hold sizes.
        int left = (int) region.left, top = (int) region.top;
        int right = left + (int) region.right, bottom = top + (int) region.bottom;
        // Insets of 4 px keep each comparison clear of the region's border. Inside the region the
        // frames must differ by more than 15; the bands above and below it must differ by less
        // than 4.
        assertTrue(difference(before, after, WIDTH, left + 4, top + 4, right - 4, bottom - 4) > 15);
        assertTrue(difference(before, after, WIDTH, 0, 0, WIDTH, top - 4) < 4);
        assertTrue(difference(before, after, WIDTH, 0, bottom + 4, WIDTH, HEIGHT) < 4);
    }

    @Test
    public void coverRegionAtTheFrameCornerIsCutToFit() {
        // A drag far past the frame corner leaves the window against the bottom-right, so its left
        // plus its width reaches the frame width, and its top plus its height reaches the frame
        // height.
        RectF region = coverDraggedRegion(500, 500);
        assertEquals(WIDTH, region.left + region.right, 1);
        assertEquals(HEIGHT, region.top + region.bottom, 1);
    }

    @Test
    public void freeCornerDragMovesItsTwoEdgesAndSnapsToBorder() {
        // With a final argument of 0 the window keeps no ratio: a corner handle moves just its own
        // two edges to the touch.
        Handle.BOTTOM_RIGHT.updateCropWindow(250, 260, IMAGE, 3, 1, 1, 0);
        assertWindow(100, 100, 250, 260);
        // The touch at x 2 lies close to the image border at 0, and the left edge lands on 0,
        // while the top follows the touch to 150.
        Handle.TOP_LEFT.updateCropWindow(2, 150, IMAGE, 3, 1, 1, 0);
        assertWindow(0, 150, 250, 260);
        // Pulling the left edge past the right one stops it one minimum crop length short of the
        // right edge at 250. The y of 10 has no effect on a side handle.
        Handle.LEFT.updateCropWindow(240, 10, IMAGE, 3, 1, 1, 0);
        assertWindow(250 - Edge.MIN_CROP_LENGTH_PX, 150, 250, 260);
    }

    @Test
    public void fixedRatioCornerKeepsRatioAndOppositeCorner() {
        // The opposite corner at (200, 200) stays put. The left edge follows the touch to 20,
        // giving a width of 180, and the top is set from the 16:9 ratio as 200 − 180 × 9/16 =
        // 98.75, ignoring the touch's y of 150.
        Handle.TOP_LEFT.updateCropWindow(20, 150, IMAGE, 3, 16, 9, 16);
        assertWindow(20, 200 - 180 * 9 / 16f, 200, 200);
        window(100, 100, 200, 200);
        // The other diagonal: the bottom-left corner stays where it is.
        Handle.TOP_RIGHT.updateCropWindow(190, 40, IMAGE, 3, 3, 4, 3);
        // Here the touch's y sets the height: 200 − 40 = 160. The width follows as 160 × 3/4 =
        // 120, so the right edge lands at 220, past the touch's x of 190.
        assertWindow(100, 200 - 160, 100 + 120, 200);
        window(100, 100, 200, 200);
        Handle.BOTTOM_LEFT.updateCropWindow(80, 150, IMAGE, 3, 1, 1, 1);
        // The left edge goes to 80, giving a width of 120, so the bottom becomes 100 + 120 = 220
        // even though the touch's y was 150.
        assertWindow(80, 100, 200, 220);
        assertEquals(Edge.getWidth(), Edge.getHeight(), 0.01);
    }

    @Test
    public void windowNeverLeavesImage() {
        // The dragged corner is clamped to the image's far corner, (400, 300).
        Handle.BOTTOM_RIGHT.updateCropWindow(900, 900, IMAGE, 3, 1, 1, 0);
        assertWindow(100, 100, 400, 300);
        window(100, 100, 200, 200);
        // The window grows to the image's right border at 400, and its height is set to keep 16:9
        // within the image.
        Handle.BOTTOM_RIGHT.updateCropWindow(900, 300, IMAGE, 3, 16, 9, 16);
        assertInside();
        assertEquals(16 / 9f, Edge.getWidth() / Edge.getHeight(), 0.01);
        assertEquals(400, Edge.RIGHT.getCoordinate(), 0.01);
        window(100, 100, 200, 200);
        // The centre follows the touch, then is pushed back inside with its size kept.
        Handle.CENTER.updateCropWindow(390, -50, IMAGE, 3, 1, 1, 0);
        assertWindow(300, 0, 400, 100);
    }
}
