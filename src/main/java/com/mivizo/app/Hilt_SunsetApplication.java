/*
 * Base Application that owns the app's singleton dependency component and injects the application
 * once in onCreate. The component manager obtains the component through the supplier, which builds
 * it with this application as the context module. Injection goes through that component before the
 * platform's onCreate runs.
 */
package com.mivizo.app;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_SunsetApplication extends Application
  implements GeneratedComponentManager
{
  public final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier()
  {
    public Object get()
    {
      // Passing this application makes it the context that the singleton bindings receive.
      return DaggerSunsetApplication_HiltComponents_SingletonC.builder().applicationContextModule(new ApplicationContextModule(Hilt_SunsetApplication.this)).build();
    }
  });
  /**
   * Flips to true on the first injection, so later calls to hiltInternalInject do nothing.
   */
  public boolean injected = false;

  public final ApplicationComponentManager componentManager()
  {
    return this.componentManager;
  }

  public final Object generatedComponent()
  {
    return componentManager().generatedComponent();
  }

  public void hiltInternalInject()
  {
    if (!this.injected)
    {
      this.injected = true;
      ((SunsetApplication_GeneratedInjector)generatedComponent()).injectSunsetApplication((SunsetApplication)UnsafeCasts.unsafeCast(this));
    }
  }

  public void onCreate()
  {
    // Injection comes before super.onCreate.
    hiltInternalInject();
    super.onCreate();
  }
}
