package com.meldenor.stream.core.streaming;

public final class R {
  private R() {}
}
