/*
 * Binds and releases the view fields of RedActivity. Each constructor finds every view by its
 * layout id under a root view and stores it into the activity's package-visible fields. unbind
 * later sets all of those fields to null, so the activity stops holding views. Construction runs
 * on the UI thread before the fields are used, and unbind may be called only once per instance.
 */
package fellow.gochat.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fellow.gochat.R;

public class RedActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It is set by the constructor and cleared by unbind, so null means
   * the bindings were already released.
   */
  private RedActivity target;

  /**
   * Uses the window's decor view as the search root, so each id below may sit anywhere in the
   * activity's window hierarchy, and the views must already be inflated.
   */
  @UiThread
  public RedActivity_ViewBinding(RedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binds against an explicit root view. Every lookup is required: if an id is missing, or its
   * view is not of the requested class, Utils throws with the quoted field description. A layout
   * that drops one of these ids therefore fails here, not later with a null field.
   */
  @UiThread
  public RedActivity_ViewBinding(RedActivity target, View source) {
    this.target = target;

    target.createHong = Utils.findRequiredViewAsType(source, R.id.btn_group_put_money, "field 'createHong'", Button.class);
    target.sliceCount = Utils.findRequiredViewAsType(source, R.id.et_money_count, "field 'sliceCount'", EditText.class);
    target.moneyAmount = Utils.findRequiredViewAsType(source, R.id.et_money_amount, "field 'moneyAmount'", EditText.class);
    target.greetingTitle = Utils.findRequiredViewAsType(source, R.id.et_greetings, "field 'greetingTitle'", EditText.class);
    target.mTvMoneyAmount = Utils.findRequiredViewAsType(source, R.id.tv_money, "field 'mTvMoneyAmount'", TextView.class);
    target.mTvMoneyType = Utils.findRequiredViewAsType(source, R.id.tv_change_type, "field 'mTvMoneyType'", TextView.class);
    target.mTvMoneyTypeInfo = Utils.findRequiredViewAsType(source, R.id.tv_type_info, "field 'mTvMoneyTypeInfo'", TextView.class);
    target.mTvVisibleIcon = Utils.findRequiredViewAsType(source, R.id.iv_visible_icon, "field 'mTvVisibleIcon'", ImageView.class);
    target.mTvAmount = Utils.findRequiredViewAsType(source, R.id.tv_total_money, "field 'mTvAmount'", TextView.class);
    target.mTvCount = Utils.findRequiredViewAsType(source, R.id.tv_money_count, "field 'mTvCount'", TextView.class);
    target.mTvCountUnit = Utils.findRequiredViewAsType(source, R.id.tv_count_unit, "field 'mTvCountUnit'", TextView.class);
    target.mTvAmountUnit = Utils.findRequiredViewAsType(source, R.id.tv_money_unit, "field 'mTvAmountUnit'", TextView.class);
    // mMoneyLayout and mPopViewLayout are bound as plain View, so any view type at these ids is
    // accepted.
    target.mMoneyLayout = Utils.findRequiredView(source, R.id.money_amount_layout, "field 'mMoneyLayout'");
    target.mTvGroupCount = Utils.findRequiredViewAsType(source, R.id.tv_group_count, "field 'mTvGroupCount'", TextView.class);
    target.mPopViewLayout = Utils.findRequiredView(source, R.id.pop_layout, "field 'mPopViewLayout'");
    target.mTvPopMsg = Utils.findRequiredViewAsType(source, R.id.tv_popup_msg, "field 'mTvPopMsg'", TextView.class);
    target.tig_1 = Utils.findRequiredViewAsType(source, R.id.tig_button_1, "field 'tig_1'", Button.class);
    target.tig_2 = Utils.findRequiredViewAsType(source, R.id.tig_button_2, "field 'tig_2'", Button.class);
    target.tig_3 = Utils.findRequiredViewAsType(source, R.id.tig_button_3, "field 'tig_3'", Button.class);
    target.tig_4 = Utils.findRequiredViewAsType(source, R.id.tig_button_4, "field 'tig_4'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copies the target to a local and clears the field before nulling the views. A second call
    // then sees null and throws instead of silently doing nothing.
    RedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.createHong = null;
    target.sliceCount = null;
    target.moneyAmount = null;
    target.greetingTitle = null;
    target.mTvMoneyAmount = null;
    target.mTvMoneyType = null;
    target.mTvMoneyTypeInfo = null;
    target.mTvVisibleIcon = null;
    target.mTvAmount = null;
    target.mTvCount = null;
    target.mTvCountUnit = null;
    target.mTvAmountUnit = null;
    target.mMoneyLayout = null;
    target.mTvGroupCount = null;
    target.mPopViewLayout = null;
    target.mTvPopMsg = null;
    target.tig_1 = null;
    target.tig_2 = null;
    target.tig_3 = null;
    target.tig_4 = null;
  }
}
