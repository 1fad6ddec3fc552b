/*
 * Serialises a DAPI call into a UTF-8 JSON body by string concatenation and posts it with a JSON
 * content type. The reply body is decoded as UTF-8 text and wrapped in a DAPIResponse. The shorter
 * constructors pass null for the missing snid, token and zid.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.SocialUtil.SNID;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * A DAPI call posted as JSON:
 * {"method":..,"params":{..},"appId":..,"snid":..,"authToken":..,"zid":..}.
 * params is JSON text and authToken arrives already JSON-quoted; both go into the body as they are.
 */
public class DAPIRequest extends BaseRequest<DAPIResponse> {

    private static final Map<String, String> HEADERS = Collections.singletonMap("Content-Type", "application/json");

    public DAPIRequest(String url, String method, String params, String appId, ResponseListener<DAPIResponse> listener) {
        this(url, method, params, appId, null, null, null, listener);
    }

    public DAPIRequest(String url, String method, String params, String appId, SNID snid, String authToken,
                       ResponseListener<DAPIResponse> listener) {
        this(url, method, params, appId, snid, authToken, null, listener);
    }

    public DAPIRequest(String url, String method, String params, String appId, SNID snid, String authToken,
                       String zid, ResponseListener<DAPIResponse> listener) {
        // The body is built once, here, so later session changes do not affect this request.
        super(url, HEADERS, body(method, params, appId, snid, authToken, zid), listener);
    }

    private static byte[] body(String method, String params, String appId, SNID snid, String authToken, String zid) {
        // method, appId, the snid name and zid are quoted and escaped, while params and authToken
        // are joined in raw, so they must already be valid JSON text. A null raw value prints as
        // null. For example, method m, params {} and nothing else give
        // {"method":"m","params":{},"appId":null,"snid":null,"authToken":null,"zid":null}.
        String body = "{\"method\":" + quote(method)
                + ",\"params\":" + params
                + ",\"appId\":" + quote(appId)
                + ",\"snid\":" + quote(snid != null ? snid.name() : null)
                + ",\"authToken\":" + authToken
                + ",\"zid\":" + quote(zid) + "}";
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Gives the JSON literal null, not a quoted string, when value is null.
     */
    private static String quote(String value) {
        return value != null ? JSONObject.quote(value) : "null";
    }

    @Override
    public DAPIResponse parseResponse(HttpEntity entity) throws IOException {
        return new DAPIResponse(EntityUtils.toString(entity, "UTF-8"));
    }
}
