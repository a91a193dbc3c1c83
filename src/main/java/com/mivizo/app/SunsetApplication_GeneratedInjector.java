/*
 * Declares the hook through which the singleton component injects SunsetApplication.
 */
package com.mivizo.app;

public abstract interface SunsetApplication_GeneratedInjector
{
  public abstract void injectSunsetApplication(SunsetApplication paramSunsetApplication);
}
