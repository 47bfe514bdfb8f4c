/*
 * Holds the fields of a session answer's data object, read once in the constructor and only
 * exposed through getters. getString throws JSONException when any of the seven keys is missing.
 * The base manager catches that and sends its listeners the error answer with code -1, so a partly
 * filled response never reaches them.
 */
package app.evrivex.pecco.com.pecpayment.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's answer to a session request: the merchant, the amount and the public key that
 * encrypts the card data.
 */
public class RootCheckResponse {
    final String publicKey, title, amount, logoUrl, token, terminalId, merchantId;

    public RootCheckResponse(JSONObject data) throws JSONException {
        publicKey = data.getString("publicKey");
        title = data.getString("title");
        amount = data.getString("amount");
        logoUrl = data.getString("logoUrl");
        token = data.getString("token");
        terminalId = data.getString("terminalId");
        merchantId = data.getString("merchantId");
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getToken() {
        return token;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }
}
