package com.dalrirel.uapp_contexhub_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.dalrirel.location.Sensors;
import com.dalrirel.model.ContextHubModel;
import com.dalrirel.stubserver.Accounts;
import com.dalrirel.stubserver.StubServer;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.Drive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Events signed with the app's key: the home's login event taken, a bad signature refused. */
public class SensorPiplineTest extends AppTest {

    @Before
    public void phone() throws Exception {
    }

    /** The server took an event of this name from the account. */
    private static Drive.Condition took(final Accounts.Account a, final String name) {
        return new Drive.Condition() {
            @Override
            public boolean holds() throws Exception {
                for (String q : StubServer.get().events.events(a.id)) {
                    if (new JSONObject(q).getJSONObject("event").getString("name").equals(name)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void theHomePostsTheDailyLoginEventSigned() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000810", "abc123", "登录事件");
        Drive.signedIn(a.phone);
        Drive.locate(26.0823, 119.2965, Sensors.CITY);
        Drive.start(Drive.launcher());
        Drive.start(Drive.nextActivity(20000));
        Drive.until(took(a, "login"));
    }

    @Test
    public void aBadSignatureIsRefused() throws Exception {
        Accounts.Account a = StubServer.get().accounts.add("13900000811", "abc123", "假签名");
        ContextHubModel.init(RuntimeEnvironment.getApplication());
        String event = EventDao.createLoginEvent(a.id).toJson().toString();
        byte[] key = RSAHelper.getPrivateKeyFromFileDer(AppConfig.getPrivateKey(), RuntimeEnvironment.getApplication()).getEncoded();
        Map<String, String> form = new HashMap<String, String>();
        form.put(ContextHubModel.QUERY_STRING, event);
        form.put("sign", Base64.encodeToString(RSAHelper.sign((event + " ").getBytes(), key)));
        form.put("app", "uapp");
        final JSONObject[] answer = new JSONObject[1];
        ContextHubModel.post(AppConfig.getULifeHost() + "/events.json", form, new ContextHubModel.JsonResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject, JSONArray jsonArray) {
                answer[0] = jsonObject;
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });
        Drive.until(new Drive.Condition() {
            @Override
            public boolean holds() {
                return answer[0] != null;
            }
        });
        assertEquals("签名错误", answer[0].getString("error"));
        assertTrue(StubServer.get().events.events(a.id).isEmpty());
    }
}
