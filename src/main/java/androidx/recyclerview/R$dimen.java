package androidx.recyclerview;

/**
 * Dimension resource ids used by RecyclerView fast scrolling.
 */
public abstract class R$dimen
{
  public static int fastscroll_default_thickness = 2131165226;
  public static int fastscroll_margin = 2131165227;
  public static int fastscroll_minimum_range = 2131165228;
}
