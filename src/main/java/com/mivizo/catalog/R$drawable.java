package com.mivizo.catalog;

/**
 * Each field holds an Android resource identifier for a drawable, so it is used with calls such as
 * getDrawable rather than as a count or index.
 */
public abstract class R$drawable {
    public static int nav_adult = 2131230884;
    public static int nav_home = 2131230885;
    public static int nav_list = 2131230886;
    public static int nav_live = 2131230887;
    public static int nav_movies = 2131230888;
    public static int nav_multiview = 2131230889;
    public static int nav_search = 2131230890;
    public static int nav_series = 2131230891;
    public static int nav_settings = 2131230892;
    public static int sunset_brand = 2131230907;
}
