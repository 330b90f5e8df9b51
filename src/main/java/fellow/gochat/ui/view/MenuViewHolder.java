/*
 * Holds the views of one RecyclerView row and fills them from a MenuSeed according to the row type
 * fixed at construction. The constructor looks up every optional child view, and views that the
 * layout lacks stay null. bindData first hides the label, switch and checkbox, because a recycled
 * holder may keep state from an earlier item. It then shows and fills only the views that the type
 * uses. The toggle listeners write the new value back to the seed, set realClick, and click the
 * toggle's parent so that the row's own click handling runs.
 */
package fellow.gochat.ui.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fellow.gochat.R;
import fellow.gochat.helper.Icon;
import fellow.gochat.model.MenuSeed;

import timber.log.Timber;

public class MenuViewHolder extends RecyclerView.ViewHolder
{
    public int type;
    public ImageView avatar;
    public TextView title;
    public TextView subTitle;
    public TextView label;
    public ImageView icon;
    public Switch aSwitch;
    public CheckBox checkbox;

    /**
     * The type must match the layout inflated for itemView, because each type branch in bindData
     * uses views that only some layouts have.
     */
    public MenuViewHolder(View itemView, int type)
    {
        super(itemView);
        this.type  = type;
        //init common items
        avatar  = itemView.findViewById(R.id.avatar);
        title = itemView.findViewById(R.id.title);

        //init type items
        subTitle = itemView.findViewById(R.id.subtitle);
        label = itemView.findViewById(R.id.label);
        icon = itemView.findViewById(R.id.icon);

        aSwitch = itemView.findViewById(R.id.switch1);
        checkbox = itemView.findViewById(R.id.checkbox);
    }

    public void bindData(MenuSeed menu)
    {
        title.setText(menu.title);
        // The null checks let layouts without these views bind without failing.
        if(label != null) label.setVisibility(View.GONE);
        if(aSwitch != null) aSwitch.setVisibility(View.GONE);
        if(checkbox != null) checkbox.setVisibility(View.GONE);

        // A type that matches no branch gets only its title set.
        if(type == MenuSeed.TYPE_TITLE_LABEL )
        {
            setLabelText(menu.label);
        }
        else if(type == MenuSeed.TYPE_TITLE_MENU) {}
        else if(type == MenuSeed.TYPE_USER_MENU) //the image is an url string;
        {
            // The default avatar drawable shows both while the image loads and when the load
            // fails.
            RequestOptions options = new RequestOptions().placeholder(R.drawable.avatar).error(R.drawable.avatar);
            Glide.with(itemView.getContext()).load(Icon.s(menu.icon)).apply(options).into(avatar);
            if(subTitle != null) subTitle.setText(menu.subTitle);
        }
        else if(type == MenuSeed.TYPE_ICON_MENU)
        {
            icon.setImageResource(menu.iconResourceId);
        }
        else if(type == MenuSeed.TYPE_TITLE_SWITCH)
        {
            //switch
            aSwitch.setVisibility(View.VISIBLE);
            // Shows the item's value; the old row's listener is dropped first, so it is not told.
            aSwitch.setOnCheckedChangeListener(null);
            aSwitch.setChecked(menu.bValue);
            // When the user toggles the switch, the listener stores the value on the seed this row
            // was bound to and then clicks the row view.
            aSwitch.setOnCheckedChangeListener((btn, value) ->
            {
                Timber.d("the setting boolean is ===========================> "+ value);
                menu.bValue = value;
                menu.realClick = true;
                ((View)btn.getParent()).performClick();
            });
        }
        else if(type == MenuSeed.TYPE_USER_SELECTOR)
        {
            //checkbox
            checkbox.setVisibility(View.VISIBLE);
            // As with the switch, the listener is cleared before setChecked, so that setting the
            // state does not call a listener left from an earlier item.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(menu.bValue);
            checkbox.setOnCheckedChangeListener((btn, value) ->
            {
                Timber.d("the setting boolean is ===========================> "+ value);
                menu.bValue = value;
                menu.realClick = true;
                ((View)btn.getParent()).performClick();
            });
        }
        else if(type == MenuSeed.TYPE_TRADE_INFO)
        {
            // Only an error image is set here, with no placeholder, unlike user rows.
            RequestOptions options = new RequestOptions().error(R.drawable.avatar);
            Glide.with(itemView.getContext()).load(Icon.s(menu.icon)).apply(options).into(avatar);
            subTitle.setText(menu.subTitle);
            // The value is shown with 元 appended, so a label of "12.5" displays as "12.5元".
            label.setText(String.format("%s元", menu.label));
            label.setVisibility(View.VISIBLE);
        }
        else if(type == MenuSeed.TYPE_TRADE_SUM)
        {
            subTitle.setText(menu.subTitle);
            label.setText(menu.label);
            label.setVisibility(View.VISIBLE);
        }
        else if(type == MenuSeed.TYPE_MEMBER_INFO)
        {
            // A resource image is used only when there is no icon string and the resource id is
            // nonzero. Otherwise the string is loaded through Glide.
            if(menu.icon == null && menu.iconResourceId != 0)//load from resource
            {
                avatar.setImageResource(menu.iconResourceId);
            }
            else {
                RequestOptions options = new RequestOptions().error(R.drawable.avatar);
                Glide.with(itemView.getContext()).load(Icon.s(menu.icon)).apply(options).into(avatar);
            }
        }
    }

    /**
     * The label is made visible again because bindData hides it on every bind, and this method
     * requires the layout to have a label view.
     */
    public void setLabelText(String txt)
    {
        label.setVisibility(View.VISIBLE);
        label.setText(txt);
    }
}
