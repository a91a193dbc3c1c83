/*
 * Supplies the value stored with MainViewModel's view-model key, and always returns true.
 */
package com.mivizo.app;

public abstract class MainViewModel_HiltModules$KeyModule
{
  public static boolean provide()
  {
    return true;
  }
}
