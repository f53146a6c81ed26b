/*
 * Base of every request in this package: a subclass supplies the JSON body, the reply parser and
 * the endpoint, and this class wraps them. buildParams turns the body into POST parameters for
 * getUrl. handleResponse takes the raw reply, unwraps the envelope, records the code, message and
 * order status, and calls parseBody only on success. getCode, getMsg and isSuccess are meaningful
 * only after handleResponse has run.
 */
package com.valvitix.pos.bundle.net.request;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.util.DesEncryptor;
import com.valvitix.pos.bundle.utils.ByteEncoder;
import com.valvitix.pos.bundle.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {

    protected Context context;

    private String sessionId;
    private String sessionKey;

    protected String responseCode;
    protected String responseMsg;
    protected String orderStatus;

    /**
     * Static, so changing it redirects every request type at once; each getUrl appends its own
     * action name.
     */
    public static String baseUrl = "http://pos-gateway.example/app/";
    public static String requestTag;

    public BaseRequest(Context context) {
        this.context = context;
    }

    public final List<BasicNameValuePair> buildParams() {
        final String body = buildBody();
        // buildBody returns null when building fails, and a null or empty body makes this method
        // return null instead of a list.
        if (TextUtils.isEmpty(body)) {
            return null;
        } else {
            final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            if (this instanceof ConsultRequest) {
                pairs.add(new BasicNameValuePair("requestData", body));
            } else {
                // the encrypted form is computed, but the plain body is what gets sent
                byte[] b = DesEncryptor.getInstance().encrypt("REPLACE_WITH_DES_KEY", body, 0);
                new String(ByteEncoder.encode(b));
                pairs.add(new BasicNameValuePair("requestData", body));
            }
            // Session fields are added only when both sessionId and sessionKey are non-empty; if
            // either is missing, the list holds requestData alone.
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(sessionKey)) {
                pairs.add(new BasicNameValuePair("sessionId", sessionId));

                try {
                    pairs.add(new BasicNameValuePair("workkey", "xxxxxxxx"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return pairs;
        }
    }

    public final boolean handleResponse(String respStr) {
        // A null or empty reply is reported with code "2000" and the network error string, the
        // same pair that some order parsers set when a reply lacks fields.
        if (TextUtils.isEmpty(respStr)) {
            responseCode = "2000";
            responseMsg = context.getString(R.string.net_exception);
            return false;
        }
        boolean parsed = true;
        try {
            JSONObject jsonObject = new JSONObject(respStr);
            // The reply is nested: responseData holds a JSON text, and for every request except
            // ConsultRequest its data field holds a further JSON text with code, msg and an
            // optional orderStatus. ConsultRequest uses the responseData object itself. A missing
            // key at any level throws JSONException, and the method returns false.
            String responseData = jsonObject.getString("responseData");
            JSONObject dataObj = new JSONObject(responseData);
            String respData = this instanceof ConsultRequest ? dataObj.toString() : dataObj.getString("data");
            responseCode = new JSONObject(respData).getString("code");
            responseMsg = new JSONObject(respData).getString("msg");
            orderStatus = new JSONObject(respData).optString("orderStatus");

            // codes "t" and "n" send the user back to the login screen
            if (responseCode.equals("t") || responseCode.equals("n")) {
                final SweetAlertDialog alert = new SweetAlertDialog(context);
                alert.setTitleText(context.getString(R.string.app_name));
                alert.setContentText(responseMsg, 1);
                if (!alert.isShowing()) {
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                }
                alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // On confirm, the user is sent to the login screen, the current user is
                        // cleared, and the calling Activity and the home page are finished.
                        // context must be an Activity for the cast below.
                        alert.dismiss();
                        LoginActivity.launch(context);
                        UserSession.currentUser = null;
                        ((Activity) context).finish();
                        if (HomePageActivity.instance != null) {
                            HomePageActivity.instance.finish();
                        }
                    }
                }, "1");
                return false;
            }

            // For example, code "00" goes straight to parseBody. Code "05" is parsed only when
            // orderStatus equals the fixed status literal; otherwise the result is false without
            // parsing.
            if (isSuccess()) {
                parsed = parseBody(respData.toString());
            } else {
                if (orderStatus != null && "成功".equals(orderStatus) && !"null".equals(orderStatus)) {
                    parsed = parseBody(respData.toString());
                } else {
                    parsed = false;
                }
            }
        } catch (JSONException e) {
            parsed = false;
            e.printStackTrace();
        }
        return parsed;
    }

    public final String getCode() {
        return responseCode;
    }

    public final String getMsg() {
        return responseMsg;
    }

    public final boolean isSuccess() {
        // responseCode is null until handleResponse or a subclass sets it, so calling this earlier
        // throws NullPointerException. Only "0" and "00" count as success.
        return responseCode.equals("0") || responseCode.equals("00");
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    protected abstract String buildBody();

    protected abstract boolean parseBody(String body);

    public abstract String getUrl();
}
