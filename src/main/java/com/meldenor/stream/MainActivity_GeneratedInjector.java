/*
 * Declares an inject method for MainActivity, implemented by ActivityC's generated component.
 */
package com.meldenor.stream;

public interface MainActivity_GeneratedInjector {
    void injectMainActivity(MainActivity mainActivity);
}
