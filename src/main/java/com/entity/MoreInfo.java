/*
 * Mutable holder for one row of the more-info list: a position number, an image resource id and a
 * main and secondary line of text, each with a getter and setter.
 */
package com.entity;

public class MoreInfo {
    private int index;
    private int resImageView;
    private String mainText;
    private String subText;

    /**
     * Leaves both ints at 0 and both strings null until the setters run.
     */
    public MoreInfo(){}
    public MoreInfo(int index,int resImageView, String mainText, String subText){
        this.index = index;
        this.resImageView = resImageView;
        this.mainText = mainText;
        this.subText = subText;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public int getResImageView() {
        return resImageView;
    }
    public void setResImageView(int resImageView) {
        this.resImageView = resImageView;
    }
    public String getMainText() {
        return mainText;
    }
    public void setMainText(String mainText) {
        this.mainText = mainText;
    }
    public String getSubText() {
        return subText;
    }
    public void setSubText(String subText) {
        this.subText = subText;
    }

}
