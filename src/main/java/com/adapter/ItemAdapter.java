/*
 * Feeds a grid with an array of channel strings, one text cell per entry, and marks two channels
 * by background colour: the one held in Const.CURRENT_AP_CHN and a temporary pick set through
 * setTempChn. Callers swap the array with UpdateData, but neither setter notifies the grid, so the
 * change shows only after a redraw.
 */
package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratetra.R;
import com.util.Const;

public class ItemAdapter extends BaseAdapter {
    private String[] infos;
    private Context context;
    /**
     * 临时选中的信道，用于高亮显示
     */
    private String tempChn;
    public ItemAdapter(Context context, String[] infos) {
        this.context = context;
        this.infos=infos;
        tempChn="";
    }
    public void UpdateData(String[] ainfos) {
        this.infos = ainfos;
    }

    /**
     * 设置临时选中的信道
     */
    public void setTempChn(String chn) {
        this.tempChn=chn;
    }
    public String getTempChn() {
        return this.tempChn;
    }


    @Override
    public int getCount() {
        return infos.length;
    }
    @Override
    public Object getItem(int arg0) {
        return infos[arg0];
    }
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, null);
            viewHolder = new ViewHolder();
            viewHolder.tvMain = convertView.findViewById(R.id.textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // An entry of "0" is shown as the automatic-channel label instead of the digit, while the
        // highlight checks below still compare the raw string.
        if (infos[position].equals("0")) {
            viewHolder.tvMain.setText(R.string.wifi_chn_auto);
        } else {
            viewHolder.tvMain.setText(infos[position]);
        }
        // The current channel wins over the temporary pick, so a value equal to both gets the
        // textdisplay colour.
        if (infos[position].equals(Const.CURRENT_AP_CHN)) {
            viewHolder.tvMain.setBackgroundResource(R.color.textdisplay);
        }else if(infos[position].equals(tempChn)){
            viewHolder.tvMain.setBackgroundResource(R.color.btConfirm);
        }else {
            // Recycled cells keep their old background, so it has to be cleared when neither match
            // holds.
            viewHolder.tvMain.setBackground(null);
        }
        return convertView;
    }
    class ViewHolder {
        TextView tvMain;
    }
}
