// Stand-in for RootEncoder (com.pedro.*, served by no registry here): the codecs the app chooses from.
package com.pedro.common;

public enum VideoCodec { H264, H265 }
