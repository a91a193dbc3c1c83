/*
 * Declares the hook through which the activity component injects MainActivity.
 */
package com.mivizo.app;

public abstract interface MainActivity_GeneratedInjector
{
  public abstract void injectMainActivity(MainActivity paramMainActivity);
}
