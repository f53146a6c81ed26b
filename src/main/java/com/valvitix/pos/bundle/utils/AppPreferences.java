/*
 * Persists login fields, several string settings and a merchant list in one private
 * SharedPreferences file, reached through a single process-wide instance. Each setter opens an
 * editor, writes one key and commits, and each getter reads the same key back, giving false or an
 * empty string when nothing was written. The merchant list is kept as one JSON array string.
 * updateMerchantList reads it with getMerchantList and decodes it with parseMerchantList, then
 * changes the list in memory, re-encodes it with toJsonString and writes it back through
 * saveMerchantList.
 */
package com.valvitix.pos.bundle.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppPreferences {

    private static String prefsName = "sharePreference";
    private static AppPreferences instance;
    private SharedPreferences prefs;
    private Context context;

    /**
     * Synchronized so that concurrent first calls create only one instance. The Context from that
     * first call is kept, and contexts passed in later calls are ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    private AppPreferences(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
    }

    public final void setRememberPassword(boolean z) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean("login_remember_password", z);
        // commit writes to storage synchronously before returning, so a getter called right after
        // sees the new value. Its boolean result is not checked.
        edit.commit();
    }

    public final boolean isRememberPassword() {
        return this.prefs.getBoolean("login_remember_password", false);
    }

    public final void setPhoneNumber(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("login_phoneNumber", value);
        edit.commit();
    }

    public final String getPhoneNumber() {
        return this.prefs.getString("login_phoneNumber", "");
    }

    public final void setPassword(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("login_password", value);
        edit.commit();
    }

    public final String getPassword() {
        return this.prefs.getString("login_password", "");
    }

    public final void setIgnoreVersion(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("ignore_version", value);
        edit.commit();
    }

    public final void setGuoweiPos(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("guowei_pos", value);
        edit.commit();
    }

    public final String getGuoweiPos() {
        return this.prefs.getString("guowei_pos", "");
    }

    public final void setOneKey(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("one_key", value);
        edit.commit();
    }

    public final void setWxKey(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("wx_key", value);
        edit.commit();
    }

    public final String getWxKey() {
        return this.prefs.getString("wx_key", "");
    }

    public final void setWxKeyChannelId(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("wx_key_chnanel_id", value);
        edit.commit();
    }

    public final String getWxKeyChannelId() {
        return this.prefs.getString("wx_key_chnanel_id", "");
    }

    public final void setPosState(String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("pos_state", value);
        edit.commit();
    }

    public final String getPosState() {
        return this.prefs.getString("pos_state", "");
    }

    /**
     * With flag true, entries whose name equals info's name are removed and info is appended, so
     * an update moves that merchant to the end of the list. With flag false, matching entries are
     * only removed, and nothing is written if the stored list is empty.
     */
    public final void updateMerchantList(Context context, MerchantInfo info, boolean flag) {
        List<MerchantInfo> merchants = parseMerchantList(getMerchantList());
        if (flag) {
            if ((merchants != null) && (merchants.size() > 0)) {
                for (int j = 0; j < merchants.size(); j++) {
                    // The name compared here is the value that parseMerchantList read from the
                    // JSON key "phone".
                    if (merchants.get(j).getName()
                            .equals(info.getName())) {
                        merchants.remove(j);
                    }
                }
                merchants.add(info);
                saveMerchantList(toJsonString(merchants));
            } else if ((merchants != null) && (merchants.size() == 0)) {
                merchants.add(info);
                saveMerchantList(toJsonString(merchants));
            } else if (merchants == null) {
                List<MerchantInfo> merchants_ = new ArrayList<>();
                merchants_.add(info);
                saveMerchantList(toJsonString(merchants_));
            }
        } else if ((merchants != null) && (merchants.size() > 0)) {
            for (int i = 0; i < merchants.size(); i++) {
                if (merchants.get(i).getName()
                        .equals(info.getName())) {
                    merchants.remove(i);
                }
            }
            saveMerchantList(toJsonString(merchants));
        }
    }


    /**
     * Decodes the stored array into MerchantInfo objects, and never returns null. If an element is
     * not an object or lacks one of the seven keys, the JSONException ends the loop and the
     * entries decoded before it are returned. For example, a three-element array whose second
     * element lacks "possn" yields a list of one.
     */
    public static List<MerchantInfo> parseMerchantList(String merchantsStr) {
        List<MerchantInfo> merchants = new ArrayList<>();
        if (merchantsStr == null || merchantsStr.equals("")) {
            return merchants;
        }
        try {
            JSONArray json = new JSONArray(merchantsStr);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                MerchantInfo info = new MerchantInfo();
                // Each JSON key feeds the setter shown here, not the field its name suggests (for
                // example, "phone" becomes the name). toJsonString uses the same pairing, so a
                // save followed by a reload gives back the same values.
                info.setAccount(obj.getString("fee"));
                info.setRemark(obj.getString("issave"));
                info.setCode(obj.getString("merchantName"));
                info.setPhone(obj.getString("merchantNo"));
                info.setName(obj.getString("phone"));
                info.setAddress(obj.getString("possn"));
                info.setBank(obj.getString("upperLimitfee"));
                merchants.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return merchants;
    }

    /**
     * Keeps overwriting the result on every match, so the last entry with that name wins. Example:
     * with names [a, b, a] and username a, the third entry is returned. The result is null when
     * nothing matches, when the list is null or when the username is empty.
     */
    public static MerchantInfo findMerchant(List<MerchantInfo> merchants, String username) {
        MerchantInfo user = null;
        if (merchants != null && !"".equals(username)) {
            for (int j = 0; j < merchants.size(); j++) {
                user = username.equals(merchants.get(j).getName()) ? merchants.get(j) : user;
            }
        }
        return user;
    }

    private static String toJsonString(List<MerchantInfo> merchants) {
        JSONArray array = new JSONArray();
        // Encodes each merchant as a seven-key object, in list order. A JSONException drops only
        // that merchant's object; the others are still written.
        for (int i = 0; i < merchants.size(); i++) {
            MerchantInfo user = merchants.get(i);
            JSONObject value = new JSONObject();
            try {
                value.put("fee", user.getAccount());
                value.put("issave", user.getRemark());
                value.put("merchantName", user.getCode());
                value.put("merchantNo", user.getPhone());
                value.put("phone", user.getName());
                value.put("possn", user.getAddress());
                value.put("upperLimitfee", user.getBank());

                array.put(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * saveMerchantList and getMerchantList share one key, so the whole list is always stored and
     * read as a single string entry.
     */
    private void saveMerchantList(String siteList) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("", siteList);
        edit.commit();
    }

    public final String getMerchantList() {
        return this.prefs.getString("", "");
    }

}
