/*
 * Models one payment order as the records endpoint returns it, with conversion in both directions.
 * fromJSONObject reads each known key leniently, fromJSONArray maps a whole array, and
 * toJSONObject and toJSONArray write the same keys back. The public constants are the JSON key
 * names shared by both directions, so a key renamed for one direction must be renamed for the
 * other too. The class exposes getters only.
 */
package com.dalvomex;

import com.dalvomex.utils.JSONDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MLOrder {
    public static final String BILL_NUM = "billNum";
    public static final String CHANNEL = "channel";
    public static final String STATUS = "status";

    public static final String CREATED_TIME = "createdTime";
    public static final String END_TIME = "endTime";

    public static final String TOTAL_FEE = "totalFee";
    public static final String CURRENCY = "currency";

    public static final String ID = "id";
    public static final String MONEY = "money";

    public static final String EXTRAS = "extras";

    private String billNum;
    private String channel;
    private String status;
    private long createdTime;
    private long endTime;
    private int totalFee;
    private String currency;
    private String id;
    private String money;

    private Map<String, String> extras;

    /**
     * Throws JSONException when an element is not a JSON object. An empty array gives an empty
     * list, not null.
     */
    public static List<MLOrder> fromJSONArray(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        List<MLOrder> orders = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MLOrder order = fromJSONObject(jsonObject);
            orders.add(order);
        }
        return orders;
    }

    /**
     * Returns null, not an empty array, for a null or empty list, so callers must check the result
     * before use.
     */
    public static JSONArray toJSONArray(List<MLOrder> orders) {
        if (orders != null && orders.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (MLOrder t : orders) {
                jsonArray.put(t.toJSONObject());
            }
            return jsonArray;
        }
        return null;
    }

    /**
     * Missing keys never throw here: optString gives "" and optLong or optInt give 0. An absent
     * createdTime therefore reads as 0, and an absent billNum as an empty string.
     */
    public static MLOrder fromJSONObject(JSONObject json) {
        MLOrder order = new MLOrder();
        order.billNum = json.optString(BILL_NUM);
        order.channel = json.optString(CHANNEL);
        order.status = json.optString(STATUS);
        order.createdTime = json.optLong(CREATED_TIME);
        order.endTime = json.optLong(END_TIME);
        order.totalFee = json.optInt(TOTAL_FEE);
        order.currency = json.optString(CURRENCY);
        order.id = json.optString(ID);
        order.money = json.optString(MONEY);

        // extras stays null, not an empty map, when the key is missing, is not an object, or is
        // empty. Each value is read with optString, so a nested number becomes its text; for
        // example, 5 becomes "5".
        JSONObject extras = json.optJSONObject(EXTRAS);
        if (extras != null && extras.length() > 0) {
            order.extras = new HashMap<>();
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = extras.optString(key);
                order.extras.put(key, value);
            }
        }

        return order;
    }

    public JSONObject toJSONObject() {
        JSONDelegate builder = new JSONDelegate();
        // The long and int fields are autoboxed when passed in, so they are never null here.
        // Strings read by fromJSONObject are "" rather than null for missing keys.
        builder.putIfNotNull(BILL_NUM, billNum)
                .putIfNotNull(CHANNEL, channel)
                .putIfNotNull(STATUS, status)
                .putIfNotNull(CREATED_TIME, createdTime)
                .putIfNotNull(END_TIME, endTime)
                .putIfNotNull(TOTAL_FEE, totalFee)
                .putIfNotNull(CURRENCY, currency)
                .putIfNotNull(ID, id)
                .putIfNotNull(MONEY, money)
                .putIfNotEmpty(EXTRAS, JSONDelegate.wrap(extras).build());
        return builder.build();
    }

    public String getBillNum() {
        return billNum;
    }

    /**
     * @return 支付渠道。
     */
    public String getChannel() {
        return channel;
    }

    /**
     * @return 订单的状态。
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return 订单创建时的时间戳。
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * @return 订单完成（支付成功）的时间戳。
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return 订单交易的金额，单位为“分”（100分等于1元或1美元）。
     */
    public int getTotalFee() {
        return totalFee;
    }

    /**
     * @return 扩展字段（Extras）。
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * @return 货币类型。
     */
    public String getCurrency() {
        return currency;
    }

    public String getId() {
        return id;
    }

    /**
     * @return 货币符号和支付金额，如：￥0.01 。
     */
    public String getMoney() {
        return money;
    }

    @Override public String toString() {
        // Debug text only. extras prints through Map.toString, or as null when no extras were
        // read.
        final StringBuilder sb = new StringBuilder("MLOrder{");
        sb.append("billNum='").append(billNum).append('\'');
        sb.append(", channel='").append(channel).append('\'');
        sb.append(", status='").append(status).append('\'');
        sb.append(", createdTime=").append(createdTime);
        sb.append(", endTime=").append(endTime);
        sb.append(", totalFee=").append(totalFee);
        sb.append(", currency='").append(currency).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", money='").append(money).append('\'');
        sb.append(", extras=").append(extras);
        sb.append('}');
        return sb.toString();
    }
}
