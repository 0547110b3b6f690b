/*
 * Supplies TokenApi to Dagger by delegating to the AppModule singleton, using one shared factory
 * instance; each get() call produces a fresh result.
 */
package com.teldabex.teacher.di;

import com.teldabex.teacher.data.api.TokenApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideTokenApiFactory implements Factory<TokenApi> {
  @Override
  public TokenApi get() {
    return provideTokenApi();
  }

  public static AppModule_ProvideTokenApiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Throws a NullPointerException if AppModule returns null.
   */
  public static TokenApi provideTokenApi() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTokenApi());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideTokenApiFactory INSTANCE = new AppModule_ProvideTokenApiFactory();
  }
}
