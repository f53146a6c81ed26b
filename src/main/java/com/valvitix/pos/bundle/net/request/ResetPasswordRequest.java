/*
 * Asks the server to replace a user's password. The constructor stores the user name, the current
 * password and the new password, and buildBody sends all three as JSON. parseBody treats any body
 * that parses as a JSON object as success, without reading its fields.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * @Description 重置密码
 * 
 */
public final class ResetPasswordRequest extends BaseRequest 
{


    // ==========================================================
    // Fields
    // ==========================================================

	public String username;
	public String password;
	public String newPassword;


    // ==========================================================
    // Constructors
    // ==========================================================
    
    /**
     * @param username 用户名
     * @param password 密码
     * @param newPassword 新密码
     */
    public ResetPasswordRequest(Context context, String username, String password, String newPassword)
    {
        super(context);
        this.username = username;
        this.password = password;
        this.newPassword = newPassword;
    }


    // ==========================================================
    // Abstract Inherited Methods of BaseRequest
    // ==========================================================

    @Override
    protected final String buildBody()
    {
    	// Stays null if building the JSON throws.
    	String body = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("username", username);
            jsonObj.put("password", password);
            // The server key is passwordNew, not the field name newPassword.
            jsonObj.put("passwordNew", newPassword);
            body = jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected final boolean parseBody(String body)
    {
        boolean str = false;
        try {
            // Only the syntax is checked, so an error reply that is still valid JSON also returns
            // true.
            JSONObject jsonObj = new JSONObject(body);
            str = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    public final String getUrl()
    {
        // Appends the action name to baseUrl from BaseRequest.
        return baseUrl + "ResetPwd.action";
    }

}
