/*
 * View-model component type, plus the entry point through which Hilt's view-model factory reads
 * its view-model maps.
 */
package com.mivizo.app;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

public abstract class SunsetApplication_HiltComponents$ViewModelC
  implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent
{
}
