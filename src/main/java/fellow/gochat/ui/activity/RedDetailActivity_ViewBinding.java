/*
 * Binds RedDetailActivity's five view fields by layout id and releases them in unbind. Each lookup
 * throws if its id is missing or its view has the wrong class, and unbind throws if it is called a
 * second time.
 */
package fellow.gochat.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fellow.gochat.R;

public class RedDetailActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind; setting it to null marks the bindings as
   * released.
   */
  private RedDetailActivity target;

  @UiThread
  public RedDetailActivity_ViewBinding(RedDetailActivity target) {
    // Searches the activity's whole window, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RedDetailActivity_ViewBinding(RedDetailActivity target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.imageView4, "field 'avatar'", ImageView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amount'", TextView.class);
    target.unit = Utils.findRequiredViewAsType(source, R.id.unit, "field 'unit'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RedDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.username = null;
    target.recyclerView = null;
    target.amount = null;
    target.unit = null;
  }
}
