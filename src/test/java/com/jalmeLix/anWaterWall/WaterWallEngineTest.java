/*
 * Runs the wallpaper engine of WaterWallService under Robolectric with native graphics and gives
 * it HostSurface, so each posted frame lands in a 40 by 60 bitmap and bumps a counter. Tests write
 * preferences, send touches and visibility changes, then read the bitmap back. Every wait for
 * drawing goes through frame(), which watches that counter. The shared preferences file and the
 * surface are the state each test builds on.
 */
package com.jalmeLix.anWaterWall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper engine as the host drives it, drawing on a surface whose canvas is a bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterWallEngineTest {
    /**
     * TOP is where the water starts, two thirds down: 60 * 2 / 3 = 40, so rows 40 to 59 are water.
     */
    private static final int W = 40, H = 60, TOP = 40;
    /**
     * The colour the default background shows at every pixel these tests check.
     */
    private static final int LIREN = Color.rgb(233, 30, 99);

    /** The host's part: a surface that hands out a canvas over a bitmap and counts the frames. */
    static class HostSurface extends Surface {
        final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        final AtomicInteger frames = new AtomicInteger();
        /**
         * Counts down on each lock: with 1, the first lock gives null (1 > 0) and the next gives a
         * canvas (0 > 0 is false).
         */
        int noCanvas; // locks that give no canvas, as a surface not yet ready does

        @Override public Canvas lockCanvas(Rect dirty) { return noCanvas-- > 0 ? null : new Canvas(screen); }
        /**
         * Each post is one frame; frame() waits for this count to move.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames.incrementAndGet(); }
    }

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(WaterWallService.PREFERENCES, Context.MODE_PRIVATE);
    private final HostSurface surface = new HostSurface();
    private WallpaperService.Engine engine;

    private void startEngine() throws Exception {
        engine = Robolectric.setupService(WaterWallService.class).onCreateEngine();
        // Sets the engine's mDrawingAllowed field to true by reflection before any callback runs.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        ((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = surface;
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // Each test begins only after a first frame has been posted.
        frame();
    }

    @After
    public void stopEngine() {
        // Ends the render thread; the pause test shows that no WaterWallThread stays alive after
        // this call.
        if (engine != null) engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }

    /** Waits for the next frame of the paused render thread, waking it as the host's pause does. */
    private int[] frame() throws InterruptedException {
        // The count before waiting, so only a frame posted after this call ends the loop.
        int n = surface.frames.get();
        for (int i = 0; surface.frames.get() == n; i++) {
            assertTrue("no frame drawn", i < 2000);
            // Each hidden call wakes the paused thread; it repeats every 5 ms and the test fails
            // after 2000 tries.
            engine.onVisibilityChanged(false);
            Thread.sleep(5);
        }
        return pixels();
    }

    private int[] pixels() {
        int[] p = new int[W * H];
        // Row-major copy: pixel (x, y) is at index y * W + x.
        surface.screen.getPixels(p, 0, W, 0, 0, W, H);
        return p;
    }

    private static int pattern(int x, int y) {
        // Gives each pixel of a 40 by 60 picture its own colour: red reaches 39 * 6 = 234 and
        // green 59 * 4 = 236, both within 0 to 255.
        return Color.rgb(x * 6, y * 4, 128);
    }

    /** Registers a picture for the media path: halves red and blue, or pattern(x, y); w 0 gives no image. */
    private static void picture(String path, int w, int h, boolean halves) {
        // With w of 0 these bytes are no image, so decoding them fails.
        byte[] data = "not an image".getBytes();
        if (w > 0) {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    b.setPixel(x, y, halves ? (x < w / 2 ? Color.RED : Color.BLUE) : pattern(x, y));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            data = out.toByteArray();
        }
        // A copy that is never reassigned, as the lambda below requires.
        byte[] bytes = data;
        // Each open gets a fresh stream over the same bytes, so the picture can be read more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media" + path), () -> new ByteArrayInputStream(bytes));
    }

    private void touch(int x, int y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private static String toast() {
        // Runs pending main-thread work so that the latest toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstFrameDrawsTheDefaultBackgroundUnderStillWater() throws Exception {
        startEngine();
        int[] p = pixels();
        // Checks the first pixel, row 30, row 40 at column 5 and the last pixel, both above and
        // below the water line.
        for (int i : new int[] {0, W * H / 2, TOP * W + 5, W * H - 1}) assertEquals(LIREN, p[i]);
    }

    @Test
    public void aFirstLockWithNoCanvasIsSkippedAndTheNextFrameDraws() throws Exception {
        surface.noCanvas = 1;
        startEngine();
        assertEquals(LIREN, pixels()[0]);
    }

    @Test
    public void pickedPictureIsUsedOnFirstFrameAndStyleChangesTheWaterAtOnce() throws Exception {
        picture("/internal/images/media/7", W, H, false);
        prefs.edit().putString("image", "/internal/images/media/7").putBoolean("defaultimg", false).commit();
        startEngine();
        int[] p = pixels();
        for (int y = 0; y < H; y++) {
            // Each water row shows the row mirrored over the line: y = 40 shows 39 and y = 59
            // shows 20.
            int source = y < TOP ? y : 2 * TOP - 1 - y; // the water mirrors the picture above it
            for (int x = 0; x < W; x++) assertEquals(pattern(x, source), p[y * W + x]);
        }
        // Style "0" takes effect on the next frame with no restart: each water row shows its own
        // row of the picture.
        prefs.edit().putString("imgstyle", "0").commit();
        p = frame();
        for (int y = TOP; y < H; y++) assertEquals(pattern(7, y), p[y * W + 7]);
    }

    @Test
    public void touchInTheWaterMakesRingsThatSettleAndWaveSizeReachesThem() throws Exception {
        picture("/internal/images/media/7", W, H, false);
        prefs.edit().putString("image", "/internal/images/media/7").putBoolean("defaultimg", false)
                .putString("wavetime", "9").commit();
        startEngine();
        int[] still = frame();
        // y = 30 is above the water line, so the next frame must match the still picture.
        touch(20, TOP - 10); // above the water
        assertArrayEquals(still, frame());
        int large = changedAfterTouch(still);
        // A smaller wave size must change some pixels, but fewer than the first touch changed.
        prefs.edit().putString("wavesize", "2").commit();
        int small = changedAfterTouch(still);
        assertTrue(small + " < " + large, small > 0 && small < large);
    }

    /** Touches the water, counts the pixels that the next frame changes, then waits for it to settle. */
    private int changedAfterTouch(int[] still) throws InterruptedException {
        touch(20, TOP + 10);
        int[] p = frame();
        int changed = 0;
        // The first TOP * W = 1600 indices are the rows above the water, which a touch never
        // changes.
        for (int i = 0; i < TOP * W; i++) assertEquals(still[i], p[i]);
        for (int i = TOP * W; i < W * H; i++) if (p[i] != still[i]) changed++;
        // Draws up to 200 more frames until the water is still again, so the next touch starts
        // from the still picture.
        for (int i = 0; !Arrays.equals(still, p); i++) {
            assertTrue("the water does not settle", i < 200);
            p = frame();
        }
        return changed;
    }

    @Test
    public void hiddenPausesVisibleGoesOnAndANewSurfaceDrawsAgain() throws Exception {
        startEngine();
        int n = surface.frames.get();
        // Right after the start the engine is not visible, so no frames are drawn.
        Thread.sleep(100);
        assertEquals(n, surface.frames.get());
        engine.onVisibilityChanged(true);
        Thread.sleep(200);
        // Once visible, frames keep coming: more than two in 200 ms.
        assertTrue(surface.frames.get() > n + 2);
        engine.onVisibilityChanged(false);
        // Gives a frame already under way time to finish before the count is taken.
        Thread.sleep(50);
        n = surface.frames.get();
        Thread.sleep(100);
        assertEquals(n, surface.frames.get());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof WaterWallThread && t.isAlive()));
        // A new surface starts a thread that draws again.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        frame();
    }

    @Test
    public void builtInBackgroundLoadsAtOnceAndMarksDefaultImg() throws Exception {
        prefs.edit().putBoolean("defaultimg", false).commit();
        startEngine();
        prefs.edit().putString("backimage", "1").commit();
        // Checked right after the commit, so the engine handles the change at once.
        assertTrue(prefs.getBoolean("defaultimg", false));
        // Each built-in choice fills pixel 0 with its own solid colour.
        assertEquals(Color.rgb(192, 57, 43), frame()[0]); // fengye
        prefs.edit().putString("backimage", "9").commit();
        assertEquals(Color.rgb(39, 174, 96), frame()[0]); // tonghua
    }

    @Test
    public void pickedPictureIsSampledAndStretchedAndAnUnreadableOneIsRefused() throws Exception {
        startEngine();
        // A 160 by 240 picture, red on the left half and blue on the right; scaled to 40 by 60,
        // column 2 falls in the red half and column 37 in the blue half.
        picture("/internal/images/media/8", W * 4, H * 4, true);
        prefs.edit().putString("image", "/internal/images/media/8").commit();
        int[] p = frame();
        assertEquals(Color.RED, p[2]);
        assertEquals(Color.BLUE, p[W - 3]);
        picture("/internal/images/media/9", 0, 0, false);
        prefs.edit().putString("image", "/internal/images/media/9").commit();
        // An unreadable picture leaves the frame as it was and shows the error toast.
        assertArrayEquals(p, frame());
        assertEquals("Head is not set successful,Decode bitmap failure", toast());
    }

    @Test
    public void unreadablePictureOnFirstFrameFallsBackToDrawableThree() throws Exception {
        picture("/internal/images/media/9", 0, 0, false);
        prefs.edit().putString("image", "/internal/images/media/9").putBoolean("defaultimg", false)
                .putString("backimage", "1").commit();
        startEngine();
        // With an unreadable picture at the start, the first frame shows LIREN, not the colour
        // backimage "1" gives.
        assertEquals(LIREN, pixels()[0]);
        assertEquals("Head is not set successful,Decode bitmap failure", toast());
        assertEquals(LIREN, frame()[W * H - 1]);
    }
}
