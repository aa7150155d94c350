/*
 * Fills the streamController and appExitSignal fields of a StreamStopReceiver after the object
 * already exists, instead of passing them through a constructor. injectMembers resolves each
 * provider and assigns the result through one of two static setters. Each setter can also be
 * called on its own to set a single field. Until injection runs, both fields keep whatever value
 * the receiver gave them.
 */
package com.meldenor.stream.service;

import com.meldenor.stream.core.streaming.StreamController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class StreamStopReceiver_MembersInjector implements MembersInjector<StreamStopReceiver> {
  private final Provider<StreamController> streamControllerProvider;

  private final Provider<AppExitSignal> appExitSignalProvider;

  private StreamStopReceiver_MembersInjector(
      Provider<StreamController> streamControllerProvider,
      Provider<AppExitSignal> appExitSignalProvider) {
    this.streamControllerProvider = streamControllerProvider;
    this.appExitSignalProvider = appExitSignalProvider;
  }

  public static MembersInjector<StreamStopReceiver> create(
      Provider<StreamController> streamControllerProvider,
      Provider<AppExitSignal> appExitSignalProvider) {
    return new StreamStopReceiver_MembersInjector(streamControllerProvider, appExitSignalProvider);
  }

  @Override
  public void injectMembers(StreamStopReceiver instance) {
    // Both providers are resolved on every injection, so each receiver instance gets whatever the
    // providers return at that moment.
    injectStreamController(instance, streamControllerProvider.get());
    injectAppExitSignal(instance, appExitSignalProvider.get());
  }

  public static void injectStreamController(StreamStopReceiver instance,
      StreamController streamController) {
    // This direct field write from another class requires StreamStopReceiver to keep the field
    // non-private and in this package.
    instance.streamController = streamController;
  }

  public static void injectAppExitSignal(StreamStopReceiver instance,
      AppExitSignal appExitSignal) {
    instance.appExitSignal = appExitSignal;
  }
}
