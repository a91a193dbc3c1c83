package com.mivizo.app;

/**
 * Raw resource id for the intro media.
 */
public abstract class R$raw
{
  public static int sunset_intro = 2131623936;
}
