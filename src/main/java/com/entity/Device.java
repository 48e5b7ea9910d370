/*
 * Plain holder for one discovered box: its setters are filled from what the box reports, and only
 * ip, port and model have getters. Equality is not overridden, so DeviceMng matches entries by ip
 * rather than by object.
 */
package com.entity;

/**
 * One box: its address, its TCP port and what the box reports about itself and its streams.
 */
public class Device {
    private String ip;
    /**
     * Fixed at 15380 with no setter, so every box is reached on that TCP port; the stream tests
     * bind their local box to the same port.
     */
    private int port = 15380;
    private String model;
    private String softVer;
    private String hardVer;
    private String sn;
    /**
     * The codec, size, rate and audio fields are stored as given and have no getters in this
     * class.
     */
    private int videoCodec;
    private int width;
    private int height;
    private int frameRate;
    private int audioCodec;
    private boolean audioEnable;
    private int sample;
    private int bitRate;
    private int bitWidth;
    private int channel;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSoftVer(String softVer) {
        this.softVer = softVer;
    }

    public void setHardVer(String hardVer) {
        this.hardVer = hardVer;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.audioEnable = audioEnable;
    }

    public void setSample(int sample) {
        this.sample = sample;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setBitWidth(int bitWidth) {
        this.bitWidth = bitWidth;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
