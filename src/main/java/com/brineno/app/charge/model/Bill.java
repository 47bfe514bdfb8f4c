package com.brineno.app.charge.model;

/**
 * One row of the bill table.
 */
public class Bill {

    public int id;
    /**
     * The row's status, "100" for success.
     */
    public String status;
    public String tranId;
    public String billType;
    public String billAmount;
    public String billId;
    public String paymentId;
    public String date;
    public boolean isOffline;
    /**
     * The list's selection mode: "0" normal, "1" selection, "2" all marked, "3" none marked.
     */
    public String filter;
}
