// Stand-in for RootEncoder (com.pedro.*, served by no registry here): no camera; frames come in through
// GenericStream's surface.
package com.pedro.encoder.input.sources.video;

public class NoVideoSource extends VideoSource {}
