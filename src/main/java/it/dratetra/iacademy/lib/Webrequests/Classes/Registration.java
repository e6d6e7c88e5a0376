/*
 * Builds a registration request body with every user field inside a nested "user" object and
 * stores the serialized text in mJsonBody. Country and language are not passed in; they come from
 * the device's default locale.
 */
package it.dratetra.iacademy.lib.Webrequests.Classes;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration {
    public String mJsonBody;

    public Registration(String username, String firstname, String lastname, String email, String password, String passwordConfirmation) {
        JSONObject bodyobjectJson = new JSONObject();
        JSONObject userobjectJson = new JSONObject();
        try {
            userobjectJson.put("username", username);
            userobjectJson.put("firstname", firstname);
            userobjectJson.put("lastname", lastname);
            userobjectJson.put("email", email);
            Locale mLocale = Locale.getDefault();
            // Only the language code is checked, so any German locale gives DE for both fields
            // whatever its region (de_AT yields DE), while every other language, fr_FR for
            // example, yields EN.
            if (mLocale.getLanguage().toLowerCase().startsWith("de")) {
                userobjectJson.put("country", "DE");
                userobjectJson.put("lang", "DE");
            } else {
                userobjectJson.put("country", "EN");
                userobjectJson.put("lang", "EN");
            }
            userobjectJson.put("password", password);
            userobjectJson.put("password_confirmation", passwordConfirmation);
            bodyobjectJson.put("user", userobjectJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mJsonBody = bodyobjectJson.toString();
    }
}
