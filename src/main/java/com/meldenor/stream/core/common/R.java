package com.meldenor.stream.core.common;

public final class R {
  private R() {}
}
