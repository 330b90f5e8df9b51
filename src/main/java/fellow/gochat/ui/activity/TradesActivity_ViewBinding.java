/*
 * Looks up TradesActivity's list, summary and month views by id inside a root view and assigns
 * them to its fields. unbind nulls them again so the activity's views are no longer held here.
 */
package fellow.gochat.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fellow.gochat.R;

public class TradesActivity_ViewBinding implements Unbinder {
  private TradesActivity target;

  @UiThread
  public TradesActivity_ViewBinding(TradesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TradesActivity_ViewBinding(TradesActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing or of another type, naming the quoted
    // field in its message.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.tvsum = Utils.findRequiredViewAsType(source, R.id.summary, "field 'tvsum'", TextView.class);
    target.tvWhen = Utils.findRequiredViewAsType(source, R.id.when, "field 'tvWhen'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TradesActivity target = this.target;
    // A second unbind fails fast, since target was already set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.tvsum = null;
    target.tvWhen = null;
  }
}
