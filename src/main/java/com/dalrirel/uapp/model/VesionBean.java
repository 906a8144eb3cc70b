/*
 * Version entry that sorts newest first by its dotted number string.
 */
package com.dalrirel.uapp.model;

/**
 * 服务器返回的一个版本（versions.json 的一项）。
 * 排序时新版本在前，UpdateVersionHelper 取排序后的第一项。
 */
public class VesionBean implements Comparable<VesionBean> {

    /**
     * Must be non-null for sorting, since compareVersion splits it.
     */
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
     * 版本号大的排在前面，与 UpdateVersionHelper 一样按 compareVersion 比较
     */
    @Override
    public int compareTo(VesionBean another) {
        // The arguments are swapped, so an ascending sort puts the higher version first.
        return compareVersion(another.number, number);
    }

    /**
     * 按 "." 分段比较，两段都是数字时位数多的大："1.10" 比 "1.9" 新；其余按字符串比较
     */
    public static int compareVersion(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < p1.length && i < p2.length; i++) {
            // For "1.10" against "1.9", the first segments match. "10" and "9" are both digits, so
            // the length difference 2 − 1 = 1 makes "1.10" newer. Equal lengths, or a segment such
            // as "0a", fall back to a case-insensitive string compare.
            int c = p1[i].matches("\\d+") && p2[i].matches("\\d+") ? p1[i].length() - p2[i].length() : 0;
            if (c == 0) {
                c = p1[i].compareToIgnoreCase(p2[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // When all shared segments match, more segments wins, e.g. "1.2.1" is newer than "1.2".
        return p1.length - p2.length;
    }
}
