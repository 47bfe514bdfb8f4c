package com.brineno.app.charge.model;

/**
 * One row of the topup or internet_package table.
 */
public class TopUpItem {

    public int id;
    /**
     * The row's status, "100" for success.
     */
    public String status;
    public String tranId;
    public String operator;
    /**
     * package_id, "id;ussdCode".
     */
    public String packageId;
    public String packageName;
    public String amount;
    public String cellPhone;
    public String date;
    public boolean isOffline;
    /**
     * The list's selection mode: "0" normal, "1" selection, "2" all marked, "3" none marked.
     */
    public String mode;
}
