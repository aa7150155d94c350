// Stand-in for RootEncoder (com.pedro.*, served by no registry here): an audio input of GenericStream.
package com.pedro.encoder.input.sources.audio;

public abstract class AudioSource {
  public abstract boolean init(int sampleRate, boolean isStereo);

  public abstract void start();

  public abstract void stop();
}
