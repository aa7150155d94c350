// Stand-in for RootEncoder (com.pedro.*, served by no registry here): forced stream orientation.
package com.pedro.encoder.input.sources;

public enum OrientationForced { LANDSCAPE }
