package androidx.lifecycle.runtime;

/**
 * Resource id holder; the value must match the id compiled into the app's resource table.
 */
public abstract class R$id
{
  public static int view_tree_lifecycle_owner = 2131361951;
}
