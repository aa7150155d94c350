/*
 * Two-state preview mode, SINGLE or DUAL, with no fields or behaviour of its own.
 */
package com.meldenor.stream.ui

enum class PreviewMode { SINGLE, DUAL }
