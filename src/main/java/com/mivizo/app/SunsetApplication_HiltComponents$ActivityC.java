/*
 * Activity component type: it injects MainActivity, acts as an activity component and supplies the
 * view-model factory entry point.
 */
package com.mivizo.app;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

public abstract class SunsetApplication_HiltComponents$ActivityC
  implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, GeneratedComponent
{
}
