/*
 * Fetches a user's merchant accounts from the server. buildBody sends only the user name as JSON.
 * parseBody walks the response's mapList array, drops two kinds of entry by name, and sorts the
 * rest into a wallet list and a general list, which callers read through the getters. Both lists
 * are created empty in the constructor, so the getters never return null, but they hold data only
 * after a parse has run.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商户信息获取
 * 
 */
public final class MerchantListRequest extends BaseRequest implements Serializable 
{


    // ==========================================================
    // Fields
    // ==========================================================

    /** 用户名 */
	private String userName;
	
	// ==========================================================
    // Fields
    // ==========================================================

    /** 其他商户（不含支付宝、百度钱包商户） */
    private List<MerchantInfo> merchants;

    /** 支付宝及百度钱包商户 */
    private List<MerchantInfo> walletMerchants;


    // ==========================================================
    // Constructors
    // ==========================================================
    
    /**
     * @param userName 用户名
     */
    public MerchantListRequest(Context context, String userName)
    {
        super(context);
        this.userName = userName;
        
        // Created here so that the getters and parseBody can rely on non-null lists; parseBody
        // only appends to them and never clears them.
        merchants = new ArrayList<>();
        walletMerchants = new ArrayList<>();

        // 构造的测试数据未加入任何列表
        for (int i=0; i<6; i++){
            MerchantInfo info = new MerchantInfo();
            info.customerNo = ("w12122313");
            info.fee=("0.06");
            info.dayLimitAmount=("0.06");
            info.duration=("T+1");
            info.merchantName=("有人放弃");
            info.dayLimitBalance=("50000");
            info.weChatCustomerFee=("0.05");
            info.userName=("1111111111111");
            info.upperLimitFee=("15.0");
        }
    }


    // ==========================================================
    // Abstract Inherited Methods of BaseRequest
    // ==========================================================

    @Override
    protected final String buildBody()
    {
    	// Stays null if building the JSON throws, so the request body is then null.
    	String body = null;
        try {
            JSONObject jsonObj = new JSONObject();
            // The body has this single key, for example {"userName":"u1"}.
            jsonObj.put("userName", userName);

            body = jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    protected final boolean parseBody(String body)
    {
        // Becomes true only once every entry has been read. A missing key or a body that is not
        // JSON lands in the catch and leaves it false, while any entries already added stay in the
        // lists.
        boolean str = false;
        try {
            JSONObject jsonObject = new JSONObject(body);
            // getJSONArray throws when mapList is absent or is not an array, and that fails the
            // whole parse.
            JSONArray jsonArray = jsonObject.getJSONArray("mapList");

            for(int i=0; i<jsonArray.length(); i++){
                JSONObject json = jsonArray.getJSONObject(i);
                // 快捷商户直接跳过
                if ("快捷商户".equals(json.getString("merchartName"))) {
                    continue;
                }
                // Entries named 微信商户 are skipped the same way and reach neither list.
                if ("微信商户".equals(json.getString("merchartName"))) {
                    continue;
                }

                MerchantInfo info = new MerchantInfo();
                // Only the names 支付宝商户 and 百度钱包商户 go to walletMerchants, and every other remaining
                // name goes to merchants; the server's key merchartName is copied into
                // merchantName.
                if ("支付宝商户".equals(json.getString("merchartName")) || "百度钱包商户".equals(json.getString("merchartName"))) {
                    // getString throws if any of these nine keys is missing, so one incomplete
                    // entry ends the loop and the parse.
                    info.customerNo = (json.getString("customerNo"));
                    info.fee=(json.getString("fee"));
                    info.dayLimitAmount=(json.getString("dayLimitAmount"));
                    info.duration=(json.getString("duration"));
                    info.merchantName=(json.getString("merchartName"));
                    info.dayLimitBalance=(json.getString("dayLimitBalance"));
                    info.weChatCustomerFee=(json.getString("weChatCustomerFee"));
                    info.userName=(json.getString("userName"));
                    info.upperLimitFee=(json.getString("upperLimitFee"));

                    walletMerchants.add(info);
                } else {
                    info.customerNo = (json.getString("customerNo"));
                    info.fee=(json.getString("fee"));
                    info.dayLimitAmount=(json.getString("dayLimitAmount"));
                    info.duration=(json.getString("duration"));
                    info.merchantName=(json.getString("merchartName"));
                    info.dayLimitBalance=(json.getString("dayLimitBalance"));
                    info.weChatCustomerFee=(json.getString("weChatCustomerFee"));
                    info.userName=(json.getString("userName"));
                    info.upperLimitFee=(json.getString("upperLimitFee"));
                    merchants.add(info);
                }
            }

            str = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    public final String getUrl()
    {
        // Appends the action name to baseUrl, which is inherited from BaseRequest.
        return baseUrl + "CustomerAllInFo.action";
    }
    
    /** 商户列表 */
    public final List<MerchantInfo> getMerchants(){
    	// Returns the live list rather than a copy, so changes made by a caller show in later
    	// reads.
    	return merchants;
    }

    /**
     * Filled by parseBody with the two wallet merchant names only, and empty until then.
     */
    public final List<MerchantInfo> getWalletMerchants() {
        return walletMerchants;
    }

    // ==========================================================
    // Inner and Anonymous types
    // ==========================================================
    public final class MerchantInfo implements Serializable{
    	/**
    	 * This is a non-static inner class, so an instance can only be created through an
    	 * enclosing request. Every value is kept as the server's string, without parsing.
    	 */
    	public String customerNo;
    	public String fee;
    	public String dayLimitAmount;
    	public String duration;
    	public String merchantName;
    	public String dayLimitBalance;
    	public String weChatCustomerFee;
    	public String userName;
    	public String upperLimitFee;
    }
}
