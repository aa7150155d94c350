package com.meldenor.stream.core.websource;

public final class R {
    private R() {}
}
