// Stand-in for the Tencent WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq: called members only.
package com.tencent.mm.sdk.modelbase;

/**
 * A request sent to the WeChat app through IWXAPI.sendReq.
 */
public abstract class BaseReq {
}
