/*
 * Turns a title, fee, bill number and optional map into a JSON object under snake_case keys,
 * unlike the camelCase keys BillRequestTask sends.
 */
package com.dalvomex;

import com.dalvomex.utils.JSONDelegate;

import java.util.Map;

import org.json.JSONObject;

public class PayRequestParameter {

    public static final String TITLE = "title";
    public static final String TOTAL_FEE = "total_fee";
    public static final String BILL_NUM = "bill_no";
    public static final String OPTIONAL = "optional";

    private String title;
    private int totalFee;
    private String billNum;
    private Map<String, String> optional;

    public JSONObject toJSON() {
        JSONDelegate builder = new JSONDelegate();
        builder.putIfNotNull(TITLE, title)
                .putIfNotNull(TOTAL_FEE, totalFee)
                .putIfNotNull(BILL_NUM, billNum)
                .putIfNotNull(OPTIONAL, optional != null ? new JSONObject(optional) : null);

        return builder.build();
    }

}
