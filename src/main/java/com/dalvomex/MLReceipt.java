/*
 * Carries a purchase's data and signature unchanged and turns them into the JSON body sent for
 * verification.
 */
package com.dalvomex;

import com.dalvomex.utils.JSONDelegate;

import org.json.JSONObject;

/**
 * A store purchase receipt to be checked by the server (ReceiptCommandCreator.constructVerify,
 * POST IAP/Verify): the purchase data exactly as the store returned it, and the store's signature
 * over it.
 */
public class MLReceipt {

  private String purchaseData;
  private String signature;

  public MLReceipt(String purchaseData, String signature) {
    this.purchaseData = purchaseData;
    this.signature = signature;
  }

  /**
   * The request body of the verify call.
   */
  JSONObject toRest() {
    // putIfNotNull leaves out null values, so a receipt built with a null signature sends only
    // "purchaseData".
    return new JSONDelegate()
        .putIfNotNull("purchaseData", purchaseData)
        .putIfNotNull("signature", signature)
        .build();
  }
}
