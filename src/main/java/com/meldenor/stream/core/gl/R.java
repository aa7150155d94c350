package com.meldenor.stream.core.gl;

public final class R {
  private R() {}
}
