/*
 * Wraps one EventDao row and names the event types as string constants: beacon and geofence entry
 * and exit, link clicks and shares, video plays, app downloads and trades.
 */
package com.dalrirel.uapp_contexhub_lib;

public class Event {

    public final static String BEACON_IN = "beacon_in";//碰到 beacon
    public final static String BEACON_OUT = "beacon_out";//离开 beacon
    public final static String LINK_CLICK = "link_click";// 跳转广告
    public final static String LINK_SHARE = "link_share";// 分享广告
    public final static String VIDEO_PLAY = "video_play";
    public final static String APP_DOWNLOAD = "app_download";
    public final static String TRADE = "trade";
    public final static String GEOFENCE_IN = "geofence_in";//进入地理围栏
    public final static String GEOFENCE_OUT = "geofence_out";//离开地理围栏

    private EventDao data;

    public Event(EventDao data) {
        setData(data);
    }

    /**
     * The row is kept by reference, and setData replaces it without copying.
     */
    public void setData(EventDao data) {
        this.data = data;
    }

    public EventDao getData() {
        return this.data;
    }


}
