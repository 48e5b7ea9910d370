/*
 * Finds devices on the local network and sends them control requests. startSearch sends a JSON
 * discovery datagram three times, one second apart, and turns each JSON reply into a Device for
 * DeviceMng until a five-second timer closes the socket. The other calls send text requests to TCP
 * port 15380: a "COMMAND HDMI/1.0" line, header lines, CONTENT-LENGTH, a blank line and a
 * key=value body. They read back CRLF-separated KEY=VALUE lines. getIFIInfo and getWifiMode store
 * interface names, the channel list, the current channel and the SSID in Const, and the Wi-Fi
 * calls then put those values into their requests, so those reads need to run first.
 */
package com.biz;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rennera.TcpInterface;
import com.entity.Device;
import com.util.Const;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceInterface {
    /**
     * Set true by startSearch and cleared by stopSearch. The receive loop tests it only between
     * packets, so a blocked receive ends when the socket is closed, not through this flag.
     */
    private static boolean isSearch;
    /**
     * Shared by startSearch, its resend thread and stopSearch; stopSearch closes it and sets it to
     * null.
     */
    private static DatagramSocket socket;
    private static Timer timer;
    private static int count;

    /**
     * Runs on the caller's thread and blocks it for the whole search, about five seconds.
     * DeviceMng is cleared first, so afterwards it lists only devices that answered this search.
     */
    public static void startSearch(){
        try {
            socket = new DatagramSocket();
            DeviceMng.getInstance().clear();
            String request = "{\"MsgMagic\":2021,\"MsgType\":0}";
            byte[] send  = request.getBytes();
            // broadcast discovery request
            DatagramPacket pack = new DatagramPacket(send,send.length, new InetSocketAddress( Const.DISCOVERY_ADDRESS, 20000));
            socket.send(pack);

            isSearch = true;
            new Thread() {
                @Override
                public void run() {
                    int sendCount = 2;
                    // Post-decrement from 2 runs the body twice, at about one and two seconds, so
                    // three requests go out counting the first send.
                    while(sendCount-- > 0){
                        try {
                            Thread.sleep(1000);
                            String request = "{\"MsgMagic\":2021,\"MsgType\":0}";
                            byte[] send  = request.getBytes();
                            DatagramPacket pack = new DatagramPacket(send,send.length, new InetSocketAddress( Const.DISCOVERY_ADDRESS, 20000));
                            socket.send(pack);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();

            timer = new Timer();
            // After 5000 ms StopSearchTask calls stopSearch on the timer's thread, which ends the
            // loop below.
            timer.schedule(new StopSearchTask(), 5000);

            while(isSearch){
                byte[] buf = new byte[2048];
                DatagramPacket pack2 = new DatagramPacket(buf, buf.length);
                socket.receive(pack2);
                String response = new String(pack2.getData(), 0, pack2.getLength());
                // A reply that is not JSON or has no ProductName throws here, and because the
                // catch is outside the loop, that ends the whole search.
                JSONObject info = new JSONObject(response);
                String model = info.getString("ProductName");
                Device device = new Device();
                device.setModel(model);
                // The IP comes from the reply's sender address, not from the JSON.
                device.setIp(pack2.getAddress().getHostAddress());

                DeviceMng.getInstance().addDevice(device);
                Log.i("TAG","response="+response+" "+model+" "+pack2.getAddress().getHostAddress());
            }

        }catch (Exception e){
            // Also reached in the normal course: closing the socket in stopSearch makes receive
            // throw, and that is how the method returns.
            e.printStackTrace();
        }
    }

    /**
     * Closing the socket is what frees startSearch from a blocked receive; clearing the field
     * makes a second call do nothing.
     */
    public static void stopSearch(){
        isSearch = false;
        if(null != socket) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Works on a new thread and reports through handler. It sends what 1110 if GET_SYSINFO gets no
     * reply. Otherwise it fills in the Device passed in and sends what 291 with it about two
     * seconds later. The same thread then runs scanWifi, which holds it for about six more
     * seconds.
     */
    public static void getDeviceInfo(Device device,Handler handler){
        new Thread() {
            @Override
            public void run() {
                String content = String.format("%s HDMI/1.0\r\n"
                        + "AUTHORIZATION: BASIC %s\r\n"
                        + "CHN:%d\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                        "GET_SYSINFO","",0,0);
                byte[] response = DeviceInterface.sendTcpRequest(content.getBytes(), device.getIp());
                if(null == response){
                    handler.sendEmptyMessage(1110);
                    return;
                }

                String strBody = new String(response);
                String[] params = strBody.split("\r\n");
                for(int i=0;i<params.length;i++){
                    // Splitting on every '=' drops lines whose value holds one: "SERIAL=a=b" gives
                    // three parts and is ignored. Unknown keys and the status line are skipped
                    // too.
                    String[] item = params[i].split("=");
                    if(item.length==2){
                        Log.i("TAG","key="+item[0]+" value="+item[1]);
                        if(item[0].equals("SOFTVER")){
                            device.setSoftVer(item[1]);
                        }else if(item[0].equals("HARDVER")){
                            device.setHardVer(item[1]);
                        }else if(item[0].equals("MODEL")){
                            device.setModel(item[1]);
                        }else if(item[0].equals("SERIAL")){
                            device.setSn(item[1]);
                        }
                    }
                }

                Message message = new Message();
                message.what = 291;
                message.obj=device;
                try{
                    // The pause delays only the 291 message; device was already updated before it.
                    Thread.sleep(2000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                handler.sendMessage(message);
                DeviceInterface.scanWifi(device.getIp());
            }

        }.start();
    }



    /**
     * Sends REQUEST_IDR for channel 0, stream 0; the reply, or its absence, is not reported to the
     * caller.
     */
    public static void setStartIFrame(String ip){
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CHN:%d\r\n"
                        + "STREAM:%d\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "REQUEST_IDR", 0, 0, 0);
        byte[] response = sendTcpRequest(content.getBytes(), ip);
        if(null == response){
            return;
        }
    }

    public static boolean setDeviceModel(String ip,String model){
        // CONTENT-LENGTH counts the bytes sent, so a Chinese name is sent whole. For example,
        // "MODEL=ab\r\n" gives 10.
        String strBody = String.format("MODEL=%s\r\n",model);
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "SET_SYSINFO",strBody.getBytes().length)+strBody;
        byte[] response = sendTcpRequest(content.getBytes(), ip);
        if(null == response){
            return false;
        }
        String strResponse = new String(response);
        String[] params = strResponse.split("\r\n");
        // True only if the first reply line contains "200 OK" in any letter case; any other status
        // gives false, as does no reply above.
        return params[0].toUpperCase().contains("200 OK");
    }

    /**
     * Sends SET_WIFI_MODE with WIFI_MODE=2 on the interface named by Const.ATP_WIFI_NAME. The SSID
     * goes as given and the password is Base64-encoded from its default-charset bytes, so "abc" is
     * sent as "YWJj".
     */
    public static boolean setATPWifi(String wifiName,String password,String ip){
        String strBody = String.format("WIFI_NAME=%s\r\n"
                        +"WIFI_MODE=2\r\n"
                        +"CONN_AP_SSID=%s\r\n"
                        +"CONN_AP_PASS=%s\r\n"
                        +"CONN_AP_AUTH=68719476744\r\n",
                Const.ATP_WIFI_NAME,wifiName,Base64.getEncoder().encodeToString(password.getBytes()));
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "SET_WIFI_MODE",strBody.getBytes().length)+strBody;
        byte[] response = sendTcpRequest(content.getBytes(), ip);
        if(null == response){
            return true;
        }
        String strResponse = new String(response);
        String[] params = strResponse.split("\r\n");
        return params[0].toUpperCase().contains("200 OK");
    }

    /**
     * Same shape of request as setATPWifi, but with WIFI_MODE=1 and AP_ keys on
     * Const.AP_WIFI_NAME. AP_CHN is taken from Const.CURRENT_AP_CHN, the channel getWifiMode last
     * stored. Returns 0 or 1 rather than a boolean.
     */
    public static int setAPWifi(String wifiName,String password,String ip){
        String strBody = String.format("WIFI_NAME=%s\r\n"
                        +"WIFI_MODE=1\r\n"
                        +"AP_SSID=%s\r\n"
                        +"AP_CHN="+Const.CURRENT_AP_CHN+"\r\n"
                        +"AP_PASS=%s\r\n"
                        +"AP_AUTH=[68719476744]\r\n",
                Const.AP_WIFI_NAME,wifiName, Base64.getEncoder().encodeToString(password.getBytes()));
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "SET_WIFI_MODE",strBody.getBytes().length)+strBody;
        byte[] response = sendTcpRequest(content.getBytes(), ip);
        if(null == response){
            return 0;
        }
        String strResponse = new String(response);
        String[] params = strResponse.split("\r\n");
        // The match here is case-sensitive, unlike setDeviceModel and setATPWifi: "200 ok" gives
        // 1.
        return params[0].contains("200 OK")?0:1;
    }

    /**
     * Reads the current AP settings first, so the SSID, password and auth are sent back unchanged
     * and only AP_CHN differs. AP_PASS is resent as read, not encoded again. If the read fails,
     * nothing is sent and 1 is returned. Returns 1 when there is no reply, unlike setAPWifi.
     */
    public static int changeAPWifiChn(String chn){
        // Besides supplying the current settings, this call can refresh Const.CURRENT_AP_CHN and
        // Const.Current_SSID as a side effect.
        String wifiConfig = getWifiMode(Const.Direct_IP, Const.AP_WIFI_NAME);
        HashMap<String,String> result = parseItemResponse(wifiConfig);
        if(!result.keySet().containsAll(Arrays.asList("AP_SSID","AP_PASS","AP_AUTH"))){
            return 1;
        }
        String strBody = String.format("WIFI_NAME=%s\r\n"
                        +"WIFI_MODE=1\r\n"
                        +"AP_SSID=%s\r\n"
                        +"AP_CHN="+chn+"\r\n"
                        +"AP_PASS=%s\r\n"
                        +"AP_AUTH=%s\r\n",
                Const.AP_WIFI_NAME,result.get("AP_SSID"), result.get("AP_PASS"),result.get("AP_AUTH"));
        Log.i("TAG","set chn:"+chn);
        String content = String.format("%s HDMI/1.0\r\n"
                +"CONTENT-LENGTH:%d\r\n\r\n",
                "SET_WIFI_MODE",strBody.getBytes().length)+strBody;
        byte[] response = sendTcpRequest(content.getBytes(), Const.Direct_IP);
        if(null == response){
            return 1;
        }
        String strResponse = new String(response);
        String[] params = strResponse.split("\r\n");
        return params[0].contains("200 OK")?0:1;
    }

    /**
     * Sends SYSTEM_RESET with an empty body; whether the device answered is not passed back.
     */
    public static void reset(String ip){
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "SYSTEM_RESET",0);
        byte[] response = sendTcpRequest(content.getBytes(), ip);
        if(null == response){
            return;
        }
    }

    public static void reboot(String ip){
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "SYSTEM_REBOOT",0);
        byte[] response = sendTcpRequest(content.getBytes(), ip);
        if(null == response){
            return;
        }
    }

    /**
     * Reads GET_VIDEOENC for channel 0, stream 0 and stores codec, width, height and frame rate on
     * device, on the caller's thread. No reply leaves device unchanged. A non-numeric value for
     * one of those four keys throws NumberFormatException out of this method.
     */
    public static void getVideoParam(Device device){
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CHN:%d\r\n"
                        + "STREAM:%d\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "GET_VIDEOENC",0,0,0);
        byte[] response = sendTcpRequest(content.getBytes(), device.getIp());
        if(null == response){
            return;
        }
        String strBody = "";
        String strResponse = new String(response);
        String[] params = strResponse.split("\r\n");
        for(int i=0;i<params.length;i++){
            String[] item = params[i].split("=");
            if(item.length==2){
                Log.i("TAG","key="+item[0]+" value="+item[1]);
                if(item[0].equals("CODEC")){
                    device.setVideoCodec(Integer.parseInt(item[1]));
                    strBody += "CODEC=1\r\n";
                }else if(item[0].equals("WIDTH")){
                    device.setWidth(Integer.parseInt(item[1]));
                    strBody += "WIDTH="+item[1]+"\r\n";
                }else if(item[0].equals("HEIGHT")){
                    device.setHeight(Integer.parseInt(item[1]));
                    strBody += "HEIGHT="+item[1]+"\r\n";
                }else if(item[0].equals("FRAMERATE")){
                    device.setFrameRate(Integer.parseInt(item[1]));
                    strBody += "FRAMERATE=60\r\n";
                }else if(item[0].equals("KEYGOP")){
                    strBody += "KEYGOP="+item[1]+"\r\n";
                }else if(item[0].equals("RC")){
                    strBody += "RC="+item[1]+"\r\n";
                }else if(item[0].equals("BITRATE")){
                    strBody += "BITRATE="+item[1]+"\r\n";
                }else if(item[0].equals("QUALITY")){
                    strBody += "QUALITY="+item[1]+"\r\n";
                }
            }
        }
    }

    /**
     * Same shape as getVideoParam, for GET_AUDIOENC on channel 0; numeric fields go through
     * Integer.parseInt and can throw on bad values.
     */
    public static void getAudioParam(Device device){
        String content = String.format("%s HDMI/1.0\r\n"
                        + "CHN:%d\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",
                "GET_AUDIOENC",0,0);
        byte[] response = sendTcpRequest(content.getBytes(), device.getIp());
        if(null == response){
            return;
        }
        String strResponse = new String(response);
        String[] params = strResponse.split("\r\n");
        for(int i=0;i<params.length;i++){
            String[] item = params[i].split("=");
            if(item.length==2){
                Log.i("TAG","key="+item[0]+" value="+item[1]);
                if(item[0].equals("CODEC")){
                    device.setAudioCodec(Integer.parseInt(item[1]));
                }else if(item[0].equals("ENABLE")){
                    // Only "1" changes the flag; "0" or any other value leaves the device's
                    // current audio setting as it was.
                    if(item[1].equals("1")) {
                        device.setAudioEnable(true);
                    }
                }else if(item[0].equals("SAMPLES")){
                    device.setSample(Integer.parseInt(item[1]));
                }else if(item[0].equals("BITRATE")){
                    device.setBitRate(Integer.parseInt(item[1]));
                }else if(item[0].equals("BITWIDTH")){
                    device.setBitWidth(Integer.parseInt(item[1]));
                }else if(item[0].equals("CHANNEL")){
                    device.setChannel(Integer.parseInt(item[1]));
                }
            }
        }
    }

    /**
     * Opens a new connection per call with a 2 s connect timeout, writes the request and makes one
     * read of at most 2048 bytes. No read timeout is set, so it waits for data or for the peer to
     * close. Returns the bytes read, or null on an exception, end of stream or zero bytes.
     */
    private static byte[] sendTcpRequest(byte[] request,String ip){
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress( ip, 15380),2000);
            sock.getOutputStream().write(request);
            byte[] buffer = new byte[2048];
            int rc = sock.getInputStream().read(buffer);
            sock.close();
            if(rc>2048||rc<=0){
                return null;
            }
            Log.i("TAG","response="+ip+new String(buffer,0,rc));
            return Arrays.copyOf(buffer, rc);
        }catch (Exception e){
            e.printStackTrace();
            Log.i("TAG","response="+e.toString());
        }
        return null;
    }

    /**
     * Runs once on the Timer thread; cancelling the timer afterwards lets that thread end.
     */
    static class StopSearchTask extends TimerTask {
        public void run() {
            DeviceInterface.stopSearch();
            timer.cancel();
        }
    }

    /**
     * Asks for scan results on the ATP interface over a TcpInterface handle for about six seconds.
     * Each pass reads for up to one second, logs any data and sends the request again. Results are
     * only logged; the method returns nothing and blocks its caller the whole time.
     */
    public static void scanWifi(String ip){
        String strBody = "";
        strBody += "WIFI_NAME="+Const.ATP_WIFI_NAME+"\r\n";
        String request = String.format(Locale.getDefault(),
                "GET_WIFI_SCAN_RESULTS HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n" +
                        "%s",strBody.length(), strBody);
        int fd = TcpInterface.TcpConnect(ip,15380);
        if (fd < 0) {
            return;
        }

        TcpInterface.TCPWrite(fd,request.getBytes(), request.getBytes().length,3000);
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[2048];
        while(start+6000>System.currentTimeMillis()){
            int rc = TcpInterface.TCPRead(fd,buffer, buffer.length,1000);
            if (rc>0) {
                Log.i("TAG", "scanWifi="+ip + new String(buffer,0, rc));
            }
            // Resending on every pass means up to about six requests on the one connection.
            TcpInterface.TCPWrite(fd, request.getBytes(), request.getBytes().length,3000);
        }
        TcpInterface.TcpClose(fd);
    }

    public static void getWifi(){

    }

    /**
     * Sends GET_IFI_INFO and reads replies for up to six seconds, stopping early once an AP
     * interface name is stored. A record with IFI_TYPE 1 and WIFI_MODE_CAP 1 sets
     * Const.AP_WIFI_NAME and Const.CHN_LIST. A record with WIFI_MODE_CAP 2 sets
     * Const.ATP_WIFI_NAME, and other records are ignored.
     */
    public static void getIFIInfo(String ip){
        String request = String.format(Locale.getDefault(),
                "GET_IFI_INFO HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n",0);
        int fd = TcpInterface.TcpConnect(ip,15380);
        if (fd < 0) {
            return;
        }
        TcpInterface.TCPWrite(fd, request.getBytes(), request.getBytes().length,3000);
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[2048];
        // The loop runs only while Const.AP_WIFI_NAME is empty; if a name is already stored when
        // this is called, the request is sent but no reply is read.
        while(start+6000>System.currentTimeMillis() && Const.AP_WIFI_NAME.equals("")){
            int rc = TcpInterface.TCPRead(fd,buffer, buffer.length,1000);
            if (rc>0) {
                Log.i("TAG", "getIFIInfo="+ip + new String(buffer,0, rc));
                List<HashMap<String,String>> result = parseResponse(new String(buffer,0, rc));
                for(int i = 0; i<result.size();i++){
                    String ifiName = result.get(i).get("NAME");
                    String ifiType = result.get(i).get("IFI_TYPE");
                    String ifiMode = result.get(i).get("WIFI_MODE_CAP");
                    if(ifiType!=null&&ifiType.equals("1")&&ifiMode!=null&&ifiName!=null){
                        if(ifiMode.equals("1")){
                            Const.AP_WIFI_NAME = ifiName;
                            String chnList = result.get(i).get("WIFI_AP_CHN_LIST");
                            if(chnList!=null){
                                // Brackets are stripped before splitting: "[1,6,11]" becomes
                                // "1,6,11" and then {"1","6","11"}. Any spaces after commas stay
                                // in the parts.
                                chnList = chnList.replace("[","").replace("]","");
                                String[] chn_list = chnList.split(",");
                                Const.CHN_LIST = chn_list;
                            }
                            Log.i("TAG","chn list "+chnList);
                        }else if(ifiMode.equals("2")){
                            Const.ATP_WIFI_NAME = ifiName;
                        }
                    }
                }

                Log.i("TAG","ap name:"+Const.AP_WIFI_NAME+" atp name:"+Const.ATP_WIFI_NAME);
            }
        }
        TcpInterface.TcpClose(fd);
    }

    /**
     * Groups reply lines into records: each line containing "INDEX=" starts a new map, which takes
     * that line and the ones after it up to the next such line. Lines before the first INDEX line
     * are dropped. For "INDEX=0\r\nNAME=a\r\nINDEX=1\r\nNAME=b" the result is [{INDEX=0, NAME=a},
     * {INDEX=1, NAME=b}].
     */
    public static List<HashMap<String,String>> parseResponse(String response){
        int index = -1;
        List<HashMap<String,String>> result = new ArrayList<>();
        String[] params = response.split("\r\n");
        for(int i=0;i<params.length;i++){
            if(params[i].contains("INDEX=")){
                HashMap<String,String> signal = new HashMap<>();
                result.add(++index,signal);
            }
            if(index!=-1&&params[i].contains("=")){
                String[] item = params[i].split("=");
                if(item.length==2){
                    result.get(index).put(item[0],item[1]);
                }
            }
        }

        return result;
    }

    /**
     * Builds one flat map from every line with an '='. The limit of 2 keeps any later '=' in the
     * value, so "AP_PASS=ab==" maps AP_PASS to "ab==". A repeated key keeps its last value, and an
     * empty string gives an empty map.
     */
    public static HashMap<String,String> parseItemResponse(String response){
        String[] params = response.split("\r\n");
        HashMap<String,String> result = new HashMap<>();
        for(int i=0;i<params.length;i++){
            if(params[i].contains("=")){
                String[] item = params[i].split("=",2);
                if(item.length==2){
                    result.put(item[0],item[1]);
                }
            }
        }

        return result;
    }

    /**
     * Makes one read of at most 2048 bytes, waiting up to one second, and returns the raw reply,
     * or "" when connecting fails or nothing is read. It stores AP_CHN in Const.CURRENT_AP_CHN
     * when WIFI_MODE is 1. It stores the SSID in Const.Current_SSID when wifi_name is the AP
     * interface.
     */
    public static String getWifiMode(String ip,String wifi_name){
        String strBody = "";
        strBody += "WIFI_NAME="+wifi_name+"\r\n";
        String request = String.format(Locale.getDefault(),
                "GET_WIFI_MODE HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n" +
                        "%s",strBody.length(), strBody);
        int fd = TcpInterface.TcpConnect(ip,15380);
        if (fd < 0) {
            return "";
        }

        TcpInterface.TCPWrite(fd, request.getBytes(), request.getBytes().length, 3000);

        byte[] buffer = new byte[2048];
        String wifiInfo;
        int rc = TcpInterface.TCPRead(fd, buffer, buffer.length,1000);
        TcpInterface.TcpClose(fd);
        if(rc>0){
            wifiInfo = new String(buffer,0,rc);
            Log.i("TAG","getWifiMode="+ip);
            HashMap<String,String> result = parseItemResponse(wifiInfo);
            if("1".equals(result.get("WIFI_MODE"))){
                Const.CURRENT_AP_CHN = result.get("AP_CHN");
                Log.i("TAG","ap ssid and chn:"+result.get("AP_SSID")+" "+ Const.CURRENT_AP_CHN);
            }

            int start = wifiInfo.indexOf("AP_SSID=");
            if(start>0){
                int end = wifiInfo.indexOf("\r\n",start);
                if(end<0) end = wifiInfo.length();// the last line may end without a line break
                String current_name = wifiInfo.substring(start,end);
                // For example, "AP_SSID=Cam1" stores "Cam1", and "AP_SSID=Cam=1" stores "Cam=1".
                if(wifi_name.equals(Const.AP_WIFI_NAME)) Const.Current_SSID = current_name.split("=",2)[1];
            }
            return wifiInfo;
        }
        else {
            return "";
        }

    }

    /**
     * Sends WIFI_MODE=0 for Const.AP_WIFI_NAME. Returns false only when the connection cannot be
     * opened; the reply is logged but not checked, so every outcome after connecting returns true.
     */
    public static boolean closeAPWifi(String ip){
        String strBody = "";
        strBody += "WIFI_NAME="+Const.AP_WIFI_NAME+"\r\n";
        strBody += "WIFI_MODE=0"+"\r\n";
        String request = String.format(Locale.getDefault(),
                "SET_WIFI_MODE HDMI/1.0\r\n"
                        + "CONTENT-LENGTH:%d\r\n\r\n" +
                        "%s",strBody.length(), strBody);
        int fd = TcpInterface.TcpConnect(ip,15380);
        if (fd < 0) {
            return false;
        }

        TcpInterface.TCPWrite(fd, request.getBytes(), request.getBytes().length,3000);

        byte[] buffer = new byte[2048];
        int rc = TcpInterface.TCPRead(fd, buffer, buffer.length,1000);
        if(rc>0){
            Log.i("TAG","setWifiMode="+new String(buffer,0,rc));
        }
        TcpInterface.TcpClose(fd);
        return true;
    }
}
