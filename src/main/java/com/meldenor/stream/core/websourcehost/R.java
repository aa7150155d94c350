package com.meldenor.stream.core.websourcehost;

public final class R {
    private R() {}
}
