/*
 * Supplies the PlaybackCoordinator that AppModule creates for a given Context, throwing if the
 * module returns null instead of an instance.
 */
package com.mivizo.app;

import android.content.Context;

import com.mivizo.player.PlaybackCoordinator;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public abstract class AppModule_CoordinatorFactory implements Provider
{
  public static PlaybackCoordinator coordinator(Context paramContext)
  {
    return (PlaybackCoordinator)Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.coordinator(paramContext));
  }
}
