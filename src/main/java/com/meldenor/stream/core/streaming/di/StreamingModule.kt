/*
 * Hilt module, installed in the application-wide singleton component, that tells Dagger which
 * concrete class to supply whenever a streaming interface is injected. Each abstract @Binds method
 * maps one interface to one implementation, and Dagger generates the wiring, so every
 * implementation must itself be obtainable from the graph. Only the controller binding carries a
 * scope; the rest create instances according to their implementation classes' own scoping.
 */
package com.meldenor.stream.core.streaming.di

import com.meldenor.stream.core.streaming.AndroidDefaultNetworkWatcher
import com.meldenor.stream.core.streaming.AndroidMicAudioSource
import com.meldenor.stream.core.streaming.AndroidNetworkBinderFactory
import com.meldenor.stream.core.streaming.AndroidRecordAudioPermission
import com.meldenor.stream.core.streaming.DefaultNetworkWatcher
import com.meldenor.stream.core.streaming.HandlerMainThreadExecutor
import com.meldenor.stream.core.streaming.MainThreadExecutor
import com.meldenor.stream.core.streaming.MicAudioSource
import com.meldenor.stream.core.streaming.NetworkBinderFactory
import com.meldenor.stream.core.streaming.RealSrtlaSenderFactory
import com.meldenor.stream.core.streaming.RecordAudioPermission
import com.meldenor.stream.core.streaming.RootEncoderStreamController
import com.meldenor.stream.core.streaming.RootEncoderStreamSessionFactory
import com.meldenor.stream.core.streaming.SrtlaSenderFactory
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamSessionFactory

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/** Binds the streaming seams to real impls. */
@Module
@InstallIn(SingletonComponent::class)
abstract class StreamingModule {

    /**
     * With no scope on this binding, each injection point gets a new
     * RootEncoderStreamSessionFactory unless that class declares its own scope.
     */
    @Binds
    abstract fun bindStreamSessionFactory(
        impl: RootEncoderStreamSessionFactory,
    ): StreamSessionFactory

    /**
     * Scoping this binding to the singleton component means every injector shares one controller
     * instance, so any state it holds is shared app-wide.
     */
    @Binds
    @Singleton
    abstract fun bindStreamController(impl: RootEncoderStreamController): StreamController

    /**
     * Unscoped like the session factory, so sender factories are only shared if
     * RealSrtlaSenderFactory is itself scoped.
     */
    @Binds
    abstract fun bindSrtlaSenderFactory(impl: RealSrtlaSenderFactory): SrtlaSenderFactory

    /**
     * Code that needs to post work to the main thread depends on MainThreadExecutor rather than
     * the Handler-backed class.
     */
    @Binds
    abstract fun bindMainThreadExecutor(impl: HandlerMainThreadExecutor): MainThreadExecutor

    /** Android system network binder. */
    @Binds
    abstract fun bindNetworkBinderFactory(impl: AndroidNetworkBinderFactory): NetworkBinderFactory

    /** Android listener on the device's default network. */
    @Binds
    abstract fun bindDefaultNetworkWatcher(impl: AndroidDefaultNetworkWatcher): DefaultNetworkWatcher

    /** Android mic capture source. */
    @Binds
    abstract fun bindMicAudioSource(impl: AndroidMicAudioSource): MicAudioSource

    /** Android RECORD_AUDIO permission checker. */
    @Binds
    abstract fun bindRecordAudioPermission(impl: AndroidRecordAudioPermission): RecordAudioPermission
}
