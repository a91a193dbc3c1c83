package com.mivizo.catalog;

/**
 * Each field holds the Android resource identifier of a font, for use with calls such as
 * ResourcesCompat.getFont.
 */
public abstract class R$font {
    /**
     * The declaration order does not follow the numeric order of the values. Nothing here relies
     * on that order; each name maps only to its own number.
     */
    public static int inter_regular = 2131296258;
    public static int inter_medium = 2131296257;
    public static int inter_semibold = 2131296259;
    public static int inter_bold = 2131296256;
}
