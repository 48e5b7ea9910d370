/*
 * Binds a list of MoreInfo entries to rows inflated from item_more_info, filling each row's icon,
 * main text and sub text from the entry at that position. Row widgets are looked up once per
 * inflated view and cached in a ViewHolder stored as the view's tag, so recycled rows skip the
 * findViewById calls.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.entity.MoreInfo;
import com.bratetra.R;

import java.util.List;

public class MoreInfoAdapter extends BaseAdapter {
    private List<MoreInfo> infos;
    private Context context;
    public MoreInfoAdapter(Context context,List<MoreInfo> infos){
        this.context=context;
        // The list is held by reference, so later changes the caller makes to it show up once the
        // list view is told to refresh.
        this.infos=infos;
    }
    @Override
    public int getCount() {
        return infos.size();
    }
    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with a null parent means the row root's layout parameters from the XML are
            // not applied by the inflater.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_info,null);
            viewHolder = new ViewHolder();
            viewHolder.ivIcon = convertView.findViewById(R.id.item_info_iv);
            viewHolder.tvMain = convertView.findViewById(R.id.item_tv_main);
            viewHolder.tvSub = convertView.findViewById(R.id.item_tv_sub);
            viewHolder.ibIcon = convertView.findViewById(R.id.item_ib_more);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MoreInfo moreInfo=infos.get(position);
        viewHolder.ivIcon.setImageResource(moreInfo.getResImageView());
        viewHolder.tvMain.setText(moreInfo.getMainText());
        viewHolder.tvSub.setText(moreInfo.getSubText());
        return convertView;
    }
    class ViewHolder {
        ImageView ivIcon;
        TextView tvMain;
        TextView tvSub;
        ImageButton ibIcon;
    }
}
