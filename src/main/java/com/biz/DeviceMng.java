package com.biz;

import com.entity.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of the boxes found, one entry per ip. Discovery fills it on a worker thread
 * while screens read it, and getDevices hands out the list itself.
 */
public class DeviceMng {
    private static DeviceMng instance = null;
    private final List<Device> devices = new CopyOnWriteArrayList<>();

    private DeviceMng() {

    }

    public static synchronized DeviceMng getInstance() {
        if (instance == null) {
            instance = new DeviceMng();
        }
        return instance;
    }

    public void clear() {
        devices.clear();
    }

    /**
     * A box that answers again (discovery asks three times) replaces its earlier entry.
     */
    public synchronized void addDevice(Device device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIp().equals(device.getIp())) {
                devices.set(i, device);
                return;
            }
        }
        devices.add(device);
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Device getDevice(String ip) {
        for (Device device : devices) {
            if (device.getIp().equals(ip)) {
                return device;
            }
        }
        return null;
    }

    public synchronized void delDevice(String ip) {
        Device device = getDevice(ip);
        if (device != null) {
            devices.remove(device);
        }
    }
}
