package com.meldenor.stream.core.chatclientemotes;

public final class R {
  private R() {}
}
