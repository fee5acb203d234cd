/*
 * Tests MLPayManager's payment flows against the server's _Bill table. Each payment goes through
 * doPayInBackground with a parameter built by param, and the tests then check the fee, channel and
 * timeout on the bill the server stored. Got turns each callback into fields a test can await. The
 * channel tests set results through static setters on PayTask and PayActivity, the WeChat entry
 * Activity and event handler, and the UnionPay screen built from the intent the SDK starts.
 * Results set by a test are reset in finally blocks so they do not carry into later tests.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.dalvomex.exception.MLCancelException;
import com.dalvomex.example.wxapi.WXPayEntryActivity;
import com.dalvomex.exception.MLException;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Payment (MLPayManager) against the stand-in maxpay calls and the payment SDKs' stand-ins, which answer
 * cancelled unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends ServerTest {

    /**
     * Builds on FileTest.Got's value, error and done fields; each callback fills all three.
     */
    static class Got extends FileTest.Got {
        PayCallback pay() {
            return new PayCallback() {
                public void done(String result, MLException e) {
                    // done is assigned after value and error, so a waiter that sees done finds
                    // both already set.
                    value = result;
                    error = e;
                    done = true;
                }
            };
        }

        QueryOrderCallback orders() {
            return new QueryOrderCallback() {
                public void done(List<MLOrder> list, MLException e) {
                    value = list;
                    error = e;
                    done = true;
                }
            };
        }

        /**
         * Narrows the return type to Got so calls can chain, as in pay(...).error.
         */
        Got await() throws Exception {
            super.await();
            return this;
        }
    }

    /**
     * Every bill gets fee 250, subject "Two coffees" and timeout 360. A null channel leaves the
     * default, which the first test shows stored as "ali_app".
     */
    static MLPayParam param(MLPayParam.Channel channel, String billNum) {
        MLPayParam param = new MLPayParam();
        if (channel != null) param.setChannel(channel);
        param.setBillNum(billNum);
        param.setTotalFee(250);
        param.setSubject("Two coffees");
        param.setBillTimeout(360);
        return param;
    }

    /**
     * A new, set-up Activity for each payment, so started intents from different payments do not
     * mix.
     */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static JSONObject bill(String billNum) {
        // Linear scan by billNum; returns null when the server holds no such bill.
        for (JSONObject bill : server.table("_Bill").values()) {
            if (billNum.equals(bill.optString("billNum"))) return bill;
        }
        return null;
    }

    static Got pay(MLPayParam param) throws Exception {
        Got got = new Got();
        MLPayManager.doPayInBackground(activity(), param, got.pay());
        // Blocks until the payment callback has run.
        return got.await();
    }

    @Test
    public void alipayWithoutExtrasCreatesTheBillAndIsCancelled() throws Exception {
        Got got = pay(param(null, "ali-1"));
        assertTrue(got.error instanceof MLCancelException);
        JSONObject bill = bill("ali-1");
        assertEquals("ali_app", bill.getString("channel"));
        assertEquals(250, bill.getInt("totalFee"));
        assertEquals("Two coffees", bill.getString("subject"));
        // No extras were set, so the bill has no extras key at all rather than an empty one.
        assertFalse(bill.has("extras"));
        assertEquals(360, bill.getInt("billTimeout"));
    }

    @Test
    public void alipayStatusesMapToTheResult() throws Exception {
        try {
            // Traced mapping: status "9000" gives no error and the bill's server id as the result,
            // "8000" gives error code 8000, and "4000" gives code -1.
            PayTask.setResultStatusForTest("9000");
            MLPayParam param = param(MLPayParam.Channel.ALIPAY_APP, "ali-2");
            param.setExtras(Collections.singletonMap("table", "7"));
            Got paid = pay(param);
            assertNull(paid.error);
            // The result is the id the server gave the bill, not the bill number.
            assertEquals(bill("ali-2").getString("id"), paid.value);
            assertEquals("7", bill("ali-2").getJSONObject("extras").getString("table"));
            assertEquals(360, bill("ali-2").getInt("billTimeout"));
            PayTask.setResultStatusForTest("8000");
            assertEquals(8000, pay(param(MLPayParam.Channel.ALIPAY_APP, "ali-3")).error.getCode());
            PayTask.setResultStatusForTest("4000");
            assertEquals(-1, pay(param(MLPayParam.Channel.ALIPAY_APP, "ali-4")).error.getCode());
        } finally {
            // Null restores the default answer, which is cancelled.
            PayTask.setResultStatusForTest(null);
        }
    }

    @Test
    public void wechatPayIsRelayedByTheEntryActivityAsCancelled() throws Exception {
        // With api cleared, payment fails at once with the not-initialized message.
        WechatPayUtils.api = null;
        Got early = pay(param(MLPayParam.Channel.WECHAT_APP, "wx-0"));
        assertEquals("WechatPayUtils is not initialized.", early.error.getMessage());

        MLPayManager.initializeWechatPay(RuntimeEnvironment.getApplication(), "wx-example");
        assertTrue(WechatPayUtils.isWXPaySupported());
        final Got got = new Got();
        MLPayManager.doPayInBackground(activity(), param(MLPayParam.Channel.WECHAT_APP, "wx-1"), got.pay());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // WeChat answers by opening the app's entry Activity, which hands the answer to the SDK.
                if (bill("wx-1") != null) Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).create();
                return got.done;
            }
        });
        // A cancel arrives as -2, both as the result string and as the error's code.
        assertEquals("-2", got.value);
        assertEquals(-2, got.error.getCode());
        assertEquals("wx_app", bill("wx-1").getString("channel"));
        assertEquals(360, bill("wx-1").getInt("billTimeout"));

        // The other answers WeChat may give (the stand-in only cancels), as the entry Activity relays them.
        for (final int code : new int[] {0, -1}) {
            Got answer = new Got();
            // Replacing the callback routes the handler's next answer to answer.
            WechatPayUtils.callback = answer.pay();
            BaseResp resp = new BaseResp() {
                public int getType() {
                    return 5;
                }
            };
            resp.errCode = code;
            // errCode 0 yields result "0" with no error, and -1 yields "-1" with an error.
            WechatPayUtils.eventHandler.onResp(resp);
            assertEquals(String.valueOf(code), answer.value);
            assertEquals(code == 0, answer.error == null);
        }
    }

    /** A UnionPay payment through MLUnionPaymentActivity and the plug-in's screen, as Android runs them. */
    static Got unionPay(String billNum, String mode) throws Exception {
        Got got = new Got();
        Activity activity = activity();
        MLPayManager.doPayInBackground(activity, param(MLPayParam.Channel.UNION_APP, billNum), got.pay());
        MLUnionPaymentActivity screen = unionScreen(activity);
        // The union screen starts the plug-in for a result; the mode extra is checked against the
        // caller's expectation, "00" normally and "01" in sandbox.
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(mode, pay.intent.getStringExtra("mode"));
        PayActivity plugin = Robolectric.buildActivity(PayActivity.class, pay.intent).setup().get();
        // Feeds the plug-in's result code and intent back to the union screen, which completes the
        // callback and finishes.
        shadowOf(screen).receiveResult(pay.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        got.await();
        assertTrue(screen.isFinishing());
        return got;
    }

    @Test
    public void unionPayGoesThroughItsScreenAndIsCancelled() throws Exception {
        // The default plug-in answer cancels; "success" pays with the bill's id as the result, and
        // "fail" gives MLPayException.
        assertTrue(unionPay("up-1", "00").error instanceof MLCancelException);
        assertEquals("unipay_app", bill("up-1").getString("channel"));
        assertEquals(360, bill("up-1").getInt("billTimeout"));
        try {
            PayActivity.setPayResultForTest("success");
            Got paid = unionPay("up-2", "00");
            assertNull(paid.error);
            assertEquals(bill("up-2").getString("id"), paid.value);
            PayActivity.setPayResultForTest("fail");
            assertTrue(unionPay("up-3", "00").error instanceof MLPayException);
        } finally {
            PayActivity.setPayResultForTest(null);
        }
    }

    @Test
    public void sandboxSwitchesTheUnionPayMode() throws Exception {
        MLPayManager.setSandbox(true);
        try {
            assertTrue(MLPayManager.isSandbox());
            unionPay("up-sandbox", "01");
        } finally {
            MLPayManager.setSandbox(false);
        }
    }

    /** The MLUnionPaymentActivity the SDK started from activity, created as Android would. */
    static MLUnionPaymentActivity unionScreen(final Activity activity) throws Exception {
        // A one-element array lets the anonymous Callable keep what it finds; intents for other
        // screens are skipped, and polling continues until the union screen's intent appears.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && intent.getComponent().getClassName().equals(MLUnionPaymentActivity.class.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(MLUnionPaymentActivity.class, started[0]).setup().get();
    }

    @Test
    public void queryOrdersFindsTheBillsOfABillNumberAndChannel() throws Exception {
        // Leaves an unpaid bill q-1, because the default answer cancels the payment.
        pay(param(MLPayParam.Channel.ALIPAY_APP, "q-1"));
        Got all = new Got();
        MLPayManager.queryOrderInBackground("q-1", all.orders());
        List<MLOrder> orders = (List<MLOrder>) all.await().value;
        assertEquals(1, orders.size());
        assertEquals("q-1", orders.get(0).getBillNum());
        assertEquals("unpaid", orders.get(0).getStatus());
        assertEquals(250, orders.get(0).getTotalFee());
        assertEquals(bill("q-1").getString("id"), orders.get(0).getId());

        Got other = new Got();
        // The same bill number under another channel finds nothing: code 101 with "Object not
        // found.".
        MLPayManager.queryOrderInBackground(MLPayParam.Channel.WECHAT_APP, "q-1", other.orders());
        assertEquals(101, other.await().error.getCode());
        assertEquals("Object not found.", other.error.getMessage());
        try {
            // A null bill number throws at once instead of reaching the callback.
            MLPayManager.queryOrderInBackground(null, new Got().orders());
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("billNum"));
        }
    }

    @Test
    public void aFeeOf0OrNoBillNumberIsRefusedBeforeAnyCall() {
        // Count taken beforehand to show that the refused calls added no bill.
        int bills = server.table("_Bill").size();
        MLPayParam free = param(MLPayParam.Channel.ALIPAY_APP, "zero");
        // A fee of 0 throws synchronously with a message naming totalFee, and a null bill number
        // throws NullPointerException naming billNum.
        free.setTotalFee(0);
        try {
            MLPayManager.doPayInBackground(activity(), free, new Got().pay());
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("totalFee"));
        }
        try {
            MLPayManager.doPayInBackground(activity(), param(MLPayParam.Channel.ALIPAY_APP, null), new Got().pay());
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("billNum"));
        }
        assertEquals(bills, server.table("_Bill").size());
    }

    @Test
    public void aServerCodeAndErrReachTheCallback() throws Exception {
        // The first payment creates the bill "twice"; paying again under the same number gets
        // server code 5 with a message naming the number, delivered as MLPayException.
        assertTrue(pay(param(MLPayParam.Channel.ALIPAY_APP, "twice")).error instanceof MLCancelException);
        Got again = pay(param(MLPayParam.Channel.ALIPAY_APP, "twice"));
        assertTrue(again.error instanceof MLPayException);
        assertEquals(5, again.error.getCode());
        assertTrue(again.error.getMessage().contains("twice"));
    }
}
