// Stand-in for the GPU renderer's EGL side (EglCore): there is no GPU under Robolectric, and a
// renderer is not rebuilt here. It hands out surface handles, binds nothing and draws nothing.
package com.meldenor.stream.core.gl

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.Surface

class EglCore {
    fun makeCurrentPbuffer() = Unit

    fun createWindowSurface(surface: Surface): EGLSurface = handle(1)

    fun releaseSurface(surface: EGLSurface) = Unit

    fun makeCurrent(surface: EGLSurface) = Unit

    fun swapBuffers(surface: EGLSurface): Boolean = surface != EGL14.EGL_NO_SURFACE

    fun release() = Unit

    companion object {
        private val newSurface = EGLSurface::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType)
            .apply { isAccessible = true }

        /** An EGLSurface with native handle [id]; 0 is EGL_NO_SURFACE's. */
        fun handle(id: Long): EGLSurface = newSurface.newInstance(id)

        /** Robolectric has no EGL natives to fill in EGL14's constants: give EGL_NO_SURFACE its handle. */
        fun fillNoSurface() {
            if (EGL14.EGL_NO_SURFACE == null) EGL14.EGL_NO_SURFACE = handle(0)
        }
    }
}
