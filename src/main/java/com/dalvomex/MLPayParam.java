/*
 * Mutable holder for one payment request. It is filled with setters and read by
 * MLPayManager.doPayInBackground, which passes its fields on to a channel helper. Channel maps
 * each choice to the PaySource string used for the bill request, and channel defaults to
 * AUTOMATIC.
 */
package com.dalvomex;

import java.util.Map;

public class MLPayParam {

    public enum Channel {
        ALIPAY_APP(MLIapTransaction.PaySource.ALIPAY_APP.get()),
        WECHAT_APP(MLIapTransaction.PaySource.WECHAT_APP.get()),
        UNION_APP(MLIapTransaction.PaySource.UNIPAY_APP.get()),
        /**
         * AUTOMATIC carries an empty source string. MLPayManager does not send it; it routes
         * AUTOMATIC to the Alipay helper when the Alipay SDK is present.
         */
        AUTOMATIC("");

        Channel(String source) {
            this.source = source;
        }

        private String source;
        public String get() {
            return source;
        }
    }

    private Channel channel = Channel.AUTOMATIC;

    private String subject;

    /**
     * Must be positive, because doPayInBackground and each channel helper reject 0 or below.
     */
    private int totalFee;

    private String billNum;

    private Integer billTimeout;

    /**
     * Passed as is to the channel helper and from there into the bill body; it may be null.
     */
    private Map<String, String> extras;

    private String currency;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    public String getBillNum() {
        return billNum;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
    }

    public Integer getBillTimeout() {
        return billTimeout;
    }

    public void setBillTimeout(Integer billTimeout) {
        this.billTimeout = billTimeout;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

}
