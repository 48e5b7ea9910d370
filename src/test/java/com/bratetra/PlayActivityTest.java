/*
 * Runs PlayActivity against the TestHost box. Video is checked by reading the Y plane handed to
 * MyGLSurfaceView, and sound by counting PCM bytes written to any AudioTrack. The tests cover
 * capture to a JPEG, recording to an MP4 (including a stop before any key frame), decoding
 * stopping on destroy, and waiting for a box that starts late.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.bratetra.opengl.MyGLSurfaceView;
import com.util.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Counts bytes written to AudioTrack; a value above 0 shows audio got decoded and played.
     */
    private final AtomicInteger pcmBytes = new AtomicInteger();
    /**
     * Kept in a field so tearDown can unregister the same listener. Otherwise it would stay
     * registered in the shared shadow list for later tests.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> pcmBytes.addAndGet(data.length);
    /**
     * Built in setUp. The late-start test replaces it with a new controller, which tearDown then
     * cleans up.
     */
    private ActivityController<PlayActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Robolectric.buildActivity(PlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("ip", TestHost.BOX_IP)).setup();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Skips the lifecycle calls when a test already destroyed the activity, since destroying
        // it twice would fail.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Reads the private yPlane field of the preview view by reflection; it stays null until a
     * frame has been shown.
     */
    private ByteBuffer shownFrame() throws Exception {
        Field field = MyGLSurfaceView.class.getDeclaredField("yPlane");
        field.setAccessible(true);
        return (ByteBuffer) field.get(controller.get().findViewById(R.id.preview_view));
    }

    private boolean shown() {
        try {
            ByteBuffer frame = shownFrame();
            // A full luma plane holds one byte per pixel, so its limit must equal width times
            // height. For example, a 4x2 frame gives 8.
            return frame != null && frame.limit() == TestHost.box.width * TestHost.box.height;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean toast(int text) {
        return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decodesTheStreamIntoTheViewAndTheSpeaker() throws Exception {
        // Decoding starts in the background, so this allows up to 15000 ms for the first video
        // frame and audio.
        assertTrue(TestHost.waitFor(() -> shown() && pcmBytes.get() > 0, 15000));
        assertEquals(TestHost.BOX_IP, Const.Current_IP);
        assertTrue(TestHost.box.commands.contains("PLAY"));

        // After destroy, two reads of TestHost.decodedFrames 500 ms apart must match, which shows
        // decoding stopped.
        controller.pause().stop().destroy();
        Thread.sleep(500);
        int frames = TestHost.decodedFrames;
        Thread.sleep(500);
        assertEquals(frames, TestHost.decodedFrames);
    }

    @Test
    public void captureWritesAJpegOfTheCurrentFrame() throws Exception {
        assertTrue(TestHost.waitFor(this::shown, 15000));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        controller.get().findViewById(R.id.bt_capture).performClick();
        assertTrue(TestHost.waitFor(() -> toast(R.string.tips_capture_succ), 5000));
        // The filter matches only capture_*.jpg in the shared pictures directory, and exactly one
        // must exist.
        File[] files = pictures.listFiles((dir, name) -> name.startsWith("capture_") && name.endsWith(".jpg"));
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        assertTrue(jpeg.length > 100);
        // Every JPEG begins with the bytes FF D8, the start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void recordMuxesTheStreamWithSoundIntoAnMp4() throws Exception {
        assertTrue(TestHost.waitFor(() -> shown() && pcmBytes.get() > 0, 15000));
        controller.get().findViewById(R.id.bt_record).performClick();
        // Starting a recording shows its toast and asks the box for an IDR frame, so the file can
        // begin on a key frame.
        assertTrue(TestHost.waitFor(() -> toast(R.string.tips_record_sound), 5000));
        assertTrue(TestHost.box.commands.contains("REQUEST_IDR"));
        TestHost.waitFor(() -> false, 1000);
        controller.get().findViewById(R.id.bt_record).performClick();
        assertTrue(toast(R.string.tips_record_stop));
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File[] files = movies.listFiles((dir, name) -> name.startsWith("record_") && name.endsWith(".mp4"));
        assertEquals(1, files.length);
        // A file over 1000 bytes shows stream data was muxed in, not just an empty container.
        assertTrue(files[0].length() > 1000);
    }

    @Test
    public void recordStoppedBeforeItsFirstKeyFrameEndsQuietly() {
        assertTrue(TestHost.waitFor(this::shown, 15000));
        controller.get().findViewById(R.id.bt_record).performClick();
        // The second tap stops the recording at once, before a key frame could arrive.
        controller.get().findViewById(R.id.bt_record).performClick();
        assertTrue(toast(R.string.tips_record_stop));
        TestHost.waitFor(() -> false, 3000);
        // After 3000 ms the stop toast is still the latest one, so no later toast appeared from
        // the stopped recording.
        assertTrue(toast(R.string.tips_record_stop));
    }

    @Test
    public void playbackWaitsForABoxThatIsNotUpYet() throws Exception {
        // Closes the activity from setUp, then stops the box, so the new PlayActivity starts with
        // no box to connect to.
        controller.pause().stop().destroy();
        TestHost.box.stop();
        try {
            controller = Robolectric.buildActivity(PlayActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("ip", TestHost.BOX_IP)).setup();
            TestHost.waitFor(() -> false, 1500);
        } finally {
            // Restarting in finally keeps the box running for the following check even if building
            // the activity throws.
            TestHost.box.start();
        }
        // Once the box is back, playback must recover without the test reopening the screen.
        assertTrue(TestHost.waitFor(this::shown, 15000));
    }
}
