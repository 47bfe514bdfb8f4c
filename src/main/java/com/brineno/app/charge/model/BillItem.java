/*
 * Holds one fine's fields as text, plus its list position, the list's total count and whether it
 * is checked.
 */
package com.brineno.app.charge.model;

/**
 * One car fine of an inquiry's answer.
 */
public class BillItem {

    public String description;
    public String amount;
    public String datetime;
    public String type;
    public String city;
    public String location;
    public String billId;
    public String paymentId;
    public int position;
    public int totalCount;
    public boolean checked;
}
