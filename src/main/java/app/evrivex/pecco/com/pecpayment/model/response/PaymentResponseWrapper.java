package app.evrivex.pecco.com.pecpayment.model.response;

/**
 * One answer of the card gateway: the parsed data of a session request (null for a payment answer
 * or an error) and, for a payment answer, the gateway's encrypted receipt.
 */
public class PaymentResponseWrapper {
    final Object data;
    final String enData;

    public PaymentResponseWrapper(Object data, String enData) {
        this.data = data;
        this.enData = enData;
    }

    public Object getData() {
        return data;
    }

    public String getEnData() {
        return enData;
    }
}
