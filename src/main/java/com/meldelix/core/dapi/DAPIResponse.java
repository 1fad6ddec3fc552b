/*
 * Wraps the raw reply text and its parsed JSON object. Parsing happens once, in the constructor,
 * and a parse failure is kept as a null object rather than thrown.
 */
package com.meldelix.core.dapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DAPI server's answer: {"success":true,"data":...} or {"success":false,"error":"..."}.
 */
public class DAPIResponse {

    private final String mText;
    private JSONObject mJson;

    public DAPIResponse(String text) {
        mText = text;
        try {
            mJson = new JSONObject(text);
        } catch (JSONException e) {
            mJson = null;
        }
    }

    /**
     * False both for text that is not JSON and for a reply without a success field.
     */
    public boolean isSuccess() {
        return mJson != null && mJson.optBoolean("success", false);
    }

    /**
     * @return the "data" value as text (JSON text for an object or array)
     */
    public String getDataString() throws JSONException {
        return json().get("data").toString();
    }

    public JSONObject getDataJSONObject() throws JSONException {
        return json().getJSONObject("data");
    }

    /**
     * Turns a non-JSON reply into a JSONException at access time, carrying the raw text for
     * diagnosis.
     */
    private JSONObject json() throws JSONException {
        if (mJson == null) {
            throw new JSONException("not a JSON answer: " + mText);
        }
        return mJson;
    }

    /**
     * Returns the raw text, which Zids puts into its error messages.
     */
    @Override
    public String toString() {
        return mText;
    }
}
