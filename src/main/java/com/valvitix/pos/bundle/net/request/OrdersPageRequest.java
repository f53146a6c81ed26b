/*
 * Fetches one page of a user's trades and flattens the day-grouped reply into one list for
 * display. The sn value narrows the query only when it is set. Each day adds a header record
 * (itemType 0) with its total and date, followed by one record (itemType 1) for each trade that
 * day. The reply's totalPage value is kept for paging.
 */
package com.valvitix.pos.bundle.net.request;

import android.content.Context;

import com.valvitix.pos.bundle.ui.trade.TradeQueryFragment.TradeRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrdersPageRequest extends BaseRequest {
    private String username;
    private int pageNo;
    private String sn;

    @Override
    public final String getUrl() {
        return baseUrl + "QueryOrdersByPage.action";
    }

    public OrdersPageRequest(Context context, String username, int pageNo, String sn) {
        super(context);
        this.username = username;
        this.pageNo = pageNo;
        this.sn = sn;
    }

    @Override
    protected final String buildBody() {
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", this.username);
            jsonObject.put("pageNo", this.pageNo);
            // sn is sent only when it is non-null, non-empty and not the text "null"; otherwise
            // the key is left out.
            if(sn!= null && !"".equals(sn) && !"null".equals(sn)) {
                jsonObject.put("sn", this.sn);
            }

            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected final boolean parseBody(String body) {
        boolean result;

        try {
            JSONObject jsonObject = new JSONObject(body);
            // A new list is made on each parse. If the parse fails partway, this partial list
            // stays.
            tradeList = new ArrayList<TradeRecord>();
            JSONArray array = jsonObject.getJSONArray("transList");
            // Example: two days with 3 trades and 1 trade give 6 entries: a header, 3 trades, a
            // header and 1 trade.
            for(int i = 0; i< array.length(); i++) {
                TradeRecord dayTradeRecord = new TradeRecord();
                JSONObject dayRecord = array.getJSONObject(i);
                // 0: day header row
                dayTradeRecord.itemType = 0;
                dayTradeRecord.income = dayRecord.getString("totalAmount");
                dayTradeRecord.date = dayRecord.getString("transDate");
                tradeList.add(dayTradeRecord);

                JSONArray trades = dayRecord.getJSONArray("transListByDay");
                for(int j = 0; j < trades.length(); j++) {
                    TradeRecord tradeRecord = new TradeRecord();
                    JSONObject trade = trades.getJSONObject(j);
                    // 1: single trade row
                    tradeRecord.itemType = 1;
                    tradeRecord.amount = trade.getString("amount");
                    tradeRecord.referenceNo = trade.getString("externalId");
                    tradeRecord.bankCode = trade.getString("bankInfo");
                    // isNull is true for a missing key or a JSON null, and cardNo then keeps
                    // TradeRecord's default. Every other key here is required.
                    if(!trade.isNull("pan")) {
                        tradeRecord.cardNo = trade.getString("pan");
                    }
                    tradeRecord.resultStatus = trade.getString("status");
                    // The same status text is stored in both resultStatus and tradeResult.
                    tradeRecord.tradeResult = trade.getString("status");
                    tradeRecord.time = trade.getString("time");
                    tradeRecord.tradeType = trade.getString("type");
                    tradeList.add(tradeRecord);
                }
            }
           // This is read after the list is built, so a missing totalPage fails the parse even
           // though tradeList is filled. totalPages then keeps its earlier value, which is 0
           // before any successful parse.
           totalPages = jsonObject.getInt("totalPage");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private List<TradeRecord> tradeList;
    private int totalPages;

    public final List<TradeRecord> getTradeList() {
        return tradeList;
    }


    public final int getTotalPages() {
        return totalPages;
    }
}
