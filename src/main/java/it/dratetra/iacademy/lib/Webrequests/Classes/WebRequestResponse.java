/*
 * Parses a JSON server reply into a three-way status plus field error messages. A "status" of
 * exactly "success" gives SUCCES and any other string gives FAILED. For FAILED replies, each array
 * under "errors" becomes one joined message in mErrorList.
 */
package it.dratetra.iacademy.lib.Webrequests.Classes;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebRequestResponse {
    public enum STATUS{
        SUCCES,
        FAILED,
        UNDEFINED
    }
    public STATUS mStatus;
    public HashMap<String, String>  mErrorList=new HashMap<>();

    public WebRequestResponse(String body) {
        try {
            JSONObject jsonobject = new JSONObject(body);
            String status=jsonobject.getString("status");
            if(status.equals("success")) {
                mStatus=STATUS.SUCCES;
            }else{
                mStatus=STATUS.FAILED;
            }
            if(mStatus== STATUS.FAILED){
                JSONObject errors=jsonobject.getJSONObject("errors");
                Iterator<String>  keys=errors.keys();
                while(keys.hasNext()){
                    String ja_key=keys.next();
                    String ja_error="";
                    // Non-array error values are skipped. An array such as "email": ["is
                    // taken","is invalid"] becomes the entry email → "is taken, is invalid".
                    if(errors.get(ja_key) instanceof JSONArray) {
                        JSONArray ja_errors=(JSONArray) errors.get(ja_key);
                        for(int i=0;i<ja_errors.length();i++){
                            if(i==0) {
                                ja_error=ja_errors.getString(i);
                            }else{
                                ja_error+=", "+ja_errors.getString(i);
                            }
                        }
                        mErrorList.put(ja_key,ja_error);
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON, a missing status, or a failed reply without an errors object all end
            // here with UNDEFINED. Any entries already added to mErrorList are kept.
            mStatus=STATUS.UNDEFINED;
        }
    }
}
