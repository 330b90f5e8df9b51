/*
 * Binds RedbagOpenActivity's six view fields by layout id and releases them in unbind. A missing
 * id or a view of the wrong class throws during binding, and unbind throws if the bindings were
 * already cleared.
 */
package fellow.gochat.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fellow.gochat.R;

public class RedbagOpenActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; null afterwards, which is how a repeated unbind is
   * detected.
   */
  private RedbagOpenActivity target;

  @UiThread
  public RedbagOpenActivity_ViewBinding(RedbagOpenActivity target) {
    // Searches the whole window's decor view, so the layout must already be inflated.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RedbagOpenActivity_ViewBinding(RedbagOpenActivity target, View source) {
    this.target = target;

    target.username = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'username'", TextView.class);
    target.greeting = Utils.findRequiredViewAsType(source, R.id.tv_greeting, "field 'greeting'", TextView.class);
    target.showOthers = Utils.findRequiredViewAsType(source, R.id.tv_check_lucky, "field 'showOthers'", TextView.class);
    target.open = Utils.findRequiredViewAsType(source, R.id.btn_open_money, "field 'open'", Button.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avatar'", ImageView.class);
    // closeD is bound as a plain View, so any view type at this id is accepted.
    target.closeD = Utils.findRequiredView(source, R.id.layout_closed, "field 'closeD'");
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is cleared before the views are nulled, so a repeated call throws instead of
    // running twice.
    RedbagOpenActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.username = null;
    target.greeting = null;
    target.showOthers = null;
    target.open = null;
    target.avatar = null;
    target.closeD = null;
  }
}
