/*
 * Holds a single static integer resource ID, view_tree_lifecycle_owner.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {

  public static int view_tree_lifecycle_owner = 2131362716;
}
