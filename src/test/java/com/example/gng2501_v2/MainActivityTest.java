/*
 * Robolectric tests that launch the app's launcher screen through StartApp, drive it by clicking
 * buttons, and check the button texts, colours, amplification level, toasts and audio objects,
 * reading the latter from MainActivity's private fields. Two shadows record which audio session
 * each effect type is set up on and every block of shorts written to the speaker. A fake
 * microphone source hands out blocks queued by a test and releases a semaphore each time a read
 * begins, so a test can wait until the processing thread is blocked in a read. setUp runs before
 * each test and empties the shadows' static records, which would otherwise carry over between
 * tests.
 */
package com.example.gng2501_v2;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Parcel;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.RecordingAudioEffect.class, MainActivityTest.RecordingAudioTrack.class})
public class MainActivityTest {

    /** Keeps the audio session that each effect type is set up on. */
    @Implements(AudioEffect.class)
    public static class RecordingAudioEffect extends ShadowAudioEffect {
        /**
         * Keyed by effect type, so a later setup of the same type replaces the earlier session;
         * static, so it is read back through the class rather than a shadow instance.
         */
        static final Map<UUID, Integer> sessions = new ConcurrentHashMap<>();

        @Implementation
        protected int native_setup(Object effect, String type, String uuid, int priority, int audioSession, int deviceType,
                String deviceAddress, int[] id, Object[] desc, Parcel attributionSource, boolean probe) {
            // The type arrives as a string; parsing it lets tests look it up with the
            // AudioEffect.EFFECT_TYPE_* UUID constants.
            sessions.put(UUID.fromString(type), audioSession);
            // Reporting success lets the effect's constructor finish instead of failing.
            return AudioEffect.SUCCESS;
        }
    }

    /** ShadowAudioTrack leaves native_write_short unshadowed: this one keeps what reaches the speaker. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * A blocking queue lets a test wait with poll and a timeout until the processing thread
         * has written something.
         */
        static final LinkedBlockingQueue<short[]> written = new LinkedBlockingQueue<>();

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            // Keeps a copy of just the written slice, so later changes to the caller's array
            // cannot alter what a test reads back.
            written.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
            // Reports every requested short as written.
            return sizeInShorts;
        }
    }

    /** A microphone that, as on a device, opens only once the app holds RECORD_AUDIO. */
    @Implements(AudioRecord.class)
    public static class PermissionCheckingMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A fixed positive size, so that computing the recorder's minimum buffer size gives a
            // usable value under the test.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int audioFormat, int buffSizeInBytes, int[] session, Parcel attributionSource, long nativeRecord,
                int maxSharedAudioHistoryMs, int halInputFlags) {
            // Until RECORD_AUDIO is granted, setup returns ERROR, which leaves the AudioRecord
            // uninitialized, as on a device.
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
        }
    }

    /** The microphone: each read waits for the next block queued here. */
    private final LinkedBlockingQueue<short[]> microphone = new LinkedBlockingQueue<>();
    /** Released as each read begins. */
    private final Semaphore reads = new Semaphore(0);
    /** The thread that reads the microphone. */
    private volatile Thread reader;
    // Kept so a test can drive the lifecycle, for example to destroy the screen.
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // These statics belong to the shadow classes and outlive a single test.
        RecordingAudioEffect.sessions.clear();
        RecordingAudioTrack.written.clear();
        // Installed before launch so the recorder created by the activity reads from this queue.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Remembered so a test can join the processing thread once the screen is
                // destroyed.
                reader = Thread.currentThread();
                // Released before blocking, so a successful tryAcquire means a read is under way
                // and the thread is waiting for a block.
                reads.release();
                try {
                    short[] block = microphone.take();
                    // Copies the whole block, so a queued block must be no longer than the
                    // requested size.
                    System.arraycopy(block, 0, audioData, offsetInShorts, block.length);
                    // Returns the block's own length, which may be fewer samples than requested,
                    // for example 5.
                    return block.length;
                } catch (InterruptedException e) {
                    // When interrupted, the read reports that no samples were read.
                    return 0;
                }
            }
        });
    }

    // Casting assumes the manifest's launcher entry names MainActivity.
    private void launch() throws ClassNotFoundException {
        controller = StartApp.launch();
        activity = (MainActivity) controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Assumes the view's background is a plain ColorDrawable.
    private int color(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void opensWithItsScreenMicrophoneSpeakerAndEffects() throws Exception {
        AudioEffect.Descriptor echoCanceler = new AudioEffect.Descriptor();
        echoCanceler.type = AudioEffect.EFFECT_TYPE_AEC;
        // Registers an echo-canceler descriptor so the shadow reports that effect as available on
        // this device.
        ShadowAudioEffect.addEffect(echoCanceler);
        launch();

        assertEquals("Commencer l'amplification", text(R.id.record_button_id));
        assertEquals(Color.GREEN, color(R.id.record_button_id));
        assertEquals("+", text(R.id.increase_amp_id));
        assertEquals("-", text(R.id.reduce_amp_id));
        assertEquals("0", text(R.id.amp_level_id));
        // Launching alone must ask for the microphone permission.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(am.isSpeakerphoneOn());
        // Read by field name, so renaming the field in MainActivity breaks this lookup.
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        assertEquals(44100, recorder.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_IN_MONO, recorder.getChannelConfiguration());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, recorder.getAudioFormat());
        AudioTrack track = ReflectionHelpers.getField(activity, "audio_track");
        assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
        // Speaker and microphone are on separate sessions, so each effect's session below shows
        // which side it is attached to.
        assertNotEquals(track.getAudioSessionId(), recorder.getAudioSessionId());
        // The loudness enhancer is set up on the speaker's session, while noise suppression and
        // echo cancelling are set up on the microphone's.
        assertEquals(track.getAudioSessionId(), (int) RecordingAudioEffect.sessions.get(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER));
        assertEquals(recorder.getAudioSessionId(), (int) RecordingAudioEffect.sessions.get(AudioEffect.EFFECT_TYPE_NS));
        assertEquals(recorder.getAudioSessionId(), (int) RecordingAudioEffect.sessions.get(AudioEffect.EFFECT_TYPE_AEC));

        // The processing thread puts the audio in communication mode as it starts.
        for (int i = 0; i < 200 && am.getMode() != AudioManager.MODE_IN_COMMUNICATION; i++) {
            Thread.sleep(10);
        }
        // The loop above waits up to 200 × 10 ms, about 2 s, for the mode change.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    }

    @Test
    public void recordButtonStartsAndStopsAmplification() throws Exception {
        launch();
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        AudioTrack track = ReflectionHelpers.getField(activity, "audio_track");

        click(R.id.record_button_id);
        assertEquals("Arrêter l'amplification", text(R.id.record_button_id));
        assertEquals(Color.RED, color(R.id.record_button_id));
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        // A second click stops the recorder and pauses the track, rather than stopping it.
        click(R.id.record_button_id);
        assertEquals("Commencer l'amplification", text(R.id.record_button_id));
        assertEquals(Color.GREEN, color(R.id.record_button_id));
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
    }

    @Test
    @Config(shadows = PermissionCheckingMicrophone.class)
    public void recordButtonStartsOnceTheMicrophoneIsAllowedAfterLaunch() throws Exception {
        launch(); // RECORD_AUDIO is asked for, not yet granted
        // Without the permission the recorder is uninitialized, so the click must leave the button
        // in its start state.
        click(R.id.record_button_id);
        assertEquals("Commencer l'amplification", text(R.id.record_button_id));

        // Granting later and clicking again must start recording without relaunching.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.record_button_id);
        assertEquals("Arrêter l'amplification", text(R.id.record_button_id));
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
    }

    @Test
    public void plusRaisesTheLevelUpToTen() throws Exception {
        launch();
        for (int level = 1; level <= 10; level++) {
            click(R.id.increase_amp_id);
            assertEquals(String.valueOf(level), text(R.id.amp_level_id));
        }
        // No toast appears while the level stays in 0 to 10.
        assertEquals(0, ShadowToast.shownToastCount());
        // An eleventh press keeps 10 and shows the maximum toast.
        click(R.id.increase_amp_id);
        assertEquals("10", text(R.id.amp_level_id));
        assertEquals("Amplification maximale atteinte", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void minusLowersTheLevelDownToZero() throws Exception {
        launch();
        click(R.id.increase_amp_id);
        click(R.id.increase_amp_id);
        click(R.id.reduce_amp_id);
        assertEquals("1", text(R.id.amp_level_id));
        click(R.id.reduce_amp_id);
        assertEquals("0", text(R.id.amp_level_id));
        assertEquals(0, ShadowToast.shownToastCount());
        // A press below zero keeps 0 and shows the minimum toast.
        click(R.id.reduce_amp_id);
        assertEquals("0", text(R.id.amp_level_id));
        assertEquals("Amplification minimale atteinte", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amplifiesTheMicrophoneOnlyWhileOnAndAboveZero() throws Exception {
        launch();
        // Queued before recording starts, so the first read can return at once.
        microphone.add(new short[] {1000, 9000, -9000, -100, 3000});

        click(R.id.record_button_id); // on, at level 0
        // At level 0 no read begins within 200 ms.
        assertFalse(reads.tryAcquire(200, MILLISECONDS));
        click(R.id.record_button_id); // off
        for (int i = 0; i < 4; i++) {
            click(R.id.increase_amp_id);
        }
        assertFalse(reads.tryAcquire(200, MILLISECONDS));
        // Nothing reached the speaker while amplification was off or at level 0.
        assertNull(RecordingAudioTrack.written.poll());

        click(R.id.record_button_id); // on, at level 4: a short read of 5 samples
        // Each sample is multiplied by 4 and clipped to the short range: 1000→4000,
        // 9000→36000→32767, −9000→−36000→−32768, −100→−400, 3000→12000.
        assertArrayEquals(new short[] {4000, 32767, -32768, -400, 12000}, RecordingAudioTrack.written.poll(2, SECONDS));
    }

    @Test
    public void levelDroppingToZeroDuringAReadStillPlaysTheBlockRead() throws Exception {
        launch();
        click(R.id.increase_amp_id);
        click(R.id.record_button_id);
        assertTrue(reads.tryAcquire(2, SECONDS)); // the thread waits in a read at level 1
        // The level drops to 0 while the thread is blocked in the read.
        click(R.id.reduce_amp_id);
        microphone.add(new short[] {1000});
        // The block already read is still played; 1000 at level 1 gives 1000.
        assertArrayEquals(new short[] {1000}, RecordingAudioTrack.written.poll(2, SECONDS));
    }

    @Test
    public void destroyingTheScreenEndsItsThreadAndReleasesMicrophoneAndSpeaker() throws Exception {
        launch();
        AudioRecord recorder = ReflectionHelpers.getField(activity, "recorder");
        AudioTrack track = ReflectionHelpers.getField(activity, "audio_track");
        click(R.id.increase_amp_id);
        click(R.id.record_button_id);
        assertTrue(reads.tryAcquire(2, SECONDS)); // the thread waits in a read

        // Destroyed while the thread is blocked in take.
        controller.destroy();
        // A block is queued so a read still waiting can return and the thread can end.
        microphone.add(new short[] {1000});
        // Waits up to 2 s for the thread to finish; after destroy, the recorder and track must
        // both be released, which the asserts below check through their uninitialized state.
        reader.join(2000);
        assertFalse(reader.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
