// Stand-in for RootEncoder (com.pedro.*, served by no registry here): a video input of GenericStream.
package com.pedro.encoder.input.sources.video;

public abstract class VideoSource {}
