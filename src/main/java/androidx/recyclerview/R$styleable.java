package androidx.recyclerview;

/**
 * Each RecyclerView_* int is an index into the RecyclerView array, not an attribute id.
 */
public abstract class R$styleable
{
  public static int RecyclerView_android_clipToPadding = 1;
  public static int RecyclerView_android_descendantFocusability = 2;
  /**
   * Indexes follow the array order, so reordering the array breaks every index below.
   */
  public static int RecyclerView_android_orientation = 0;
  public static int RecyclerView_fastScrollEnabled = 3;
  public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  public static int RecyclerView_layoutManager = 8;
  public static int RecyclerView_reverseLayout = 9;
  public static int RecyclerView_spanCount = 10;
  public static int RecyclerView_stackFromEnd = 11;
  /**
   * Attribute ids in ascending order; entry 8 is the layoutManager attribute, matching the index
   * above.
   */
  public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968612, 2130968628, 2130968648, 2130968649};
}
