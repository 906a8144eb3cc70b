/*
 * Exercises UtilVolley's JSON requests against the stub server through the app's models. Answer is
 * the callback each request gets: it keeps whichever of the object, the array or the error came
 * back and sets done. await runs the main looper until then. The tests check that object and array
 * answers land in their own slots, that the session cookie is kept after login and, when reloaded
 * from preferences, survives a cleared store, and that an unreachable host ends in onError.
 */
package com.dalrirel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.dalrirel.uapp.AppTest;
import com.dalrirel.uapp.BaseApplication;
import com.dalrirel.uapp.Drive;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.SessionsModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UtilVolleyTest extends AppTest {

    /** What one request answered. */
    static class Answer implements UtilVolley.JsonResponse {
        /**
         * Set by either callback, so await returns after success and failure alike.
         */
        boolean done;
        JSONObject object;
        JSONArray array;
        VolleyError error;

        @Override
        public void onSuccess(JSONObject response, JSONArray responseArray) {
            object = response;
            array = responseArray;
            done = true;
        }

        @Override
        public void onError(VolleyError e) {
            error = e;
            done = true;
        }

        /**
         * Returns itself so that calls can be chained; fails with an AssertionError after 20 s of
         * real time.
         */
        Answer await() throws Exception {
            Drive.until(new Drive.Condition() {
                @Override
                public boolean holds() {
                    return done;
                }
            });
            return this;
        }
    }

    @Test
    public void objectAndArrayAnswers() throws Exception {
        Answer a = new Answer();
        AccountsModel.isLogin(a);
        a.await();
        // isLogin answers with an object, so the array slot stays null.
        assertNull(a.array);
        // A fresh run has no session, so current_user comes back as JSON null.
        assertTrue(a.object.isNull("current_user"));

        Answer versions = new Answer();
        // The versions list answers as an array, leaving the object slot null.
        AccountsModel.getVersion("1", "0", "Android", versions);
        versions.await();
        assertNull(versions.object);
        assertNotNull(versions.array);
    }

    @Test
    public void loginPostKeepsTheSessionCookieAndSendsTheSavedOneAfterARestart() throws Exception {
        Answer login = new Answer();
        SessionsModel.login("13800000002", "abc123", login);
        login.await();
        // The account id from the login answer is what later checks compare current_user against.
        int id = login.object.getJSONObject("account").getInt("id");

        Answer check = new Answer();
        AccountsModel.isLogin(check);
        check.await();
        // current_user equal to that id shows that the cookie from the login answer was sent with
        // the next request.
        assertEquals(id, check.object.getInt("current_user"));

        // a restart: the cookie store is empty, the saved session comes back through setCookie
        BaseApplication.saveCookies(id);
        // Empties the live cookie store after the session is saved, so only the saved copy can
        // carry the next request.
        BaseApplication.mCookieManager.getCookieStore().removeAll();
        // Reads the saved session back, as a new run of the app does, before the next request.
        BaseApplication.loadLoginStatus();
        Answer again = new Answer();
        AccountsModel.isLogin(again);
        again.await();
        assertEquals(id, again.object.getInt("current_user"));
    }

    @Test
    public void aRefusedHostIsReportedAsAnError() throws Exception {
        Answer a = new Answer();
        // Nothing answers at this host and port, so Volley reports a VolleyError instead of a
        // response.
        BaseApplication.getUtilVolley().get("http://www.example:81/core/sessions.json", a);
        a.await();
        assertNotNull(a.error);
        assertNull(a.object);
    }
}
