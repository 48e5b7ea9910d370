/*
 * Checks DeviceInterface's parsing of the box's text replies and the values its requests leave in
 * Const, mostly against TestHost.box, prepared at BOX_IP before each test. NO_BOX_IP is the
 * address these tests use for a request that gets no answer, and one test serves a raw reply
 * through DeviceBizReassemblyTest.box. Const fields are static, so each test sets the interface
 * names it relies on itself.
 */
package com.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratetra.TestHost;
import com.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import box.HdmiBox;

@RunWith(RobolectricTestRunner.class)
public class DeviceInterfaceRulesTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
    }

    @Test
    public void parseResponseOpensARecordAtEachIndex() {
        // The line before the first INDEX is dropped, each INDEX line opens a new record and is
        // kept in it, and a line with a second '=' (PASS=x=y) is left out.
        List<HashMap<String, String>> records = DeviceInterface.parseResponse(
                "HDMI/1.0 200 OK\r\nNAME=before\r\nINDEX=0\r\nNAME=a\r\nPASS=x=y\r\nINDEX=1\r\nNAME=b\r\n");
        assertEquals(2, records.size());
        assertEquals("a", records.get(0).get("NAME"));
        assertFalse(records.get(0).containsKey("PASS"));
        assertEquals("1", records.get(1).get("INDEX"));
        assertEquals("b", records.get(1).get("NAME"));
    }

    @Test
    public void parseItemResponseKeepsBase64Padding() {
        // Unlike the record parser, a trailing '=' in a value is kept here, and the status line
        // adds no entry, so exactly two entries remain.
        HashMap<String, String> item = DeviceInterface.parseItemResponse("HDMI/1.0 200 OK\r\nAP_PASS=YWI=\r\nAP_CHN=6\r\n");
        assertEquals("YWI=", item.get("AP_PASS"));
        assertEquals("6", item.get("AP_CHN"));
        assertEquals(2, item.size());
    }

    @Test
    public void ifiInfoTakesTheWifiInterfacesByCapability() {
        // Reads the box's interfaces and fills the two interface names and the channel list in
        // Const.
        DeviceInterface.getIFIInfo(TestHost.BOX_IP);
        assertEquals(HdmiBox.AP_NAME, Const.AP_WIFI_NAME);
        assertEquals(HdmiBox.STATION_NAME, Const.ATP_WIFI_NAME);
        assertArrayEquals(new String[]{"0", "1", "6", "11"}, Const.CHN_LIST);
    }

    @Test
    public void wifiModeUpdatesChannelAndSsidOnlyForTheHotspot() {
        Const.AP_WIFI_NAME = HdmiBox.AP_NAME;
        TestHost.box.stationSsid = "HomeWiFi";
        // Asking about the station interface returns the raw reply but must not touch the hotspot
        // SSID or channel.
        String station = DeviceInterface.getWifiMode(TestHost.BOX_IP, HdmiBox.STATION_NAME);
        assertTrue(station.contains("CONN_AP_SSID=HomeWiFi"));
        assertEquals("", Const.Current_SSID);
        assertEquals("", Const.CURRENT_AP_CHN);

        TestHost.box.apChn = "11";
        DeviceInterface.getWifiMode(TestHost.BOX_IP, HdmiBox.AP_NAME);
        assertEquals("HDMI_BOX_AP", Const.Current_SSID);
        assertEquals("11", Const.CURRENT_AP_CHN);

        // SSIDs with non-ASCII text or an '=' are stored whole.
        TestHost.box.apSsid = "书房投屏AP";
        DeviceInterface.getWifiMode(TestHost.BOX_IP, HdmiBox.AP_NAME);
        assertEquals("书房投屏AP", Const.Current_SSID);
        TestHost.box.apSsid = "Cam=1";
        DeviceInterface.getWifiMode(TestHost.BOX_IP, HdmiBox.AP_NAME);
        assertEquals("Cam=1", Const.Current_SSID);

        // With the hotspot off the channel is not updated and keeps 11; a request that gets no
        // answer returns "".
        TestHost.box.apOn = false;
        TestHost.box.apChn = "1";
        DeviceInterface.getWifiMode(TestHost.BOX_IP, HdmiBox.AP_NAME);
        assertEquals("11", Const.CURRENT_AP_CHN);
        assertEquals("", DeviceInterface.getWifiMode(TestHost.NO_BOX_IP, HdmiBox.AP_NAME));
    }

    @Test
    public void hotspotNameOnTheLastLineNeedsNoLineBreak() throws Exception {
        Const.AP_WIFI_NAME = HdmiBox.AP_NAME;
        // The body's last line ends without CRLF and must still be parsed.
        byte[] reply = "HDMI/1.0 200 OK\r\nCONTENT-LENGTH:24\r\n\r\nWIFI_MODE=1\r\nAP_SSID=Cam1".getBytes();
        try (ServerSocket server = DeviceBizReassemblyTest.box(reply, new int[]{reply.length}, 0)) {
            DeviceInterface.getWifiMode("127.0.0.4", HdmiBox.AP_NAME);
        }
        assertEquals("Cam1", Const.Current_SSID);
    }

    @Test
    public void requestsReportRefusalAndSilenceAsTheirCallersExpect() {
        assertFalse(DeviceInterface.setDeviceModel(TestHost.NO_BOX_IP, "x"));
        // With an interface name the box does not know, setATPWifi gets false, while a request
        // that gets no answer returns true.
        Const.ATP_WIFI_NAME = "unknown0";
        assertFalse(DeviceInterface.setATPWifi("HomeWiFi", "12345678", TestHost.BOX_IP));
        assertTrue(DeviceInterface.setATPWifi("HomeWiFi", "12345678", TestHost.NO_BOX_IP));
        Const.AP_WIFI_NAME = "unknown0";
        // setAPWifi reports an int: 1 from the answering box with the unknown name, 0 when nothing
        // answers.
        assertEquals(1, DeviceInterface.setAPWifi("Any", "12345678", TestHost.BOX_IP));
        assertEquals(0, DeviceInterface.setAPWifi("Any", "12345678", TestHost.NO_BOX_IP));
        assertFalse(DeviceInterface.closeAPWifi(TestHost.NO_BOX_IP));
    }
}
