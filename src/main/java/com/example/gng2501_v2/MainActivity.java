package com.example.gng2501_v2;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.os.Process;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private final int kSampleRate = 44100;
    private final int kAudioEncodingFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The minimum capture buffer in bytes for 44100 Hz mono 16-bit, used as the recorder's buffer.
     */
    private final int kBufferSize = AudioRecord.getMinBufferSize(kSampleRate, AudioFormat.CHANNEL_IN_MONO, kAudioEncodingFormat);

    private volatile boolean is_recording = false;
    private AudioRecord recorder = null;
    private AudioTrack audio_track = null;
    private AudioManager am = null;
    private Button record_button = null;
    private Button inc_amp = null;
    private Button dec_amp = null;
    private TextView amplification_level = null;
    private volatile int curr_amp_level = 0;
    private LoudnessEnhancer mEnhancer = null;
    private NoiseSuppressor noiseSuppressor = null;
    private AcousticEchoCanceler echoCanceler = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Request Microphone Permission from User
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        requestPermissions( permissions, 1);


        // Find record button by ID
        record_button = findViewById(R.id.record_button_id);
        record_button.setBackgroundColor(android.graphics.Color.GREEN);

        // Find increase amplification level button by ID
        inc_amp = findViewById(R.id.increase_amp_id);
        // Find reduce amplification level button by ID
        dec_amp = findViewById(R.id.reduce_amp_id);
        // Find amplification level text view by id
        amplification_level = findViewById(R.id.amp_level_id);


        //Configure the sound-in and sound-out
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, kSampleRate, AudioFormat.CHANNEL_IN_MONO, kAudioEncodingFormat, kBufferSize);
        // The smallest allowed track buffer, in bytes, so playback does not queue up extra delay.
        int trackBufferSize = AudioTrack.getMinBufferSize(kSampleRate, AudioFormat.CHANNEL_OUT_MONO, kAudioEncodingFormat);
        audio_track = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                new AudioFormat.Builder()
                        .setSampleRate(kSampleRate)
                        .setEncoding(kAudioEncodingFormat)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                trackBufferSize,
                AudioTrack.MODE_STREAM,
                am.generateAudioSessionId()
        );
        //Enhancing the sound
        // The enhancer is attached to the track's session, so it acts on the played-back sound
        // rather than the microphone input.
        mEnhancer = new LoudnessEnhancer(audio_track.getAudioSessionId());
        noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(true);
        }
        if(AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            echoCanceler.setEnabled(true);
        }
        // Target gain is in millibels, so 100 means 1 dB.
        mEnhancer.setTargetGain(100);
        mEnhancer.setEnabled(true);

        // Capture, amplify and play back the microphone signal while recording is on
        new Thread(() -> {
            // Urgent audio priority helps the loop keep pace with the real-time stream.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // A 64-sample block is about 1.45 ms at 44100 Hz, which keeps the delay between
            // microphone and speaker short.
            short[] lin = new short[64];
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The loop ends once the activity is destroyed: onDestroy's write to the volatile
            // is_recording makes isDestroyed() seen here.
            while (!isDestroyed()) {
                // Level 0 skips reading and playback entirely, and the level is read once per
                // block, which also keeps the divisions below from ever dividing by zero.
                int level = curr_amp_level;
                if (is_recording && level != 0) {
                    int num = recorder.read(lin, 0, lin.length);

                    //Iterate over plausible short values and adjust them to amplify the signals.
                    for (int i = 0; i < lin.length; i++) {
                        // Each sample is checked against the limit divided by the level before
                        // multiplying, so the product never leaves the short range. At level 4 the
                        // limits are 8191 and -8192. A sample of 9000 becomes 32767, -9000 becomes
                        // -32768, and 1000 becomes 4000.
                        lin[i] = lin[i] > Short.MAX_VALUE / level ? Short.MAX_VALUE : lin[i] < Short.MIN_VALUE / level ? Short.MIN_VALUE : (short) (lin[i] * level);
                    }

                    // Only the number of samples returned by read is written, not the whole
                    // buffer.
                    audio_track.write(lin, 0, num);
                }
            }
        }).start();

        try {
            record_button.setOnClickListener((v) -> {
                // A recorder made before the microphone permission was granted stays uninitialized:
                // make it again, and ask for the permission again while it is still missing.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, kSampleRate, AudioFormat.CHANNEL_IN_MONO, kAudioEncodingFormat, kBufferSize);
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        requestPermissions(permissions, 1);
                        return;
                    }
                }
                //Toggle Play sound
                is_recording = !is_recording;
                record_button.setText(is_recording ? "Arrêter l'amplification" : "Commencer l'amplification");
                record_button.setBackgroundColor(is_recording ? android.graphics.Color.RED : android.graphics.Color.GREEN);
                if (is_recording) {
                    recorder.startRecording();
                    audio_track.play();
                } else {
                    recorder.stop();
                    audio_track.pause();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        inc_amp.setOnClickListener((v) -> {
            // The level stays within 0 to 10. At 10, every sample above 3276 in magnitude is
            // clamped.
            if (curr_amp_level >= 10) {
                Toast.makeText(MainActivity.this, "Amplification maximale atteinte", Toast.LENGTH_LONG).show();
            } else {
                curr_amp_level++;
                amplification_level.setText(String.valueOf(curr_amp_level));
            }
        });

        dec_amp.setOnClickListener((v) -> {
            if (curr_amp_level <= 0) {
                Toast.makeText(MainActivity.this, "Amplification minimale atteinte", Toast.LENGTH_LONG).show();
            } else {
                curr_amp_level--;
                amplification_level.setText(String.valueOf(curr_amp_level));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        is_recording = false;
        recorder.release();
        audio_track.release();
        mEnhancer.release();
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
        }
        if (echoCanceler != null) {
            echoCanceler.release();
        }
    }
}
