package com.meldenor.stream.core.camera;

public final class R {
  private R() {}
}
