package com.mivizo.app;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base activity that builds the activity component on first use and hands out Hilt's view-model
 * factory, so viewModels() gets MainViewModel from the components.
 */
public abstract class Hilt_MainActivity extends ComponentActivity
  implements GeneratedComponentManagerHolder
{
  /**
   * Volatile plus the lock gives double-checked locking, so only one ActivityComponentManager is
   * ever created.
   */
  public volatile ActivityComponentManager componentManager;
  public final Object componentManagerLock = new Object();
  /**
   * Guards against injecting twice if inject() is called more than once.
   */
  public boolean injected = false;
  public SavedStateHandleHolder savedStateHandleHolder;

  public Hilt_MainActivity()
  {
    // Injection runs as soon as the activity has a context, before onCreate.
    addOnContextAvailableListener(new OnContextAvailableListener()
    {
      public void onContextAvailable(Context context)
      {
        inject();
      }
    });
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The retained component keeps the saved-state holder; a fresh one takes this activity's
    // creation extras.
    if (getApplication() instanceof GeneratedComponentManager)
    {
      // Runs after super.onCreate, once the component manager can reach the retained holder.
      this.savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
      if (this.savedStateHandleHolder.isInvalid())
      {
        this.savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  public void onDestroy()
  {
    super.onDestroy();
    // Null when the application is not a GeneratedComponentManager, and then there is nothing to
    // clear.
    if (this.savedStateHandleHolder != null)
    {
      this.savedStateHandleHolder.clear();
    }
  }

  public final ActivityComponentManager componentManager()
  {
    if (this.componentManager == null)
    {
      synchronized (this.componentManagerLock)
      {
        // Checked again under the lock, since another thread may have created the manager while
        // this one waited.
        if (this.componentManager == null)
        {
          this.componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return this.componentManager;
  }

  public final Object generatedComponent()
  {
    return componentManager().generatedComponent();
  }

  public void inject()
  {
    if (!this.injected)
    {
      // The flag is set before injecting, so a reentrant call cannot inject a second time.
      this.injected = true;
      ((MainActivity_GeneratedInjector)generatedComponent()).injectMainActivity((MainActivity)UnsafeCasts.unsafeCast(this));
    }
  }

  public ViewModelProvider.Factory getDefaultViewModelProviderFactory()
  {
    // Wraps the default factory, so view models that Hilt does not provide still come from it.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
