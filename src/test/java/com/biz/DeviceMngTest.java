/*
 * Checks that the DeviceMng singleton keeps one entry per IP and deletes by IP. A second add with
 * the same IP replaces the first entry. Deleting an unknown IP changes nothing, and the untouched
 * entry stays reachable through getDevices.
 */
package com.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.entity.Device;

import org.junit.Test;

public class DeviceMngTest {

    /**
     * Builds a Device with only the IP and the model set, which is all these checks read.
     */
    private static Device device(String ip, String model) {
        Device device = new Device();
        device.setIp(ip);
        device.setModel(model);
        return device;
    }

    @Test
    public void oneEntryPerIpAndDeleteByIp() {
        DeviceMng mng = DeviceMng.getInstance();
        // DeviceMng is a shared singleton, so entries left by other tests would throw off the size
        // checks without this clear.
        mng.clear();
        mng.addDevice(device("127.0.0.1", "old"));
        mng.addDevice(device("127.0.0.2", "other"));
        Device newer = device("127.0.0.1", "new");
        // Same IP as the first add. The count stays at 2 and getDevice returns this exact object,
        // so the later add replaces the earlier one.
        mng.addDevice(newer);
        assertEquals(2, mng.getDevices().size());
        assertSame(newer, mng.getDevice("127.0.0.1"));
        assertNull(mng.getDevice("127.0.0.9"));
        // Deleting an IP that was never added must not throw or remove anything, so the later
        // count of 1 comes only from the next call.
        mng.delDevice("127.0.0.9");
        mng.delDevice("127.0.0.1");
        assertEquals(1, mng.getDevices().size());
        assertEquals("other", mng.getDevices().get(0).getModel());
    }
}
