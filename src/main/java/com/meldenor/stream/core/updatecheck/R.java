package com.meldenor.stream.core.updatecheck;

public final class R {
    private R() {}
}
