// Part of the stand-in for the charge web service (see ChargeServer): bill and payment ids with
// the mod-11 check digits BillActivity checks (weights 2..7 from the rightmost digit, every digit
// counted). The payment id carries the amount as BillActivity reads it: all but its last five
// digits, times 100.
package stub;

import java.time.LocalDate;

public class Bills {

    static int checkDigit(String digits) {
        int sum = 0;
        int weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 7 ? 2 : weight + 1;
        }
        int rest = sum % 11;
        return rest > 1 ? 11 - rest : 0;
    }

    /** fileId + company code + type digit + check digit. */
    static String billId(String fileId, String companyCode, String billType) {
        String body = fileId + companyCode + billType;
        return body + checkDigit(body);
    }

    /** amount / 100 + year digit + two period digits + own check digit + check with the bill id. */
    static String paymentId(String billId, long amount, int period) {
        int persianYear = LocalDate.now().getYear() - 621;
        String body = (amount / 100) + "" + (persianYear % 10) + String.format("%02d", period);
        body = body + checkDigit(body);
        return body + checkDigit(Long.parseLong(billId) + "" + Long.parseLong(body));
    }

    /** The three checks BillActivity makes, or null with the failure. */
    static String invalid(String billId, String paymentId) {
        if (billId == null || !billId.matches("[0-9]{3,18}")) {
            return "\u0634\u0646\u0627\u0633\u0647 \u0642\u0628\u0636 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.";
        }
        if (paymentId == null || !paymentId.matches("[0-9]{6,18}")) {
            return "\u0634\u0646\u0627\u0633\u0647 \u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.";
        }
        int billLength = billId.length(), paymentLength = paymentId.length();
        if (checkDigit(billId.substring(0, billLength - 1)) != billId.charAt(billLength - 1) - '0') {
            return "\u0634\u0646\u0627\u0633\u0647 \u0642\u0628\u0636 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.";
        }
        if (checkDigit(paymentId.substring(0, paymentLength - 2)) != paymentId.charAt(paymentLength - 2) - '0') {
            return "\u0634\u0646\u0627\u0633\u0647 \u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.";
        }
        String joined = Long.parseLong(billId) + "" + Long.parseLong(paymentId.substring(0, paymentLength - 1));
        if (checkDigit(joined) != paymentId.charAt(paymentLength - 1) - '0') {
            return "\u0634\u0646\u0627\u0633\u0647 \u0642\u0628\u0636 \u0648 \u067e\u0631\u062f\u0627\u062e\u062a \u0628\u0627 \u0647\u0645 \u0646\u0645\u06cc \u062e\u0648\u0627\u0646\u0646\u062f.";
        }
        return null;
    }

    static long amount(String paymentId) {
        return Long.parseLong(paymentId.substring(0, paymentId.length() - 5)) * 100;
    }

    /** The bill type is the second-to-last digit of the bill id. */
    static String type(String billId) {
        return billId.substring(billId.length() - 2, billId.length() - 1);
    }
}
