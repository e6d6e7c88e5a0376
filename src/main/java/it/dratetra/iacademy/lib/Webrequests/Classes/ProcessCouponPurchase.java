/*
 * Builds the JSON body for redeeming a coupon on a course, adding a fixed client_system of
 * "android" next to the two given values, and stores the serialized text in mJsonBody.
 */
package it.dratetra.iacademy.lib.Webrequests.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessCouponPurchase {
    public String mJsonBody;

    public ProcessCouponPurchase(String courseIdentifier, String couponCode) {
        JSONObject bodyobjectJson = new JSONObject();
        try {
            bodyobjectJson.put("course_identifier", courseIdentifier);
            bodyobjectJson.put("coupon_code", couponCode);
            bodyobjectJson.put("client_system", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = bodyobjectJson.toString();
    }
}
