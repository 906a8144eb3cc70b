/*
 * Holds one offline event, mapped to a table by ORMLite. Each event is a name plus three JSON
 * parts (data, context and payload), stored as strings and parsed again on each getter call.
 * Static factories build beacon, link, geofence, login and trade events, and toJson wraps an event
 * in the upload envelope with timestamp, app agent, version, user id and device id. The device id
 * is one static value shared by every instance: Dalrirel.init sets it, and the beacon and geofence
 * factories overwrite it, so the last writer decides what every later toJson sends.
 */
package com.dalrirel.uapp_contexhub_lib;

import com.dalrirel.utils.AppInfo;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线下场景的事件
 */

public class EventDao {
    /**
     * Not a column. It is static and starts as "", so events serialised before any setter call
     * send an empty device_id.
     */
    private static String deviceId = "";
    /**
     * generatedId lets the database assign the id on insert.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(defaultValue = "")
    private String createAt;
    @DatabaseField(defaultValue = "")
    private String udpateAt;
    @DatabaseField(defaultValue = "")
    private String name;
    /**
     * Each of the three parts holds JSON text; the "" initialiser matches the column default.
     */
    @DatabaseField(defaultValue = "")
    private String data = "";
    @DatabaseField(defaultValue = "")
    private String context = "";
    @DatabaseField(defaultValue = "")
    private String payload = "";
    private String timestamp;

    /**
     * Starts at 0; only the getter and setter touch it here.
     */
    @DatabaseField
    private int retryTime = 0;



    /**
     * Key names shared by every JSON object built in this class.
     */
    public static final String ID = "id";
    public static final String STORE_ID = "store_id";
    public static final String USER_ID = "user_id";
    public static final String TASK_ID = "task_id";
    public static final String ALTITUDE = "altitude";
    public static final String COURSE = "course";
    public static final String SPEED = "speed";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String DATA = "data";
    public static final String LOCATED_AT = "located_at";
    public static final String UUID = "uuid";
    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    public static final String DEVICE_ID = "device_id";
    public static final String TRIGGERED_AT = "triggered_at";
    public static final String BEACON = "beacon";
    public static final String GEO_CONTEXT = "geo_context";
    public static final String CONTEXT = "context";
    public static final String APP_VERSION = "app_version";
    public static final String EVENT = "event";
    public static final String PAYLOAD = "payload";
    public static final String TIMESTAMP = "timestamp";
    public static final String APP_AGENT = "app_agent";
    public static final String ANDROID = "android";
    public static final String OS = "os";
    public static final String TYPE = "type";
    public static final String URL = "url";
    public static final String LINK = "link";
    public static final String FENCE = "fence";
    public static final String NAME = "name";
    public static final String RADIUS = "radius";
    public static final String LINK_CONTEXT = "link_context";



    public static void setDeviceId(String dId) {
        deviceId = dId;
    }

    public EventDao() {

    }

    /**
     * The data string is kept as given, without checks; text that is not JSON later makes getData
     * return null.
     */
    public EventDao(String name, String data) {
        setName(name);
        this.data = data;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCreateAt() {
        return this.createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getUdpateAt() {
        return this.udpateAt;
    }

    public void setUdpateAt(String udpateAt) {
        this.udpateAt = udpateAt;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parses the stored string on every call. A value that is not valid JSON, such as the ""
     * column default of a part never set, is logged and gives null rather than an exception.
     */
    public JSONObject getData() {
        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(this.data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataJson;
    }

    /**
     * The object is turned to text at once, so later edits to the passed JSONObject do not reach
     * this event; a null argument throws NullPointerException.
     */
    public void setData(JSONObject data) {
        this.data = data.toString();
    }

    public JSONObject getContext() {
        JSONObject contextJson = null;
        try {
            contextJson = new JSONObject(this.context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contextJson;
    }

    public void setContext(JSONObject context) {
        this.context = context.toString();
    }

    public JSONObject getPayload() {
        JSONObject payloadJson = null;
        try {
            payloadJson = new JSONObject(this.payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payloadJson;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload.toString();
    }

    /**
     * Resulting shape: {timestamp, event:{name, data, context, payload}, app_agent:"android",
     * app_version, user_id, device_id}.
     */
    public JSONObject toJson() {
        JSONObject resultJson = new JSONObject();
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put(NAME, getName());
            // A part that fails to parse comes back null, and put with null drops that key from
            // the event object.
            eventJson.put(DATA, getData());
            eventJson.put(CONTEXT, getContext());
            eventJson.put(PAYLOAD, getPayload());

            resultJson.put(TIMESTAMP, getTimestamp());
            resultJson.put(EVENT, eventJson);
            resultJson.put(APP_AGENT, ANDROID);
            resultJson.put(APP_VERSION, AppInfo.getVersionName());
            // Throws, and so nulls the result, when the payload is missing or has no user_id.
            // Android's getString turns a numeric value into text, so user_id 42 becomes "42" here
            // but stays the number 42 inside the nested payload.
            resultJson.put(USER_ID, eventJson.getJSONObject(PAYLOAD).getString(USER_ID));
            resultJson.put(DEVICE_ID, deviceId);


        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;
    }

    /**
     * Besides building the event, this sets the static device id used by every later toJson call.
     * course and speed are floats, which widen to put(String, double); that put throws for NaN or
     * infinity, as it does for latitude and longitude, so for example a NaN speed makes the method
     * return null.
     */
    public static EventDao createBeaconEvent(String name,
                                             String altitude,
                                             float course,
                                             float speed,
                                             String deviceId,
                                             int beaconId,
                                             String uuid,
                                             int major,
                                             int minor,
                                             double latitude,
                                             double longitude,
                                             String locatedAt,
                                             int userId) {

        EventDao dao = new EventDao();
        dao.setName(name);
        JSONObject dataJson = new JSONObject();
        JSONObject beaconJson = new JSONObject();
        JSONObject contextJson = new JSONObject();
        JSONObject geoContextJson = new JSONObject();
        JSONObject payloadJson = new JSONObject();
        try {
            setDeviceId(deviceId);
            dataJson.put(ALTITUDE, altitude);
            dataJson.put(COURSE, course);
            dataJson.put(SPEED, speed);
            dataJson.put(TRIGGERED_AT, UtilHelper.getNow());
            dataJson.put(DEVICE_ID, deviceId);
            dataJson.put(OS, ANDROID);

            beaconJson.put(ID, beaconId);
            beaconJson.put(UUID, uuid);
            beaconJson.put(MAJOR, major);
            beaconJson.put(MINOR, minor);

            dataJson.put(BEACON, beaconJson);

            geoContextJson.put(COURSE, course);
            geoContextJson.put(SPEED, speed);
            geoContextJson.put(LONGITUDE, longitude);
            geoContextJson.put(LATITUDE, latitude);
            geoContextJson.put(ALTITUDE, altitude);
            geoContextJson.put(LOCATED_AT, locatedAt);

            contextJson.put(GEO_CONTEXT, geoContextJson);

            payloadJson.put(USER_ID, userId);
            // store_id is fixed at the number 1 here and in createGeofenceEvent, while
            // createLinkEvent takes it from the caller as a string.
            payloadJson.put(STORE_ID, 1);

            dao.setData(dataJson);
            dao.setContext(contextJson);
            dao.setPayload(payloadJson);
        } catch (JSONException e) {
            e.printStackTrace();
            dao = null;
        }
        return dao;
    }

    /**
     * The setters run after the try, so a JSON failure still gives an event with whatever keys
     * were added before it; this factory never returns null.
     */
    public static EventDao createLinkEvent(String name,
                                           String linkUrl,
                                           String type,
                                           String taskId,
                                           String storeId,
                                           int userId) {

        EventDao dao = new EventDao();
        dao.setName(name);
        JSONObject dataJson = new JSONObject();
        JSONObject linkJson = new JSONObject();
        JSONObject contextJson = new JSONObject();
        JSONObject linkContextJson = new JSONObject();
        JSONObject payloadJson = new JSONObject();
        try {
            setDeviceId(deviceId);
            dataJson.put(TRIGGERED_AT, UtilHelper.getNow());
            // The static id set earlier, for example by Dalrirel.init, goes into data because this
            // factory takes no device id.
            dataJson.put(DEVICE_ID, deviceId);
            linkJson.put(URL, linkUrl);
            dataJson.put(LINK, linkJson);
            linkContextJson.put(TYPE, type);
            contextJson.put(LINK_CONTEXT, linkContextJson);
            payloadJson.put(USER_ID, userId);
            payloadJson.put(TASK_ID, taskId);
            payloadJson.put(STORE_ID, storeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dao.setData(dataJson);
        dao.setContext(contextJson);
        dao.setPayload(payloadJson);

            return dao;
        }

        /**
         * Returns null, as createBeaconEvent does, on any exception, including a missing fence id
         * or a null fenceJsonComplete.
         */
        public static EventDao createGeofenceEvent(String name,
                                               float course,
                                               float speed,
                                               String deviceId,
                                               JSONObject fenceJsonComplete,
                                               double latitude,
                                               double longitude,
                                               String altitude,
                                               int userId) {
        EventDao dao = new EventDao();
        dao.setName(name);
        JSONObject dataJson = new JSONObject();
        JSONObject fenceJson = new JSONObject();
        JSONObject contextJson = new JSONObject();
        JSONObject geoContextJson = new JSONObject();
        JSONObject payloadJson = new JSONObject();
        try {
            setDeviceId(deviceId);
            dataJson.put(ALTITUDE, altitude);
            dataJson.put(COURSE, course);
            dataJson.put(SPEED, speed);
            dataJson.put(TRIGGERED_AT, UtilHelper.getNow());
            dataJson.put(DEVICE_ID, deviceId);
            dataJson.put(OS, ANDROID);

            // fenceJson is attached before it is filled. This works because put keeps the
            // reference, so the id, latitude, longitude and radius added next show up inside data.
            dataJson.put(FENCE, fenceJson);
            // id must be readable as an int. getString turns a numeric latitude, longitude or
            // radius into text, so a radius of 150 is stored as "150", and a missing key throws.
            fenceJson.put(ID, fenceJsonComplete.getInt(ID));
            fenceJson.put(LATITUDE, fenceJsonComplete.getString(LATITUDE));
            fenceJson.put(LONGITUDE, fenceJsonComplete.getString(LONGITUDE));
            fenceJson.put(RADIUS, fenceJsonComplete.getString(RADIUS));



            //geo context
            geoContextJson.put(COURSE, course);
            geoContextJson.put(SPEED, speed);
            // Coordinates are stored as text, for example 121.5 becomes "121.5", unlike the
            // numbers in beacon events; as strings, NaN passes without throwing.
            geoContextJson.put(LONGITUDE, longitude + "");
            geoContextJson.put(LATITUDE, latitude + "");
            geoContextJson.put(ALTITUDE, altitude);

            contextJson.put(GEO_CONTEXT, geoContextJson);

            // payload
            payloadJson.put(USER_ID, userId);
            payloadJson.put(STORE_ID, 1);

            dao.setData(dataJson);
            dao.setContext(contextJson);
            dao.setPayload(payloadJson);
        } catch (JSONException e) {
            e.printStackTrace();
            dao = null;
        }catch (Exception e1) {
            e1.printStackTrace();
            dao = null;
        }
        return dao;
    }

    /**
     * Gives a "login" event with an empty login_context object and a payload holding only user_id.
     * The setters sit inside the try, so a failure leaves parts unset, but the event itself is
     * always returned.
     */
    public static EventDao createLoginEvent(int userId) {
        EventDao dao = new EventDao();
        JSONObject dataJson = new JSONObject();
        JSONObject contextJson = new JSONObject();
        JSONObject loginContextJson = new JSONObject();
        JSONObject payloadJson = new JSONObject();
        dao.setName("login");
        try {
            setDeviceId(deviceId);
            dataJson.put(TRIGGERED_AT, UtilHelper.getNow());
            dataJson.put(DEVICE_ID, deviceId);

            contextJson.put("login_context", loginContextJson);

            payloadJson.put("user_id", userId);

            dao.setData(dataJson);
            dao.setContext(contextJson);
            dao.setPayload(payloadJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * The name "trade" is set inside the try, so a JSON failure before it leaves the name unset.
     * Nothing touches device_id, so data has no device_id key, and toJson still adds the static id
     * to the envelope.
     */
    public static EventDao createConsumeEvent(int amount, int merchantId, int userId) {

        EventDao dao = new EventDao();
        JSONObject dataJson = new JSONObject();
        JSONObject contextJson = new JSONObject();
        JSONObject subContextJson = new JSONObject();
        JSONObject tradeJson = new JSONObject();
        JSONObject payloadJson = new JSONObject();
        try {
            dataJson.put(TRIGGERED_AT, UtilHelper.getNow());
            tradeJson.put("amount", amount);
            dataJson.put("trade", tradeJson);

            contextJson.put("trade_context", subContextJson);

            payloadJson.put("user_id", userId);
            payloadJson.put("merchant_id", merchantId);

            dao.setName("trade");
            dao.setData(dataJson);
            dao.setContext(contextJson);
            dao.setPayload(payloadJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dao;
    }

    /**
     * Each part is parsed again here, so unset parts are logged and printed as null.
     */
    @Override
    public String toString() {
        return " id:" + getId() + " name:" + getName() + " data:" + getData() + " context" + getContext() + " payload" + getPayload();
    }
}
