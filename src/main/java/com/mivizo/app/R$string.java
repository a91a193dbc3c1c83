package com.mivizo.app;

/**
 * String resource ids; the values must match the compiled resource table.
 */
public abstract class R$string
{
  /**
   * Ids are not contiguous, so they cannot be walked as a range.
   */
  public static int error_credentials_empty = 2131689538;
  public static int error_expired = 2131689539;
  public static int error_generic = 2131689540;
  public static int error_limit = 2131689541;
  public static int error_missing = 2131689559;
  public static int error_network = 2131689560;
  public static int error_response = 2131689561;
  public static int error_server_invalid = 2131689562;
  public static int error_trailer = 2131689564;
  public static int error_unauthorized = 2131689565;
  public static int intro_skip_touch = 2131689641;
  public static int intro_skip_tv = 2131689642;
  /**
   * The update_* ids run from 2131689885 to 2131689895 in name order.
   */
  public static int update_downloading = 2131689885;
  public static int update_failed = 2131689886;
  public static int update_install = 2131689887;
  public static int update_later = 2131689888;
  public static int update_mandatory = 2131689889;
  public static int update_no_space = 2131689890;
  public static int update_now = 2131689891;
  public static int update_open_settings = 2131689892;
  public static int update_permission = 2131689893;
  public static int update_retry = 2131689894;
  public static int update_title = 2131689895;
}
