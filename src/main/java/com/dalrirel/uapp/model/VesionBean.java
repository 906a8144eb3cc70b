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

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * 版本号大的排在前面
     */
    @Override
    public int compareTo(VesionBean another) {
        return compareVersion(another.number, number);
    }

    /**
     * 按 "." 分段逐段比较数字，"1.10" 比 "1.9" 新；缺少的段按 0 算。
     * 各段数字都相同时（如 "1.2" 与 "1.2.0"）再按字符串比较，顺序仍是确定的。
     */
    public static int compareVersion(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long n1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long n2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (n1 != n2) {
                return n1 > n2 ? 1 : -1;
            }
        }
        return v1.compareToIgnoreCase(v2);
    }

    /**
     * 一段开头的数字，如 "3beta" 为 3，没有数字为 0
     */
    private static long leadingNumber(String part) {
        long value = 0;
        for (int i = 0; i < part.length() && i < 18; i++) {
            char c = part.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
