package com.bratetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.media.MediaCrypto;

import org.robolectric.RuntimeEnvironment;

import com.biz.DeviceMng;
import com.util.Const;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import box.HdmiBox;

/**
 * The host side shared by the tests and the start: the box stand-in on loopback, the phone's
 * Wi-Fi, its video decoder and its storage, and waiting while the main looper runs.
 */
public final class TestHost {
    public static final String BOX_IP = "127.0.0.1";
    public static final String SECOND_BOX_IP = "127.0.0.2";
    /** A gateway where no box answers, so that search goes on to LAN discovery. */
    public static final String NO_BOX_IP = "127.0.0.3";
    public static HdmiBox box;
    public static HdmiBox secondBox;
    /** Frames the phone's decoder stand-in has put out. */
    public static volatile int decodedFrames;

    private TestHost() {
    }

    /** Starts the boxes once, points the app at loopback and resets what the app keeps. */
    public static synchronized void prepare(String gateway) throws Exception {
        if (box == null) {
            box = new HdmiBox(BOX_IP);
            box.start();
            secondBox = new HdmiBox(SECOND_BOX_IP);
            secondBox.defaultModel = "HDMI-BOX-2";
            secondBox.start();
            HdmiBox.startDiscovery(BOX_IP);
        }
        box.reset();
        secondBox.reset();
        box.commands.clear();
        secondBox.commands.clear();
        Const.DISCOVERY_ADDRESS = BOX_IP;
        Const.AP_WIFI_NAME = "";
        Const.ATP_WIFI_NAME = "";
        Const.CHN_LIST = new String[]{};
        Const.CURRENT_AP_CHN = "";
        Const.Current_IP = "";
        Const.Current_SSID = "";
        Const.Direct_IP = "";
        DeviceMng.getInstance().clear();
        wifi(gateway, true);
        phoneDecoder();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
    }

    /** The phone's Wi-Fi: connected (or not) to the box hotspot, with its DHCP gateway. */
    public static void wifi(String gateway, boolean connected) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(connected);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(info).setSSID(connected ? "HDMI_BOX_AP" : "<unknown ssid>");
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        String[] parts = gateway.split("\\.");
        for (int i = 3; i >= 0; i--) {
            dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(parts[i]);
        }
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * Stands in for the phone's H.264 decoder: each input frame gives one NV12 picture of the
     * configured size, and the output format reports its colour format as a real decoder does.
     */
    public static void phoneDecoder() {
        int width = box.width;
        int height = box.height;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                64 * 1024, width * height * 3 / 2, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        int luma = in.remaining() > 0 ? in.get(in.position()) & 0xff : 0;
                        in.position(in.limit());
                        for (int i = 0; i < width * height; i++) {
                            out.put((byte) (luma + i % width));
                        }
                        while (out.hasRemaining()) {
                            out.put((byte) 128);
                        }
                        decodedFrames++;
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    }
                }));
    }

    /** The next screen the activity opens within timeoutMs, or null. */
    public static Intent nextStarted(Activity activity, long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds; false after
     * timeoutMs.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
