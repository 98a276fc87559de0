/*
 * Shows the user class choices in a RecyclerView and keeps one selected index. A tap stores the
 * tapped position and rebinds every row, so only that row gets the selected frame. It then calls
 * the optional listener, which can read the choice through getSelectedUserClassId.
 */
package com.mirito.shopmall.user.login.adapter;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellalix.common.rsbean.UserClassType;
import com.alvovo.tools.utils.StringUtil;
import com.mirito.shopmall.user.login.R;

import java.util.List;

public class UserDisplayClassAdapter extends RecyclerView.Adapter<UserDisplayClassAdapter.UserDisplayClassViewHolder> {

    /**
     * -1 means no row is selected; any other value is an index into userClassList.
     */
    private int selectedPosition = -1;

    private List<UserClassType> userClassList;

    private OnSwitchUserClassClickListener switchClickListener;

    public UserDisplayClassAdapter(List<UserClassType> userClassList) {
        this.userClassList = userClassList;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinding all rows is what clears the frame on the previously selected row.
        notifyDataSetChanged();
    }

    @Override
    public UserDisplayClassViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.login_item_user_display_class, parent,
                false);
        return new UserDisplayClassViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserDisplayClassViewHolder holder, final int position) {
        // position is the one at bind time, and the click listener captures it; the full rebind
        // after each selection keeps it current.
        holder.bind(userClassList.get(position), position == selectedPosition);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is stored before the listener runs, so the listener already sees
                // the new id.
                setSelectedPosition(position);
                if (switchClickListener != null) {
                    switchClickListener.onSwitchUserClassClick(view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userClassList.size();
    }

    @DrawableRes
    private int getShopTypeIcon(String shopType) {
        // Maps the codes "0" and "1" to their icons; any other value, null included, gets the
        // login_ic_shop_food_and_beverage drawable.
        if ("0".equals(shopType))
            return R.drawable.login_ic_shop_smoke_and_wine;
        else if ("1".equals(shopType))
            return R.drawable.login_ic_shop_convenience_store;
        else
            return R.drawable.login_ic_shop_food_and_beverage;

    }

    public String getSelectedUserClassId() {
        // Returns "" when the list is empty or nothing is selected; otherwise returns the id of
        // the selected entry.
        return (getItemCount() > 0 && selectedPosition != -1) ? userClassList.get(selectedPosition).userClassId : "";
    }

    public void setOnSwitchUserClassClickListener(OnSwitchUserClassClickListener onClickListener) {
        this.switchClickListener = onClickListener;
    }

    public interface OnSwitchUserClassClickListener {
        void onSwitchUserClassClick(View view);
    }

    /**
     * Holds the frame, icon and name views, looked up once per inflated row.
     */
    class UserDisplayClassViewHolder extends RecyclerView.ViewHolder {

        ImageView aroundIcon;
        ImageView classIcon;
        TextView className;

        public UserDisplayClassViewHolder(View itemView) {
            super(itemView);
            aroundIcon = itemView.findViewById(R.id.iv_dispalyclass_around);
            classIcon = itemView.findViewById(R.id.iv_dispalyclass);
            className = itemView.findViewById(R.id.tv_dispalyclass);
        }

        /**
         * The class id is passed as the icon code, and a null class name shows as empty text.
         */
        public void bind(UserClassType setting, boolean isSelected) {
            aroundIcon.setImageResource(
                    isSelected ? R.drawable.login_ic_user_display_bg_selected : R.drawable.login_ic_user_display_bg_default);
            classIcon.setImageResource(getShopTypeIcon(setting.userClassId));
            className.setText(StringUtil.nullToEmpty(setting.userClassName));
        }
    }
}
