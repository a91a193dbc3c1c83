/*
 * Builds and wires the app's dependency components as a chain. A singleton component is built from
 * the application context, an activity-retained component is created from it, and activity and
 * view-model components are created from the retained one. Each child keeps references to its
 * parents, so a view model can reach the singleton's cached repository. The only view model wired
 * is MainViewModel, which receives the Application, the shared SunsetRepository and a fresh
 * PlaybackCoordinator. Each builder checks its required inputs at build time, so the setter calls
 * must come before build.
 */
package com.mivizo.app;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;

import com.google.common.collect.ImmutableMap;
import com.mivizo.data.provider.SunsetRepository;
import com.mivizo.player.PlaybackCoordinator;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

public abstract class DaggerSunsetApplication_HiltComponents_SingletonC
{
  /**
   * Entry point for the singleton component. The returned Builder must be given an
   * ApplicationContextModule before build is called.
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Collects the Activity for one activity component. Both parent components are fixed when the
   * retained component creates this builder.
   */
  public static final class ActivityCBuilder
    implements ActivityComponentBuilder
  {
    public Activity activity;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;

    public ActivityCBuilder(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl paramActivityRetainedCImpl)
    {
      this.singletonCImpl = paramSingletonCImpl;
      this.activityRetainedCImpl = paramActivityRetainedCImpl;
    }

    /**
     * A null activity is rejected here, at once, and the builder is returned so calls can be
     * chained.
     */
    public ActivityCBuilder activity(Activity paramActivity)
    {
      this.activity = ((Activity)Preconditions.checkNotNull(paramActivity));
      return this;
    }

    public SunsetApplication_HiltComponents$ActivityC build()
    {
      // Throws if activity(...) was never called, so an activity component is never built without
      // its activity.
      Preconditions.checkBuilderRequirement(this.activity, Activity.class);
      return new ActivityCImpl(this.singletonCImpl, this.activityRetainedCImpl, this.activity);
    }
  }

  /**
   * Activity-level component. It holds only its parent components and answers view-model lookups
   * for its activity.
   */
  public static final class ActivityCImpl extends SunsetApplication_HiltComponents$ActivityC
  {
    public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityCImpl activityCImpl = this;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;

    public ActivityCImpl(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl paramActivityRetainedCImpl, Activity paramActivity)
    {
      this.singletonCImpl = paramSingletonCImpl;
      this.activityRetainedCImpl = paramActivityRetainedCImpl;
    }

    /**
     * Pairs the known view-model keys with a new ViewModelCBuilder bound to this activity's
     * parents. The factory uses them to tell which view models this component set can create, and
     * to build a view-model component that creates them.
     */
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory()
    {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new DaggerSunsetApplication_HiltComponents_SingletonC.ViewModelCBuilder(this.singletonCImpl, this.activityRetainedCImpl));
    }

    /**
     * Only MainViewModel is listed, with the value true from KeyModule.provide. It is keyed by its
     * fully qualified class name as a string, and LazyClassKeyMap lets lookups by class match that
     * string.
     */
    public Map getViewModelKeys()
    {
      return LazyClassKeyMap.of(ImmutableMap.of(LazyClassKeyProvider.com_mivizo_app_MainViewModel, Boolean.valueOf(MainViewModel_HiltModules$KeyModule.provide())));
    }

    /**
     * Assigns nothing to the activity. The method only satisfies MainActivity_GeneratedInjector.
     */
    public void injectMainActivity(MainActivity paramMainActivity)
    {
    }

    /**
     * Holds the class-name key used in getViewModelKeys. It must equal MainViewModel's fully
     * qualified name, or the lookup will not find it.
     */
    public static abstract class LazyClassKeyProvider
    {
      public static String com_mivizo_app_MainViewModel = "com.mivizo.app.MainViewModel";
    }
  }

  /**
   * Collects the SavedStateHandleHolder that an activity-retained component requires, and builds
   * that component under the singleton.
   */
  public static final class ActivityRetainedCBuilder
    implements ActivityRetainedComponentBuilder
  {
    public SavedStateHandleHolder savedStateHandleHolder;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;

    public ActivityRetainedCBuilder(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl)
    {
      this.singletonCImpl = paramSingletonCImpl;
    }

    public SunsetApplication_HiltComponents$ActivityRetainedC build()
    {
      // Throws unless savedStateHandleHolder(...) was called first.
      Preconditions.checkBuilderRequirement(this.savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(this.singletonCImpl, this.savedStateHandleHolder);
    }

    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder paramSavedStateHandleHolder)
    {
      // Null is rejected here rather than at build time.
      this.savedStateHandleHolder = ((SavedStateHandleHolder)Preconditions.checkNotNull(paramSavedStateHandleHolder));
      return this;
    }
  }

  /**
   * Activity-retained component. It caches its lifecycle object and hands out builders for
   * activity components that share this parent.
   */
  public static final class ActivityRetainedCImpl extends SunsetApplication_HiltComponents$ActivityRetainedC
  {
    public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl = this;
    public Provider provideActivityRetainedLifecycleProvider;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;

    public ActivityRetainedCImpl(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, SavedStateHandleHolder paramSavedStateHandleHolder)
    {
      this.singletonCImpl = paramSingletonCImpl;
      // initialize runs after singletonCImpl is assigned, because the provider it creates captures
      // that field.
      initialize(paramSavedStateHandleHolder);
    }

    public final void initialize(SavedStateHandleHolder paramSavedStateHandleHolder)
    {
      // DoubleCheck keeps the first result, so every call to getActivityRetainedLifecycle on this
      // component returns the same lifecycle object.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider(this.singletonCImpl, this.activityRetainedCImpl, 0));
    }

    public ActivityComponentBuilder activityComponentBuilder()
    {
      // Each call returns a new builder, and every activity component built from it shares this
      // retained component.
      return new DaggerSunsetApplication_HiltComponents_SingletonC.ActivityCBuilder(this.singletonCImpl, this.activityRetainedCImpl);
    }

    public ActivityRetainedLifecycle getActivityRetainedLifecycle()
    {
      return (ActivityRetainedLifecycle)this.provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Dispatches on id to the binding it stands for. Here id 0, the retained lifecycle, is the
     * only case.
     */
    public static final class SwitchingProvider
      implements Provider
    {
      public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl;
      public final int id;
      public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;

      public SwitchingProvider(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl paramActivityRetainedCImpl, int paramInt)
      {
        this.singletonCImpl = paramSingletonCImpl;
        this.activityRetainedCImpl = paramActivityRetainedCImpl;
        this.id = paramInt;
      }

      public Object get()
      {
        switch (this.id)
        {
        case 0:
          return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
        default:
          // Any other id is a wiring error and fails at once, with the id in the message.
          throw new AssertionError(this.id);
        }
      }
    }
  }

  /**
   * Collects the ApplicationContextModule, the one required input of the singleton component.
   */
  public static final class Builder
  {
    public ApplicationContextModule applicationContextModule;

    public SunsetApplication_HiltComponents$SingletonC build()
    {
      // Throws if applicationContextModule(...) was not called, so the providers below always have
      // a context module to read.
      Preconditions.checkBuilderRequirement(this.applicationContextModule, ApplicationContextModule.class);
      return new DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl(this.applicationContextModule);
    }

    public Builder applicationContextModule(ApplicationContextModule paramApplicationContextModule)
    {
      this.applicationContextModule = ((ApplicationContextModule)Preconditions.checkNotNull(paramApplicationContextModule));
      return this;
    }
  }

  /**
   * Root component for process-wide bindings. It owns the application context module and the
   * cached repository provider, and creates activity-retained builders.
   */
  public static final class SingletonCImpl extends SunsetApplication_HiltComponents$SingletonC
  {
    public final ApplicationContextModule applicationContextModule;
    /**
     * Set once in initialize. The DoubleCheck wrapper makes get return one shared SunsetRepository
     * per component.
     */
    public Provider repositoryProvider;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl = this;

    public SingletonCImpl(ApplicationContextModule paramApplicationContextModule)
    {
      this.applicationContextModule = paramApplicationContextModule;
      // The module is stored before initialize, because the repository provider later reads it
      // through this component.
      initialize(paramApplicationContextModule);
    }

    // Unscoped: a new coordinator is created on every request.
    public final PlaybackCoordinator playbackCoordinator()
    {
      // The Context comes from the application context module, so the coordinator receives the
      // application's context rather than an activity's.
      return AppModule_CoordinatorFactory.coordinator(ApplicationContextModule_ProvideContextFactory.provideContext(this.applicationContextModule));
    }

    public final void initialize(ApplicationContextModule paramApplicationContextModule)
    {
      // Nothing is built yet. The repository is created on the first get, and later gets return
      // that same instance.
      this.repositoryProvider = DoubleCheck.provider(new SwitchingProvider(this.singletonCImpl, 0));
    }

    /**
     * Nothing is assigned to the application. The call only satisfies
     * SunsetApplication_GeneratedInjector.
     */
    public void injectSunsetApplication(SunsetApplication paramSunsetApplication)
    {
    }

    public ActivityRetainedComponentBuilder retainedComponentBuilder()
    {
      // Each call gives a new builder, and every retained component built from it shares this
      // singleton.
      return new DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCBuilder(this.singletonCImpl);
    }

    /**
     * Id-dispatching provider for singleton bindings. Id 0 builds the repository from the
     * application context.
     */
    public static final class SwitchingProvider
      implements Provider
    {
      public final int id;
      public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;

      public SwitchingProvider(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, int paramInt)
      {
        this.singletonCImpl = paramSingletonCImpl;
        this.id = paramInt;
      }

      public Object get()
      {
        switch (this.id)
        {
        case 0:
          // Reads applicationContextModule through the component at call time, which is why it
          // must be assigned before the first get.
          return AppModule_RepositoryFactory.repository(ApplicationContextModule_ProvideContextFactory.provideContext(this.singletonCImpl.applicationContextModule));
        default:
          // Unknown ids fail at once, with the id in the message.
          throw new AssertionError(this.id);
        }
      }
    }
  }

  /**
   * Collects the SavedStateHandle and ViewModelLifecycle that each view-model component requires.
   * The parent components are fixed when the activity component creates this builder.
   */
  public static final class ViewModelCBuilder
    implements ViewModelComponentBuilder
  {
    public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl;
    public SavedStateHandle savedStateHandle;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;
    public ViewModelLifecycle viewModelLifecycle;

    public ViewModelCBuilder(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl paramActivityRetainedCImpl)
    {
      this.singletonCImpl = paramSingletonCImpl;
      this.activityRetainedCImpl = paramActivityRetainedCImpl;
    }

    public SunsetApplication_HiltComponents$ViewModelC build()
    {
      // Both inputs must be set before build, and a missing one makes this line or the next throw.
      Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(this.singletonCImpl, this.activityRetainedCImpl, this.savedStateHandle, this.viewModelLifecycle);
    }

    public ViewModelCBuilder savedStateHandle(SavedStateHandle paramSavedStateHandle)
    {
      this.savedStateHandle = ((SavedStateHandle)Preconditions.checkNotNull(paramSavedStateHandle));
      return this;
    }

    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle paramViewModelLifecycle)
    {
      this.viewModelLifecycle = ((ViewModelLifecycle)Preconditions.checkNotNull(paramViewModelLifecycle));
      return this;
    }
  }

  /**
   * View-model component. It exposes a map from view-model class name to provider, which the
   * view-model factory uses to create MainViewModel.
   */
  public static final class ViewModelCImpl extends SunsetApplication_HiltComponents$ViewModelC
  {
    public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl;
    /**
     * Not wrapped in DoubleCheck, so each get on this provider builds a new MainViewModel.
     */
    public Provider mainViewModelProvider;
    public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;
    public final ViewModelCImpl viewModelCImpl = this;

    public ViewModelCImpl(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl paramActivityRetainedCImpl, SavedStateHandle paramSavedStateHandle, ViewModelLifecycle paramViewModelLifecycle)
    {
      this.singletonCImpl = paramSingletonCImpl;
      this.activityRetainedCImpl = paramActivityRetainedCImpl;
      initialize(paramSavedStateHandle, paramViewModelLifecycle);
    }

    public final void initialize(SavedStateHandle paramSavedStateHandle, ViewModelLifecycle paramViewModelLifecycle)
    {
      this.mainViewModelProvider = new SwitchingProvider(this.singletonCImpl, this.activityRetainedCImpl, this.viewModelCImpl, 0);
    }

    public Map getHiltViewModelAssistedMap()
    {
      // No assisted view models are bound, so this map is always empty.
      return ImmutableMap.of();
    }

    public Map getHiltViewModelMap()
    {
      // The sole entry maps MainViewModel's class name to its provider. The key string must match
      // the one in ActivityCImpl's key map.
      return LazyClassKeyMap.of(ImmutableMap.of(LazyClassKeyProvider.com_mivizo_app_MainViewModel, this.mainViewModelProvider));
    }

    /**
     * Id-dispatching provider for view-model bindings. It keeps all three component references so
     * its bindings can draw on any level.
     */
    public static final class SwitchingProvider
      implements Provider
    {
      public final DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl activityRetainedCImpl;
      public final int id;
      public final DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl singletonCImpl;
      public final ViewModelCImpl viewModelCImpl;

      public SwitchingProvider(DaggerSunsetApplication_HiltComponents_SingletonC.SingletonCImpl paramSingletonCImpl, DaggerSunsetApplication_HiltComponents_SingletonC.ActivityRetainedCImpl paramActivityRetainedCImpl, ViewModelCImpl paramViewModelCImpl, int paramInt)
      {
        this.singletonCImpl = paramSingletonCImpl;
        this.activityRetainedCImpl = paramActivityRetainedCImpl;
        this.viewModelCImpl = paramViewModelCImpl;
        this.id = paramInt;
      }

      public Object get()
      {
        switch (this.id)
        {
        case 0:
          // Combines three sources: the Application from the context module, the repository from
          // the singleton's cached provider, and a coordinator from playbackCoordinator. For
          // example, two MainViewModels built here share one SunsetRepository but get two
          // different PlaybackCoordinator objects.
          return new MainViewModel(ApplicationContextModule_ProvideApplicationFactory.provideApplication(this.singletonCImpl.applicationContextModule), (SunsetRepository)this.singletonCImpl.repositoryProvider.get(), this.singletonCImpl.playbackCoordinator());
        default:
          // Unknown ids fail at once, with the id in the message.
          throw new AssertionError(this.id);
        }
      }
    }

    /**
     * Same class-name key as ActivityCImpl.LazyClassKeyProvider, and the two must stay equal for
     * the lookups to line up.
     */
    public static abstract class LazyClassKeyProvider
    {
      public static String com_mivizo_app_MainViewModel = "com.mivizo.app.MainViewModel";
    }
  }
}
