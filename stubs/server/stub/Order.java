// Part of the stand-in for the charge web service (see ChargeServer): one order it has accepted
// and keeps until the JVM ends.
package stub;

import java.util.List;
import java.util.Map;

public class Order {

    public String orderHash;
    /** The authority handed to the card-payment screen. */
    public String token;
    /** The receipt kind the app switches on: "TopUp", the product id of a pin or card ("CC-MCI-10000"), "Bill" or "INTERNET". */
    public String type;
    public long amount;
    public boolean paid;
    /** The form fields the app posted with the order. */
    public Map<String, String> fields;
    public String redirectUrl;

    /** products.type, products.name and products.details of the receipt. */
    public String productType;
    public String productName;
    public Object details;
    public String refId;
    public String date;

    /** The receipt (paid) or the failure (unpaid) in the shape the app's verify callers read. */
    Map<String, Object> result() {
        Map<String, Object> json;
        if (paid) {
            Map<String, Object> products = ChargeServer.object("type", productType, "name", productName,
                    "price", amount, "count", 1L, "details", details);
            json = ChargeServer.object("status", "Success", "Type", type, "orderHash", orderHash,
                    "refId", refId, "date", date, "products", products);
            json.put("data", ChargeServer.object("Status", "Success", "Type", type, "refId", refId,
                    "date", date, "products", products));
        } else {
            String message = "\u067e\u0631\u062f\u0627\u062e\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.";
            json = ChargeServer.object("status", "Failed", "Type", type, "orderHash", orderHash,
                    "errorMessage", message);
            json.put("data", ChargeServer.object("Status", "Failed", "Type", type, "errorMessage", message));
        }
        return json;
    }

    /** Pins and cards are issued only once the order is paid. */
    @SuppressWarnings("unchecked")
    boolean needsPins() {
        return details instanceof List && ((List<Object>) details).isEmpty();
    }
}
