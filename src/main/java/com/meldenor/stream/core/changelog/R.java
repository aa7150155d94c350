package com.meldenor.stream.core.changelog;

public final class R {
  private R() {}
}
