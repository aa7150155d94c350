package com.meldenor.stream.core.platform;

public final class R {
  private R() {}
}
