/*
 * Declares an inject method for MeldeNorApp, implemented by the root SingletonC component.
 */
package com.meldenor.stream;

public interface MeldeNorApp_GeneratedInjector {
    void injectMeldeNorApp(MeldeNorApp meldeNorApp);
}
