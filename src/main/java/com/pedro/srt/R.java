package com.pedro.srt;

public final class R {
    private R() {}
}
