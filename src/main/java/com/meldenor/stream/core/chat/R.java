package com.meldenor.stream.core.chat;

public final class R {
  private R() {}
}
