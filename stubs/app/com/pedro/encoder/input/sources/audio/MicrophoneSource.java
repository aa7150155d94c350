// Stand-in for RootEncoder (com.pedro.*, served by no registry here): records the microphone with
// AudioRecord while the stream runs and reports each buffer's level; muted buffers are silence.
// Nothing is encoded (the encoder is a device). Reads are paced at the sample rate, as a capture
// device delivers them.
package com.pedro.encoder.input.sources.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;

public class MicrophoneSource extends AudioSource {
  /** Level of one buffer, RMS and peak over 16-bit full scale, in [0, 1]. */
  public interface LevelListener {
    void onLevel(float rms, float peak);
  }

  private final int audioSource;
  private volatile boolean muted;
  private volatile AudioDeviceInfo preferredDevice;
  private volatile LevelListener levelListener;
  private volatile AudioRecord record;
  private volatile boolean running;
  private Thread thread;
  private int sampleRate;
  private int channels;

  public MicrophoneSource(int audioSource) {
    this.audioSource = audioSource;
  }

  public void mute() { muted = true; }

  public void unMute() { muted = false; }

  public boolean isMuted() { return muted; }

  public void setPreferredDevice(AudioDeviceInfo device) {
    preferredDevice = device;
    AudioRecord current = record;
    if (current != null) current.setPreferredDevice(device);
  }

  public void setLevelListener(LevelListener listener) { levelListener = listener; }

  @Override
  public boolean init(int sampleRate, boolean isStereo) {
    this.sampleRate = sampleRate;
    this.channels = isStereo ? 2 : 1;
    return AudioRecord.getMinBufferSize(sampleRate, channelMask(), AudioFormat.ENCODING_PCM_16BIT) > 0;
  }

  @Override
  public synchronized void start() {
    if (running || sampleRate <= 0) return;
    int min = AudioRecord.getMinBufferSize(sampleRate, channelMask(), AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord r = new AudioRecord(audioSource, sampleRate, channelMask(), AudioFormat.ENCODING_PCM_16BIT, min * 2);
    if (r.getState() != AudioRecord.STATE_INITIALIZED) {
      r.release();
      return;
    }
    r.setPreferredDevice(preferredDevice);
    r.startRecording();
    record = r;
    running = true;
    thread = new Thread(() -> capture(r), "mic-source");
    thread.setDaemon(true);
    thread.start();
  }

  private void capture(AudioRecord r) {
    short[] buffer = new short[sampleRate * channels / 50];
    long due = System.nanoTime();
    while (running) {
      int read = r.read(buffer, 0, buffer.length);
      if (read < 0) break;
      double sum = 0;
      int peak = 0;
      for (int i = 0; i < read; i++) {
        int sample = muted ? 0 : buffer[i];
        sum += (double) sample * sample;
        peak = Math.max(peak, Math.abs(sample));
      }
      LevelListener listener = levelListener;
      if (listener != null && read > 0) {
        listener.onLevel((float) Math.min(1.0, Math.sqrt(sum / read) / 32768.0), Math.min(1f, peak / 32768f));
      }
      due += buffer.length * 1_000_000_000L / ((long) sampleRate * channels);
      long wait = due - System.nanoTime();
      if (wait > 0) {
        try {
          Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        } catch (InterruptedException e) {
          break;
        }
      }
    }
  }

  @Override
  public synchronized void stop() {
    if (!running) return;
    running = false;
    try {
      thread.join(500);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
    record.stop();
    record.release();
    record = null;
  }

  private int channelMask() {
    return channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
  }
}
