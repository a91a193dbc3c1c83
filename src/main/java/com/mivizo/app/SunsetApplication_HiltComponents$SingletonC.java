/*
 * Singleton component type. It injects SunsetApplication and exposes the builder for
 * activity-retained components, and SingletonCImpl implements both.
 */
package com.mivizo.app;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

public abstract class SunsetApplication_HiltComponents$SingletonC
  implements SunsetApplication_GeneratedInjector, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent
{
}
