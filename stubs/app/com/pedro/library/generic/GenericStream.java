// Stand-in for RootEncoder (com.pedro.*, served by no registry here): a publisher with no encoder
// (the encoder is a device). Its client really connects to the URL it is given and sends at the
// prepared video + audio bitrate; the audio source runs while the stream does.
package com.pedro.library.generic;

import android.content.Context;
import android.graphics.SurfaceTexture;
import com.pedro.common.ConnectChecker;
import com.pedro.common.VideoCodec;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.util.streamclient.GenericStreamClient;
import com.pedro.library.view.GlStreamInterface;

public class GenericStream {
  private final AudioSource audioSource;
  private final GenericStreamClient streamClient;
  private final GlStreamInterface glInterface = new GlStreamInterface();
  private SurfaceTexture surfaceTexture;
  private VideoCodec videoCodec = VideoCodec.H264;
  private int videoBitrate;
  private int audioBitrate;
  private volatile boolean streaming;

  /**
   * Context and videoSource are dropped here, whereas in RootEncoder the video source feeds the
   * encoder.
   */
  public GenericStream(Context context, ConnectChecker connectChecker, VideoSource videoSource, AudioSource audioSource) {
    this.audioSource = audioSource;
    this.streamClient = new GenericStreamClient(connectChecker);
  }

  public void setVideoCodec(VideoCodec videoCodec) { this.videoCodec = videoCodec; }

  /**
   * Only checks that the four values are positive and keeps the bitrate. RootEncoder instead
   * prepares a video encoder with width, height and fps.
   */
  public boolean prepareVideo(int width, int height, int bitrate, int fps) {
    if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false;
    videoBitrate = bitrate;
    return true;
  }

  public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
    audioBitrate = bitrate;
    return audioSource.init(sampleRate, isStereo);
  }

  public void startStream(String url) {
    streaming = true;
    streamClient.setBitrate(videoBitrate + audioBitrate);
    audioSource.start();
    streamClient.connect(url);
  }

  public void stopStream() {
    streamClient.disconnect();
    audioSource.stop();
    streaming = false;
  }

  public void release() {
    if (streaming) stopStream();
    if (surfaceTexture != null) surfaceTexture.release();
  }

  public void setVideoBitrateOnFly(int bitrate) {
    videoBitrate = bitrate;
    streamClient.setBitrate(videoBitrate + audioBitrate);
  }

  public boolean isStreaming() { return streaming; }

  public GenericStreamClient getStreamClient() { return streamClient; }

  public GlStreamInterface getGlInterface() { return glInterface; }

  public SurfaceTexture getSurfaceTexture() {
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }
}
