/*
 * Asks the server for version entries matching the installed version on Android and, when a newer
 * one should be offered, opens VersionDialog with its number, description, download URL and force
 * flag. The response array is parsed into VesionBean objects and sorted by their natural ordering,
 * and the first entry after sorting becomes the candidate. The force flag is read from the raw
 * array, not from the chosen entry. A candidate equal to a string stored under "version" or
 * "next_version" in the "uapp_version" preferences is suppressed unless forced, and request errors
 * or malformed entries end the check without a dialog.
 */
package com.dalrirel.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.VersionDialog;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp.model.VesionBean;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersionHelper {
    /**
     * Results arrive only through the callback below; the method itself returns nothing and
     * reports no outcome to its caller.
     */
    public static void updateVersion(final Context context){
        AccountsModel.getVersion("1",
                AppInfo.getVersionName(), "Android", new UtilVolley.JsonResponse() {
                    @Override
                    public void onSuccess(JSONObject response, JSONArray responseArray) {
                        try {
                            ArrayList<VesionBean> versions = new ArrayList<>();
                            // Each entry must carry all four keys, because getString throws
                            // JSONException for a missing one, so one bad entry abandons the whole
                            // check and no dialog appears.
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject jsonObject = responseArray.getJSONObject(i);
                                String version = jsonObject.getString("number");
                                String desc = jsonObject.getString("desc");
                                String url = jsonObject.getString("download_url");
                                String mode = jsonObject.getString("mode");
                                VesionBean vesionBean = new VesionBean();
                                vesionBean.setNumber(version);
                                vesionBean.setDesc(desc);
                                vesionBean.setUrl(url);
                                vesionBean.setMode(mode);
                                versions.add(vesionBean);
                            }
                            // Which entry lands at index 0 is decided by VesionBean's compareTo,
                            // not by the order the server sent.
                            Collections.sort(versions);
                            if (versions.size() > 0) {
                                VesionBean vesionBean = versions.get(0);
                                String desc = vesionBean.getDesc();
                                String url = vesionBean.getUrl();
                                String version = vesionBean.getNumber();
                                // the update is forced if any returned entry has mode "true"
                                String isForce = null;
                                // This loop runs only when the array is non-empty, since versions
                                // is filled from it, so isForce ends as "true" or "false" and the
                                // equals calls below never see null. Example: modes ["false",
                                // "true"] give "true", ["false"] gives "false", and "TRUE" counts
                                // as not forced because the match is case-sensitive.
                                for (int i = 0; i < responseArray.length(); i++) {
                                    JSONObject jsonObject = responseArray.getJSONObject(i);
                                    String mode = jsonObject.getString("mode");
                                    if (mode.equals("true")) {
                                        isForce = "true";
                                        break;
                                    } else {
                                        isForce = "false";
                                    }
                                }
                                // Compared part by part: "1.10" is newer than "1.9", and an equal
                                // version is never offered.
                                if (VesionBean.compareVersion(version, AppInfo.getVersionName()) > 0) {
                                    SharedPreferences sp = context.getSharedPreferences("uapp_version", Context.MODE_PRIVATE);
                                    // Both lookups default to the installed version, which cannot
                                    // equal the candidate once the comparison above has passed.
                                    // With nothing stored, neither check below can match, and the
                                    // dialog is shown.
                                    String skippedVersion = sp.getString("version", AppInfo.getVersionName());
                                    String nextVersion = sp.getString("next_version", AppInfo.getVersionName());
                                    // A forced update bypasses both stored strings; a non-forced
                                    // one is dropped when it equals either of them.
                                    if (version.equals(skippedVersion) && !isForce.equals("true")) {
                                        return;
                                    }
                                    if (version.equals(nextVersion) && !isForce.equals("true")) {
                                        return;
                                    }
                                    Intent intent = new Intent(context, VersionDialog.class);
                                    Log.d("PreHomeActivity", version);
                                    intent.putExtra("version", version);
                                    intent.putExtra("desc", desc);
                                    intent.putExtra("url", url);
                                    // The dialog receives the combined force flag from the whole
                                    // array, not the chosen entry's own mode.
                                    intent.putExtra("mode", isForce);
                                    context.startActivity(intent);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // Request failures are ignored, so the user sees nothing and the check simply
                    // ends.
                    @Override
                    public void onError(VolleyError error) {

                    }


                });
    }
}
