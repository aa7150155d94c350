/*
 * Builds RootEncoderStreamController from seven collaborators: a StreamSessionFactory, a
 * NetworkBinderFactory, a SrtlaSenderFactory, a DefaultNetworkWatcher, a MainThreadExecutor, a
 * RecordAudioPermission and a MicAudioSource. create captures one provider per collaborator. get
 * resolves all seven in the constructor's parameter order and passes them to newInstance, the one
 * place in this file where the constructor is called.
 */
package com.meldenor.stream.core.streaming;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RootEncoderStreamController_Factory implements Factory<RootEncoderStreamController> {
  private final Provider<StreamSessionFactory> sessionFactoryProvider;

  private final Provider<NetworkBinderFactory> networkBinderFactoryProvider;

  private final Provider<SrtlaSenderFactory> srtlaSenderFactoryProvider;

  private final Provider<DefaultNetworkWatcher> defaultNetworkWatcherProvider;

  private final Provider<MainThreadExecutor> mainThreadProvider;

  private final Provider<RecordAudioPermission> recordAudioPermissionProvider;

  private final Provider<MicAudioSource> micAudioSourceProvider;

  /**
   * Private so instances come only from create. The providers are stored unresolved, and nothing
   * is looked up until get runs.
   */
  private RootEncoderStreamController_Factory(Provider<StreamSessionFactory> sessionFactoryProvider,
      Provider<NetworkBinderFactory> networkBinderFactoryProvider,
      Provider<SrtlaSenderFactory> srtlaSenderFactoryProvider,
      Provider<DefaultNetworkWatcher> defaultNetworkWatcherProvider,
      Provider<MainThreadExecutor> mainThreadProvider,
      Provider<RecordAudioPermission> recordAudioPermissionProvider,
      Provider<MicAudioSource> micAudioSourceProvider) {
    this.sessionFactoryProvider = sessionFactoryProvider;
    this.networkBinderFactoryProvider = networkBinderFactoryProvider;
    this.srtlaSenderFactoryProvider = srtlaSenderFactoryProvider;
    this.defaultNetworkWatcherProvider = defaultNetworkWatcherProvider;
    this.mainThreadProvider = mainThreadProvider;
    this.recordAudioPermissionProvider = recordAudioPermissionProvider;
    this.micAudioSourceProvider = micAudioSourceProvider;
  }

  @Override
  public RootEncoderStreamController get() {
    // Each call resolves every provider again and builds a new controller. A provider that returns
    // null has that null passed straight to the constructor. A provider that throws stops the
    // build before the constructor runs.
    return newInstance(sessionFactoryProvider.get(), networkBinderFactoryProvider.get(), srtlaSenderFactoryProvider.get(), defaultNetworkWatcherProvider.get(), mainThreadProvider.get(), recordAudioPermissionProvider.get(), micAudioSourceProvider.get());
  }

  public static RootEncoderStreamController_Factory create(
      Provider<StreamSessionFactory> sessionFactoryProvider,
      Provider<NetworkBinderFactory> networkBinderFactoryProvider,
      Provider<SrtlaSenderFactory> srtlaSenderFactoryProvider,
      Provider<DefaultNetworkWatcher> defaultNetworkWatcherProvider,
      Provider<MainThreadExecutor> mainThreadProvider,
      Provider<RecordAudioPermission> recordAudioPermissionProvider,
      Provider<MicAudioSource> micAudioSourceProvider) {
    return new RootEncoderStreamController_Factory(sessionFactoryProvider, networkBinderFactoryProvider, srtlaSenderFactoryProvider, defaultNetworkWatcherProvider, mainThreadProvider, recordAudioPermissionProvider, micAudioSourceProvider);
  }

  /**
   * Parameters use the declared types StreamSessionFactory, NetworkBinderFactory and so on, so the
   * objects that arrive are whatever the graph binds to those types. Adding a constructor
   * parameter needs a matching field, a matching create argument and a matching get argument, all
   * in the same position.
   */
  public static RootEncoderStreamController newInstance(StreamSessionFactory sessionFactory,
      NetworkBinderFactory networkBinderFactory, SrtlaSenderFactory srtlaSenderFactory,
      DefaultNetworkWatcher defaultNetworkWatcher, MainThreadExecutor mainThread,
      RecordAudioPermission recordAudioPermission, MicAudioSource micAudioSource) {
    return new RootEncoderStreamController(sessionFactory, networkBinderFactory, srtlaSenderFactory, defaultNetworkWatcher, mainThread, recordAudioPermission, micAudioSource);
  }
}
