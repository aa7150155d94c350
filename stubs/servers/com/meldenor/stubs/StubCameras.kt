// Stand-in for the phone's cameras, not app code: under Robolectric, two camera2 devices on the
// shadow CameraManager (0: back, with flash and stabilisation; 1: front), reported as a pair that
// can run together, as on a dual-camera phone. For the tests and the README's start run.
package com.meldenor.stubs

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object StubCameras {
    fun install(context: Context): CameraManager {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Each camera carries only the five keys set below, so any other key, such as
        // SCALER_STREAM_CONFIGURATION_MAP, reads null here, while a real camera2 device always
        // reports its stream configurations.
        fun camera(facing: Int, orientation: Int, stabilization: IntArray) =
            ShadowCameraCharacteristics.newCameraCharacteristics().also {
                val shadow = shadowOf(it)
                shadow.set(CameraCharacteristics.LENS_FACING, facing)
                shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
                shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
                shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, stabilization)
                shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK)
            }
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, intArrayOf(0, 1)))
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, intArrayOf(0)))
        val global = ReflectionHelpers.callStaticMethod<Any>(
            Class.forName("android.hardware.camera2.CameraManager\$CameraManagerGlobal"), "get")
        val info = Class.forName("android.hardware.camera2.CameraManager\$CameraManagerGlobal\$DeviceCameraInfo")
        fun device(id: String) = ReflectionHelpers.callConstructor(
            info, ClassParameter.from(String::class.java, id), ClassParameter.from(Int::class.javaPrimitiveType, 0))
        ReflectionHelpers.getField<MutableSet<Set<Any>>>(global, "mConcurrentCameraIdCombinations")
            .add(setOf(device("0"), device("1")))
        ReflectionHelpers.getField<MutableMap<Any, Int>>(global, "mDeviceStatus").putAll(mapOf(device("0") to 1, device("1") to 1))
        return manager
    }
}
