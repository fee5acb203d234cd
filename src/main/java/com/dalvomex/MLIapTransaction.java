/*
 * Data holder for one in-app purchase. It stores the product id, the type ("inapp" or "subs"), the
 * price in the currency's smallest unit with its ISO 4217 code, the title, the description, the
 * pay source, virtual-currency details and an order id. The shorter constructors chain into the
 * six-argument one, filling price 0, USD, and null title and description as needed. Every
 * constructor path ends with the pay source set to GOOGLE_PLAY.
 */
package com.dalvomex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MLIapTransaction {
    public static final String TYPE_IN_APP = "inapp";
    public static final String TYPE_SUBS = "subs";

    public static final String DEFAULT_CURRENCY = "USD";

    /**
     * The annotation has no members and SOURCE retention, so it only marks where a type string
     * goes. Nothing in it checks that the value is "inapp" or "subs".
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * Each constant carries the label that getPaySource returns. For example, WECHAT_WEB gives
     * "wx_jsapi" and GOOGLE_PLAY gives "google play".
     */
    public enum PaySource {
        ALIPAY("ali"),
        ALIPAY_APP("ali_app"),
        ALIPAY_WEB("ali_web"),
        WECHAT("wx"),
        WECHAT_APP("wx_app"),
        WECHAT_WEB("wx_jsapi"),
        PAYPAL("paypal"),
        GOOGLE_PLAY("google play"),
        AMAZON_STORE("amazon"),
        UNIPAY("unipay"),
        UNIPAY_APP("unipay_app"),
        UNIPAY_WEB("unipay_web"),;


        private String label;

        private PaySource(String label) {
            this.label = label;
        }

        public String get() {
            return this.label;
        }
    }

    private String productId;

    @Type
    private String type;

    /**
     * 价格，限定最小单位
     */
    private long priceAmount;

    /**
     * ISO 4217 code
     */
    private String priceCurrency;

    private String title;

    private String description;

    private PaySource paySource;

    private boolean virtualCurrency;

    private long virtualCurrencyAmount;

    private String orderId;

    public MLIapTransaction(String productId, @Type String type) {
        // A product built this way has price 0 in USD, with no title or description.
        this(productId, type, 0, DEFAULT_CURRENCY);
    }

    public MLIapTransaction(String productId, @Type String type, long priceAmount, String priceCurrency) {
        this(productId, type, priceAmount, priceCurrency, null, null);
    }

    /**
     * 构造基本的产品属性
     *
     * @param productId     商品 ID
     * @param type          商品类型
     * @param priceAmount   商品价格，以货币最小单位为单位
     * @param priceCurrency 商品货币单位， ISO 4217 code
     * @param title         商品标题
     * @param description   商品描述
     */
    public MLIapTransaction(String productId, @Type String type, long priceAmount, String priceCurrency, String title, String description) {
        this.productId = productId;
        this.type = type;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.title = title;
        this.description = description;
        // The pay source is not a constructor argument. It starts as GOOGLE_PLAY until
        // setPaySource changes it.
        this.paySource = PaySource.GOOGLE_PLAY;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public long getPriceAmount() {
        return priceAmount;
    }

    /**
     * The amount is in the smallest currency unit. For example, 1.99 USD is stored as 199.
     */
    public void setPriceAmount(long priceAmount) {
        this.priceAmount = priceAmount;
    }

    public String getType() {
        return type;
    }

    public void setType(@Type String type) {
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPaySource() {
        // Returns the enum's label string, not the enum itself.
        return paySource.get();
    }

    public void setPaySource(PaySource paySource) {
        this.paySource = paySource;
    }

    public boolean isVirtualCurrency() {
        return virtualCurrency;
    }

    /**
     * The setter is package-private, so only code in com.dalvomex can set the flag, while anyone
     * can read it.
     */
    void setIsVirtualCurrency(boolean virtualCurrency) {
        this.virtualCurrency = virtualCurrency;
    }

    public long getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(long virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }


    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Null until setOrderId is called, since no constructor sets it.
     */
    public String getOrderId() {
        return orderId;
    }
}
