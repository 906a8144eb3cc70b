package com.dalrirel.uapp.model;

/**
 * 服务器返回的一个版本（versions.json 的一项）。
 * 排序时新版本在前，UpdateVersionHelper 取排序后的第一项。
 */
public class VesionBean implements Comparable<VesionBean> {

    private String number;
    private String desc;
    private String url;
    private String mode;

    public VesionBean() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * 版本号大的排在前面，与 UpdateVersionHelper 一样按字符串比较
     */
    @Override
    public int compareTo(VesionBean another) {
        return another.number.compareToIgnoreCase(number);
    }
}
