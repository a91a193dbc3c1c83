/*
 * Supplies the SunsetRepository that AppModule creates for a given Context, throwing if the module
 * returns null instead of an instance.
 */
package com.mivizo.app;

import android.content.Context;

import com.mivizo.data.provider.SunsetRepository;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public abstract class AppModule_RepositoryFactory implements Provider
{
  public static SunsetRepository repository(Context paramContext)
  {
    return (SunsetRepository)Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.repository(paramContext));
  }
}
