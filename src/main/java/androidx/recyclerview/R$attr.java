package androidx.recyclerview;

/**
 * Attribute id holder for the default RecyclerView style lookup.
 */
public abstract class R$attr
{
  public static int recyclerViewStyle = 2130968622;
}
