package com.meldenor.stream;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.meldenor.stream";
    public static final long BUILD_EPOCH = 1785260174L;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String RELEASE_CERT_SHA256 = "57:B2:16:61:D9:B0:A4:29:97:28:79:04:EA:DB:30:FB:D3:A7:14:B3:7A:28:C5:4D:F3:A8:91:3C:BB:AB:69:F7";
    public static final String UPDATE_MANIFEST_URL = "https://downloads.example/dl/manifest.json";
    public static final int VERSION_CODE = 29754336;
    public static final String VERSION_NAME = "0.1.350";
}
