package app.evrivex.pecco.com.pecpayment.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a key request; it carries the same fields as an init answer.
 */
public class PaymentKeyResponse extends PaymentInitResponse {
    public PaymentKeyResponse(JSONObject data) throws JSONException {
        super(data);
    }
}
