/*
 * Exercises the tools that preview a video in a player and save a processed copy: mirror, rotate,
 * reverse, compress and MD5 change. It also covers the free-use counter, the plain test screen,
 * and the layout the crop player reports. Before each test the host is set to play videos, and the
 * list of players it creates is kept so tests can check the first or second one. Most tests open a
 * tool, make its preview surface, press save, and wait for the job. They then probe the saved
 * file's size or compare its frames, in the movies folder and the gallery, with frames of the
 * input rendered through a named filter.
 */
package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsarix.videowatermark.util.SignUtil;
import com.velsarix.videowatermark.view.sonview.home.BackplayActivity;
import com.velsarix.videowatermark.view.sonview.home.CompressActivity;
import com.velsarix.videowatermark.view.sonview.home.LevelvideoActivity;
import com.velsarix.videowatermark.view.sonview.home.MainTestActivity;
import com.velsarix.videowatermark.view.sonview.home.MediaPlayercropView;
import com.velsarix.videowatermark.view.sonview.home.RotatevideoActivity;
import com.velsarix.videowatermark.view.sonview.home.SetmdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerToolsTest {

    /**
     * Players in order of creation: index 0 is the first preview's player, and index 1 is the one
     * made when a surface is made again.
     */
    private List<MediaPlayer> players;

    @Before
    public void host() {
        players = hostPlaysVideos();
    }

    /** The newest file that the tool gave to the gallery, once its job has finished. */
    private static File saved() {
        // Gallery entries appear once a job ends, so this waits for one and takes the newest.
        waitFor(() -> !gallery().isEmpty());
        return gallery().get(gallery().size() - 1);
    }

    private static boolean progressClosed() {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // True only once the dialog has been shown and closed again; before any dialog exists it
        // is false.
        return dialog != null && !dialog.isShowing();
    }

    @Test
    public void mirrorSavesMirroredVideo() {
        setting("ismember", true);
        LevelvideoActivity screen = openTool(R.id.levelrotate, video());
        createSurface(screen.findViewById(R.id.textureview));
        screen.findViewById(R.id.levelvideo).performClick();
        screen.findViewById(R.id.savevideo).performClick();
        File output = saved();
        byte[] mirrored = frame(video(), "hflip");
        // The output must be close to the mirrored input and far from the unmirrored one, so a
        // save that left the picture as it was would fail.
        assertTrue(difference(frame(output, "null"), mirrored, WIDTH, 0, 0, WIDTH, HEIGHT) < 8);
        assertTrue(difference(frame(output, "null"), frame(video(), "null"), WIDTH, 0, 0, WIDTH, HEIGHT) > 20);
    }

    @Test
    public void rotateSwapsWidthAndHeight() {
        setting("ismember", true);
        RotatevideoActivity screen = openTool(R.id.videorotate, video());
        createSurface(screen.findViewById(R.id.textureview));
        assertTrue(players.get(0).isPlaying());
        screen.findViewById(R.id.rotatevideo).performClick();
        // The preview turns by rotating the view 90°.
        assertEquals(90f, screen.findViewById(R.id.textureview).getRotation(), 0);
        screen.findViewById(R.id.savevideo).performClick();
        File output = saved();
        // A 90° turn swaps width and height.
        assertEquals(HEIGHT + "," + WIDTH, probe(output, "stream=width,height"));
        // A clockwise turn: the input's bottom-left corner becomes the top-left one.
        assertTrue(difference(frame(output, "null"), frame(video(), "transpose=clock"), HEIGHT, 0, 0, HEIGHT, WIDTH) < 8);
    }

    @Test
    public void reverseIsMadeOnOpenKeptOnSaveAndDeletedUnsaved() {
        setting("ismember", true);
        // The host makes the surface before the reversal can end, as a device does.
        BackplayActivity screen = openTool(R.id.videoinverted, video(), R.id.surface_view);
        // The reversal starts when the screen opens, so the test waits for its progress dialog to
        // close.
        waitFor(PlayerToolsTest::progressClosed);
        // The reversed file is in movies before any save.
        File reversed = movies().get(0);
        assertTrue(difference(frame(reversed, "null"), frame(video(), "reverse"), WIDTH, 0, 0, WIDTH, HEIGHT) < 8);
        // The preview now plays the reversed file.
        idle();
        // After idling, the player's source is the reversed file, and it is playing.
        assertEquals(DataSource.toDataSource(reversed.getPath()), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());

        screen.findViewById(R.id.savevideo).performClick();
        // Save hands the gallery that same file.
        assertEquals(reversed, gallery().get(0));
        lastTool.pause().stop().destroy();
        // After a save, closing the screen keeps the file.
        assertTrue(reversed.isFile());
    }

    @Test
    public void unsavedReverseIsDeleted() {
        setting("ismember", true);
        // The controller is only created, so the surface exists before start and resume.
        ActivityController<BackplayActivity> controller = Robolectric.buildActivity(BackplayActivity.class,
                new Intent().putExtra("videopath", video().getPath())).create();
        createSurface(controller.get().findViewById(R.id.surface_view));
        controller.start().resume();
        waitFor(PlayerToolsTest::progressClosed);
        File reversed = movies().get(0);
        // Closing without a save deletes the reversed file and leaves the gallery empty.
        controller.pause().stop().destroy();
        assertFalse(reversed.exists());
        assertTrue(gallery().isEmpty());
    }

    /** "width,height" of the file that the compress tool saves at the quality button given. */
    private static String compressedSize(int quality) {
        setting("ismember", true);
        CompressActivity screen = openTool(R.id.videocompress, video());
        createSurface(screen.findViewById(R.id.surface_view));
        // The quality button pressed before save sets the output size.
        screen.findViewById(quality).performClick();
        screen.findViewById(R.id.savevideo).performClick();
        return probe(saved(), "stream=width,height");
    }

    @Test
    public void compressLowGivesWidth480() {
        // The low setting scales to width 480 and keeps the 4:3 shape, so the height is 360; the
        // progress dialog ends at 90 or more.
        assertEquals("480,360", compressedSize(R.id.gb1));
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() >= 90);
    }

    @Test
    public void compressHighKeepsSizeOfNarrowSource() {
        // At the high setting this narrow source keeps its own size.
        assertEquals(WIDTH + "," + HEIGHT, compressedSize(R.id.gb3));
    }

    @Test
    public void md5SaveBeforeNewFileIsDoneKeepsNothing() {
        setting("ismember", true);
        SetmdActivity screen = openTool(R.id.modifymd, video());
        // Save is pressed before the surface exists, and so before the new file is made; closing
        // once the job ends leaves movies empty.
        screen.findViewById(R.id.savevideo).performClick();
        createSurface(screen.findViewById(R.id.surface_view));
        waitFor(PlayerToolsTest::progressClosed);
        lastTool.pause().stop().destroy();
        assertTrue(movies().isEmpty());
    }

    @Test
    public void md5IsChangedAndBothShown() {
        setting("ismember", true);
        SetmdActivity screen = openTool(R.id.modifymd, video());
        createSurface(screen.findViewById(R.id.surface_view));
        waitFor(PlayerToolsTest::progressClosed);
        String oldMd5 = ((TextView) screen.findViewById(R.id.oldmd)).getText().toString();
        String newMd5 = ((TextView) screen.findViewById(R.id.newmd)).getText().toString();
        // The old text is the source's MD5 and the new text is the MD5 of the file in movies; they
        // must differ.
        assertEquals(SignUtil.getFileMD5(video().getPath()), oldMd5);
        assertEquals(SignUtil.getFileMD5(movies().get(0).getPath()), newMd5);
        assertNotEquals(oldMd5, newMd5);
        // The changed file keeps the source's length, about 4 s.
        assertAbout(4, duration(movies().get(0)), 0.3);
        screen.findViewById(R.id.savevideo).performClick();
        // Save hands the gallery that same file.
        assertEquals(movies().get(0), gallery().get(0));

        screen.findViewById(R.id.modify).performClick();
        // The modify button opens a dialog whose confirm button closes it.
        Dialog modify = ShadowDialog.getLatestDialog();
        assertTrue(modify.isShowing());
        modify.findViewById(R.id.confirm).performClick();
        assertFalse(modify.isShowing());
    }

    @Test
    public void freeUsesAreCountedAndEndAtZero() {
        // One free use is left on counter "number9", with no membership stored.
        setting("number9", 1);
        CompressActivity screen = openTool(R.id.videocompress, video());
        createSurface(screen.findViewById(R.id.surface_view));
        screen.findViewById(R.id.savevideo).performClick();
        AlertDialog free = ShadowAlertDialog.getLatestAlertDialog();
        // The alert shows the count "1/2", and nothing is written until it is confirmed.
        assertTrue(shadowOf(free).getMessage().toString().contains("1/2"));
        assertTrue(movies().isEmpty());
        // Confirming runs the job, and the counter drops to 0.
        free.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(free.isShowing());
        saved();
        assertEquals(0, app().getSharedPreferences("videowatermark", 0).getInt("number9", -1));

        // With no uses left, a new alert says they are used up.
        screen.findViewById(R.id.savevideo).performClick();
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(free, end);
        assertTrue(shadowOf(end).getMessage().toString().contains("已用完"));
        idle();
        // The used-up alert writes nothing: movies still holds one file.
        assertEquals(1, movies().size());
        // Its button opens the member page, and membership stays off.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.velsarix.videowatermark.view.sonview.my.member.MemberWebActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app().getSharedPreferences("videowatermark", 0).getBoolean("ismember", false));
    }

    @Test
    public void testScreenPlaysGivenVideo() {
        MainTestActivity screen = Robolectric.buildActivity(MainTestActivity.class,
                new Intent().putExtra("videopath", video().getPath())).setup().get();
        createSurface(screen.findViewById(R.id.surface_view));
        // The test screen plays the given file once its surface exists.
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(video().getPath()), shadowOf(players.get(0)).getDataSource());
        // The total time shows as mm:ss for the 4 s sample.
        assertEquals("00:04", ((TextView) screen.findViewById(R.id.textview_total_time)).getText().toString());
        // Pressing start while playing pauses.
        screen.findViewById(R.id.videostart).performClick();
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void cropPlayerReportsFittedLayout() {
        // Built without a path, so the crop player can be set up by hand.
        MainTestActivity screen = Robolectric.buildActivity(MainTestActivity.class).setup().get();
        MediaPlayercropView player = new MediaPlayercropView(screen);
        player.setOrientation(LinearLayout.VERTICAL);
        screen.setContentView(player);
        // Idling lays the player out, so its area has a width before any layout is reported.
        idle();
        final LinearLayout.LayoutParams[] reported = new LinearLayout.LayoutParams[1];
        // Only the layout report is kept; the other callbacks do nothing.
        player.setPrepareListenes(new MediaPlayercropView.PrepareListenes() {
            public void onPrepared(int max) {
            }

            public void widthandheight(int width, int height) {
            }

            public void onLayoutParams(LinearLayout.LayoutParams params) {
                reported[0] = params;
            }
        });
        player.setpath(video().getPath());
        createSurface(player.findViewById(R.id.surface_view));
        int areaWidth = player.findViewById(R.id.playre).getWidth();
        // The surface fills the area's width, with a height of 3/4 of that width to within 2 px
        // for the 4:3 picture. The reported params object is the one set on the surface.
        assertEquals(areaWidth, reported[0].width);
        assertAbout(areaWidth * 3 / 4.0, reported[0].height, 2);
        assertSame(reported[0], player.findViewById(R.id.surface_view).getLayoutParams());
    }

    /** Each preview's surface made again while its new player prepares, then the screen closed. */
    @Test
    public void playerStillPreparingIsNotStartedAndIsReleased() {
        // The editing screen needs thumbnail frames.
        hostGivesFrames(video(), thumbnailTimes());
        int[][] tools = {{R.id.mosaicwatermark, R.id.surface_view}, {R.id.videoclipsize, R.id.surface_view},
                {R.id.videoclip, R.id.textureview}, {R.id.levelrotate, R.id.textureview}, {R.id.videorotate, R.id.textureview}};
        for (int[] tool : tools) {
            // Each tool gets a new player list, so indexes 0 and 1 refer to its own players.
            players = hostPlaysVideos();
            Activity screen = openTool(tool[0], video());
            secondPlayerWaitsAndIsReleased(screen, screen.findViewById(tool[1]), () -> lastTool.pause().stop().destroy());
        }
        players = hostPlaysVideos();
        ActivityController<MainTestActivity> test = Robolectric.buildActivity(MainTestActivity.class,
                new Intent().putExtra("videopath", video().getPath())).setup();
        secondPlayerWaitsAndIsReleased(test.get(), test.get().findViewById(R.id.surface_view), () -> test.pause().stop().destroy());
    }

    private void secondPlayerWaitsAndIsReleased(Activity screen, View surface, Runnable close) {
        createSurface(surface);
        assertTrue(players.get(0).isPlaying());
        // In Robolectric the second argument is the preparation delay, and a negative delay keeps
        // later players preparing, as the assertion below confirms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, -1));
        // Making the surface again creates a second player that is still preparing.
        createSurface(surface);
        // Pressing start while it prepares must not start it.
        screen.findViewById(R.id.videostart).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(players.get(1)).getState());
        // Closing the screen must release the preparing player, leaving it in END.
        close.run();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void playersTakeFileWithoutPicture() {
        // The host's players report a 0x0 picture, as for a file with no video track.
        players = hostPlaysVideos(0, 0);
        MainTestActivity screen = Robolectric.buildActivity(MainTestActivity.class,
                new Intent().putExtra("videopath", video().getPath())).setup().get();
        createSurface(screen.findViewById(R.id.surface_view));
        assertTrue(players.get(0).isPlaying());
        MediaPlayercropView player = new MediaPlayercropView(screen);
        screen.setContentView(player);
        player.setpath(video().getPath());
        // The crop player must also start playing with a 0x0 picture.
        createSurface(player.findViewById(R.id.surface_view));
        assertTrue(players.get(1).isPlaying());
    }
}
