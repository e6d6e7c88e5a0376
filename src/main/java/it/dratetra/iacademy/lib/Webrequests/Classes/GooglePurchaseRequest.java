/*
 * Builds the JSON request body for a Google purchase and keeps its serialized text in mJsonBody.
 * The receipt signature, price, currency code and country code go in as given, while the receipt
 * data is sent Base64-encoded from its UTF-8 bytes.
 */
package it.dratetra.iacademy.lib.Webrequests.Classes;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseRequest {

    public String mJsonBody;

    public GooglePurchaseRequest(String receiptData, String receiptSignature, String price, String currencyCode, String countryCode) {
        JSONObject bodyobjectJson = new JSONObject();
        try {
            bodyobjectJson.put("receipt_signature", receiptSignature);
            try {
                // Base64.DEFAULT wraps long output with line breaks, so the encoded receipt can
                // contain newline characters.
                bodyobjectJson.put("receipt_data", Base64.encodeToString(receiptData.getBytes("UTF-8"), Base64.DEFAULT));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bodyobjectJson.put("price", price);
            bodyobjectJson.put("currency_code", currencyCode);
            bodyobjectJson.put("country_code", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = bodyobjectJson.toString();
    }
}
