package com.velsarix.videowatermark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.velsarix.videowatermark.view.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: real videos made with ffmpeg, the host's part of playing them under
 * Robolectric, and the way from the launcher to a tool's screen.
 */
public final class TestSupport {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int DURATION_MS = 4000;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The test's own write of a setting (membership and counters are never set by the app). */
    public static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app().getSharedPreferences("videowatermark", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            assertEquals("exit of " + Arrays.toString(command), 0, process.waitFor());
            return out.toString("ISO-8859-1");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A 320x240, 4 s test pattern with sound, made once. */
    public static File video() {
        return video(WIDTH, HEIGHT);
    }

    public static File video(int width, int height) {
        File file = new File("target/test-media/clip-" + width + "x" + height + ".mp4");
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10:duration=4",
                    "-f", "lavfi", "-i", "sine=duration=4", "-c:v", "mpeg4", "-q:v", "2", "-c:a", "aac", "-shortest", file.getPath());
        }
        return file.getAbsoluteFile();
    }

    /** "width,height" of the first video stream, or the entries asked for. */
    public static String probe(File file, String entries) {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0", file.getPath()).trim();
    }

    public static double duration(File file) {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath()).trim());
    }

    /** The first frame, after the filter, as grey bytes. */
    public static byte[] frame(File file, String filter) {
        return run("ffmpeg", "-v", "error", "-i", file.getPath(), "-vf", filter, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-")
                .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Mean absolute difference of the grey pixels in [x0,x1)x[y0,y1) of two frames. */
    public static double difference(byte[] a, byte[] b, int width, int x0, int y0, int x1, int y1) {
        double sum = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                sum += Math.abs((a[y * width + x] & 0xff) - (b[y * width + x] & 0xff));
            }
        }
        return sum / ((x1 - x0) * (y1 - y0));
    }

    /** Runs the main looper until the condition holds (ffmpeg works on its own thread). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part of playing: any file plays for 4 s at the test video's size; the players made. */
    public static List<MediaPlayer> hostPlaysVideos() {
        return hostPlaysVideos(WIDTH, HEIGHT);
    }

    public static List<MediaPlayer> hostPlaysVideos(int width, int height) {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
            players.add(player);
        });
        return players;
    }

    /** The host's part of the retriever: the duration and a frame at each time asked for. */
    public static void hostGivesFrames(File video, long... timesUs) {
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION_MS));
        for (long time : timesUs) {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | (int) (time / 1000) * 40);
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), time, bitmap);
        }
    }

    /** The times the screens take thumbnails at: six across the video. */
    public static long[] thumbnailTimes() {
        long[] times = new long[6];
        for (int i = 0; i < 6; i++) {
            times[i] = (long) i * (DURATION_MS / 6) * 1000;
        }
        return times;
    }

    /** The host creates the view's surface, and the player it feeds gets prepared. */
    public static void createSurface(View view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        if (view instanceof TextureView) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        } else {
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
            ShadowSurfaceView.FakeSurfaceHolder fake = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        idle();
    }

    public static MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Logged in, storage allowed, launcher shown. */
    public static MainActivity launchReady() {
        setting("userID", "tester");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return launch();
    }

    /** The controller of the screen that openTool started. */
    public static ActivityController<? extends Activity> lastTool;

    /** Taps a tool on the home screen and answers the picker with the video: the started screen. */
    public static <T extends Activity> T openTool(int toolId, File video) {
        return openTool(toolId, video, 0);
    }

    /** The same, with the surface of surfaceId created as soon as the screen is (0: none). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openTool(int toolId, File video, int surfaceId) {
        MainActivity home = launchReady();
        home.findViewById(toolId).performClick();
        Intent picker = nextForResult(home);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent tool = shadowOf(home).getNextStartedActivity();
        try {
            Class<T> screen = (Class<T>) Class.forName(tool.getComponent().getClassName());
            lastTool = Robolectric.buildActivity(screen, tool).create();
            if (surfaceId != 0) {
                createSurface(lastTool.get().findViewById(surfaceId));
            }
            lastTool.start().postCreate(null).resume().visible();
            return (T) lastTool.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen started for a result (it is taken off the list of started screens too). */
    public static Intent nextForResult(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    /** Files the tools have written to the app's movies folder. */
    public static List<File> movies() {
        File[] files = app().getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /** The files of the tools' folder whose copies the media store holds, the same bytes. */
    public static List<File> gallery() {
        List<File> files = new ArrayList<>();
        ContentResolver resolver = app().getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_MOVIES), cursor.getString(1));
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                try (InputStream in = resolver.openInputStream(uri)) {
                    assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
                }
                files.add(file);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return files;
    }

    public static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press at (x0, y0), a move to (x1, y1) and a release there. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    public static void assertAbout(double expected, double actual, double tolerance) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }
}
