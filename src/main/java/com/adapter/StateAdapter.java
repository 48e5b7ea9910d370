/*
 * Binds a list of Device objects to grid cells and wires each cell's controls, switching between
 * two layouts by mMode: mode 1 is the TV test view, where the main button toggles a ping panel,
 * and any other value is the device view, where it opens PlayActivity and a menu offers model
 * setting, restore and delete. Ping results come from testPing, which runs the system ping on a
 * worker thread and posts each delay to the cell's Handler, which updates the ping text and bars.
 * changeMode and update only set fields, so the grid shows a change once it is redrawn.
 */
package com.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.biz.DeviceInterface;
import com.biz.DeviceMng;
import com.entity.Device;
import com.bratetra.ModifyModelActivity;
import com.bratetra.PlayActivity;
import com.bratetra.R;
import com.util.Const;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 功能：用于绑定gridView 数据，并且绑定每个item 的ui控件
 */

public class StateAdapter extends BaseAdapter {
    private List<Device> devices;
    private Context context;
    /**
     * Defaults to 0, so the adapter starts in device display mode until changeMode(1) is called.
     */
    private int mMode;

    public StateAdapter(List<Device> devices, Context context, GridView gdmain) {
        this.devices = devices;
        this.context = context;
    }
    /**
     * 功能:模式切换
     *///=1 为tv测试模式，其他为设备显示模式
    public void changeMode(int smode) {
        mMode = smode;
    }
    //刷新数据
    public void update(List<Device> devices) {
        this.devices = devices;
    }
    @Override
    public int getCount() {
        return devices.size();
    }
    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }
    @Override
    public long getItemId(int i) {
        return i;
    }
    /**
     * Holds one cell's widgets plus its own ping state; isShowPing records whether this cell's
     * ping panel is open.
     */
    class ViewHolder {
        TextView tv;  //名称
        Button btTest; //tv测试按钮
        ImageView ivphoto;
        LinearLayout lloper;
        LinearLayout lldel;
        LinearLayout llset;
        LinearLayout llrestore;
        LinearLayout llPing;
        ImageView ivMainIcon;
        TextView tv_ping_value;
        TextView tv_ping_quality;
        ProgressBar pro_value;
        ProgressBar pro_quality;
        boolean isShowPing;

        /**
         * Created with no Looper argument while getView runs, so it is bound to the UI thread and
         * handleMessage may update views from delays the worker thread posts.
         */
        Handler handler =new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The delay in milliseconds arrives as msg.what; e.g. 40 sets the delay bar to 20
                // and, being under 50, shows high quality with a quality bar of (200-40)/2 = 80.
                int delay =msg.what;
                tv_ping_value.setText(delay+"ms");
                pro_value.setProgress(delay/2);
                if (delay<50){//信号质量高
                    tv_ping_quality.setText(R.string.net_quality_high);
                    pro_quality.setProgress(( 200-delay)/2);
                }else  if (delay<200) {//信号质量中
                    tv_ping_quality.setText(R.string.net_quality_mid);
                    pro_quality.setProgress((200 - delay) / 2);
                }else {
                    tv_ping_quality.setText(R.string.net_quality_low);
                    pro_quality.setProgress(0);
                }
            }
        };
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;//view缓存类
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_state, null);
            holder = new ViewHolder();
            holder.btTest = convertView.findViewById(R.id.bt_preview);
            holder.tv= convertView.findViewById(R.id.tv_item_name);
            holder.ivphoto = convertView.findViewById(R.id.iv_item_more);
            holder.lloper= convertView.findViewById(R.id.ll_item_oper);
            holder.lldel= convertView.findViewById(R.id.ll_item_del);
            holder.llset= convertView.findViewById(R.id.ll_item_model_set);
            holder.llrestore= convertView.findViewById(R.id.ll_item_restore);
            holder.llPing= convertView.findViewById(R.id.ll_ping);
            holder.tv_ping_value = convertView.findViewById(R.id.tv_ping_value);
            holder.tv_ping_quality = convertView.findViewById(R.id.tv_ping_quality);
            holder.pro_value = convertView.findViewById(R.id.progress_ping_value);
            holder.pro_quality = convertView.findViewById(R.id.progress_ping_quality);
            holder.ivMainIcon = convertView.findViewById(R.id.iv_main_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Listeners are reattached on every call because cells are recycled; each closure captures
        // this position's device and holder, so a reused cell acts on the device it now shows.
        final Device device = devices.get(position);
       //tv测试按钮 逻辑
        holder.btTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMode is read when the click happens, not when the listener was made, so a mode
                // change applies to existing cells at once.
                if (mMode==1){
                    if (holder.isShowPing){
                        holder.llPing.setVisibility(View.GONE);
                        holder.ivMainIcon.setVisibility(View.VISIBLE);
                    }else {
                        holder.llPing.setVisibility(View.VISIBLE);
                        holder.ivMainIcon.setVisibility(View.GONE);
                        testPing(device.getIp(),holder.handler);
                    }
                    // Flipped after the branch so the next click takes the other path; each
                    // opening starts a new ping run.
                    holder.isShowPing= !holder.isShowPing;
                }else{//页面跳转
                    Intent intent = new Intent(context, PlayActivity.class);
                    Log.i("TAG", "start intent");
                    intent.putExtra("ip", device.getIp());
                    context.startActivity(intent);
                }

            }
        });

        if (mMode ==1){//tv测试模式
            holder.btTest.setText(R.string.item_click_to_tv_test);
            holder.tv.setText(R.string.item_tv_show);
            holder.ivphoto.setVisibility(View.GONE);
            holder.lloper.setVisibility(View.GONE);
        }else {//设备显示模式
            // A cell recycled from test mode may still have its ping panel open, so it is closed
            // and the flag cleared before device data is shown.
            if (holder.isShowPing){
                holder.isShowPing=false;
                holder.llPing.setVisibility(View.GONE);
                holder.ivMainIcon.setVisibility(View.VISIBLE);
            }
            holder.btTest.setText(R.string.item_click_to_tv_show);
            holder.tv.setText(device.getModel());
            holder.ivphoto.setVisibility(View.VISIBLE);
            holder.ivphoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.lloper.getVisibility()==View.GONE){
                        holder.lloper.setVisibility(View.VISIBLE);
                    }else{
                        holder.lloper.setVisibility(View.GONE);
                    }
                }
            });
        }

        holder.llset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.lloper.setVisibility(View.GONE);
                // ModifyModelActivity gets no extra; the address is handed over through the static
                // Const.Current_IP, which must be set before the start.
                Const.Current_IP=device.getIp();
                Intent intent = new Intent(context, ModifyModelActivity.class);
                context.startActivity(intent);
            }
        });
        holder.llrestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.prompt)
                        .setMessage(R.string.whether_resume_setting)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset and reboot run on a separate thread so the dialog callback
                                // returns without waiting on the device; reset is called first,
                                // then reboot.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        DeviceInterface.reset(device.getIp());
                                        DeviceInterface.reboot(device.getIp());
                                    }
                                }.start();
                                // The device is dropped from DeviceMng right away, without waiting
                                // for the thread, and the grid is asked to redraw from the devices
                                // list.
                                DeviceMng.getInstance().delDevice(device.getIp());
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                // Runs as soon as the dialog is shown, not after a choice, so the operation menu
                // closes whichever button is pressed.
                holder.lloper.setVisibility(View.GONE);
            }
        });
        holder.lldel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.prompt)
                        .setMessage(R.string.whether_del_device)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deleting only removes the device from DeviceMng; nothing is sent
                                // to the device itself.
                                DeviceMng.getInstance().delDevice(device.getIp());
                                notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                holder.lloper.setVisibility(View.GONE);
            }
        });
        return convertView;
    }

    /**
     * 连通性测试
     * @param ip
     * @param handler
     */
    public void testPing(final String ip, final Handler handler){
        // Each output line of ping -c 8 that contains time= yields one message to handler, so a
        // run can update the cell several times as replies arrive.
        new Thread(){
            @Override
            public void run() {
                String ms;
                Process p;
                try {
                    p = Runtime.getRuntime().exec("ping -c 8 "+ip); //-c 发包次数
                    BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String str;
                    while ((str = buf.readLine()) != null) {
                        Log.i("TAG", "ping " + str);
                        if (str.contains("time=")){
                            // Takes the text between time= and the first ms, e.g. time=12.3 ms
                            // gives "12.3 ", which parseFloat trims and reads as 12.3, sent as
                            // what=12 after the int cast truncates it.
                            ms = str.substring(str.indexOf("time=") + 5, str.indexOf("ms"));
                            System.out.println("delay:" + ms);
                            float delay =Float.parseFloat(ms);
                           handler.sendEmptyMessage((int)delay);
                        }
                    }
                    p.destroy();// 关闭进程的输入输出流

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }.start();


    }
}
