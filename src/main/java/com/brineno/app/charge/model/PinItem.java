package com.brineno.app.charge.model;

/**
 * One row of the pin table, as the pin, gift card and antivirus lists show it.
 */
public class PinItem {

    public int id;
    /**
     * The row's status, "100" for success.
     */
    public String status;
    public String tranId;
    /**
     * pin_product_kind, e.g. "CC-MCI-10000".
     */
    public String productKind;
    public String productName;
    public String unitAmount;
    public String count;
    public String pin;
    public String serial;
    public String date;
    public boolean isOffline;
    /**
     * The list's selection mode: "0" normal, "1" selection, "2" all marked, "3" none marked.
     */
    public String mode;
}
