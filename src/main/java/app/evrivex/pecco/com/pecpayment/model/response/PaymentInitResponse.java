package app.evrivex.pecco.com.pecpayment.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session answer that also opens a payment session, whose ids go with the card data.
 */
public class PaymentInitResponse extends RootCheckResponse {
    final String sessionId, requestId;

    public PaymentInitResponse(JSONObject data) throws JSONException {
        super(data);
        sessionId = data.getString("sessionId");
        requestId = data.getString("requestId");
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRequestId() {
        return requestId;
    }
}
