/*
 * Hilt module in the singleton component: a request for CameraRepository receives
 * CameraRepositoryImpl, and CameraManager comes from the application context's camera system
 * service, so it is tied to no activity.
 */
package com.meldenor.stream.core.camera

import android.content.Context
import android.hardware.camera2.CameraManager
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class CameraModule {

    @Binds
    abstract fun bindCameraRepository(impl: CameraRepositoryImpl): CameraRepository

    companion object {
        @Provides
        fun provideCameraManager(@ApplicationContext context: Context): CameraManager =
            context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
}
