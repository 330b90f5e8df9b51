/*
 * Adapts a list of MenuSeed rows to a RecyclerView. Each row's view type comes from
 * MenuSeed.getType(), and onCreateViewHolder uses that type to pick the layout to inflate. Binding
 * is left to MenuViewHolder.bindData. A tap on a row is passed to the Clickable callback as the
 * row's id and position.
 */
package fellow.gochat.ui.me;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fellow.gochat.R;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.ui.view.MenuViewHolder;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so the owner can change entries and call a notify method to
     * refresh them.
     */
    public List<MenuSeed> list;

    private Context ctx;

    public MenuSeed.Clickable clickCallback;

    public MenuAdapter(List<MenuSeed> list, MenuSeed.Clickable clickable){
        this.list = list;
        this.clickCallback = clickable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Several types share a layout: the three title types use menu_item, both user types use
        // menu_user_item, and trade info and trade sum use menu_trade_item. Each holder still
        // receives its own viewType to tell them apart.
        RecyclerView.ViewHolder holder = null;
        switch (viewType){
            case MenuSeed.TYPE_TITLE_ONLY:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_TITLE_LABEL:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_TITLE_MENU:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_ICON_MENU: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_icon_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_USER_MENU:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_user_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_USER_SELECTOR:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_user_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_TRADE_INFO:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_trade_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_MEMBER_INFO:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_member_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            case MenuSeed.TYPE_TRADE_SUM:{
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_trade_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
            // Any type not listed falls back to the plain menu_item layout, so an unknown type
            // still gets a holder instead of null.
            default: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
                holder = new MenuViewHolder(itemView, viewType);
                break;
            }
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuSeed menu = list.get(position);
        // The cast holds because onCreateViewHolder only ever creates MenuViewHolder instances.
        MenuViewHolder menuHolder = (MenuViewHolder) holder;
        menuHolder.bindData(menu);
        // The listener captures the menu and the position at bind time. A row that moves without
        // being rebound reports its old position, while the id stays correct.
        holder.itemView.setOnClickListener(view-> clickCallback.onClick(menu.id, position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the seed itself, so a row's layout can change only when the list is
        // changed and the row is rebound.
        MenuSeed menu = list.get(position);
        return menu.getType();
    }
}
