/*
 * Wraps Android Wi-Fi and connectivity lookups and a small text-protocol client for a device. The
 * lookups read from system services on each call and hold no state. GetParam and openStream each
 * open a TCP socket to one fixed address and port. Each writes a request made of a method line,
 * header lines and a blank line, then reads the reply. openStream first calls GetParam with
 * GET_SYSINFO, then sends PLAY and keeps reading the media stream.
 */
package com.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * 网络工具类
 */

public class NetworkUtil {

    /**
     * 获得已经连接wifi的信息
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // getConnectionInfo describes the current connection; the printed fields go to standard
        // output on every call.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        System.out.println("wifi信息：" + wifiInfo.toString());
        System.out.println("wifi名称：" + wifiInfo.getSSID() + " "
                + wifiInfo.getBSSID());
        System.out.println("wifi 连接状态：" + wifiInfo.getSupplicantState());
        System.out.println("wifi ip：" + wifiInfo.getIpAddress() + " "
                + wifiInfo.getNetworkId());
        return wifiInfo;
    }
    /**
     * 获得dhcp信息
     */
    public static DhcpInfo getDhcpInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getDhcpInfo();
    }
    /**
     * 获得正在激活的网络的信息
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        // A null context or a missing service yields null, as does getActiveNetworkInfo when no
        // network is active.
        if (context == null) {
            return null;
        }
        ConnectivityManager mConnMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr == null) {
            return null;
        }
        return mConnMgr.getActiveNetworkInfo();
    }


    public static void GetParam(String req) {

        DatagramSocket sock;

        byte[] inBuf = new byte[2048];
        byte[] outBuf;

        try {
            sock = new DatagramSocket();
            // The headers end with an empty line after CONTENT-LENGTH:0, so the request carries no
            // body; the authorization value is empty here.
            String strReq = String
                    .format("%s HDMI/1.0\r\nAUTHORIZATION: BASIC %s\r\nCHN:%d\r\nCONTENT-LENGTH:%d\r\n\r\n",
                            req, "", 0, 0);
            outBuf = strReq.getBytes();

            Log.i("TAG","start to send and wait to recv");

            Socket socket = new Socket("192.168.0.112",15380);
            socket.getOutputStream().write(outBuf);
            // A single read, so only the first chunk the device sends is logged.
            int length = socket.getInputStream().read(inBuf);
            if (length <= inBuf.length)
            {
                Log.i("TAG","response=" + new String(inBuf, 0, length));
            }
            socket.close();

        } catch (Exception e) {
            Log.i("TAG","response=" + e.toString());
        }
    }

    public static void openStream(){
        DatagramSocket sock;

        byte[] inBuf = new byte[2048];
        byte[] outBuf;
        try {
            // 开启码流前要先去设备信息
            GetParam("GET_SYSINFO");
            sock = new DatagramSocket();
            // 方法 认证数据 通道号 码流类型 传输协议(TP) 数据长度
            String strReq = String.format(
                    "%s HDMI/1.0\r\nAUTHORIZATION: BASIC %s\r\nAUTHORIZATION: BASIC\r\nCHN:%d\r\nSTREAM:%d\r\nTRANSPORT:%d\r\nCONTENT-LENGTH:%d\r\n\r\n",
                    "PLAY", "LAY HDMI/1.0", 0, 0, 0, 0);
            outBuf = strReq.getBytes();

            Log.i("TAG","start to send and wait to recv stream");

            Socket socket = new Socket("192.168.0.112",15380);
            socket.getOutputStream().write(outBuf);
            // 服务端收到后 会直接返回媒体信息流
            InputStream inputStream = socket.getInputStream();
            PipedInputStream pipedInputStream = new PipedInputStream();
            PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
            // The loop has no exit condition; it ends only when a read or write throws, and the
            // catch below discards that exception silently.
            while (true)
            {
                int len = inputStream.read(inBuf);
                pipedOutputStream.write(inBuf,0,len);
                Log.i("TAG","stream size " + len);
            }
        } catch (Exception e) {
        }
    }
}
