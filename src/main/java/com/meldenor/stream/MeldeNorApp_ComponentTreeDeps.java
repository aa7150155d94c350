/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package com.meldenor.stream;

public final class MeldeNorApp_ComponentTreeDeps {
}
