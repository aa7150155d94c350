package com.meldenor.stream.core.update;

public final class R {
    private R() {}
}
