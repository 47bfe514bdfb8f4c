package com.brineno.app.charge.item;

/**
 * One service of an operator's group: its name and the code to dial.
 */
public class ServiceItem {

    public String name;
    public String code;
    public String operatorName;
    public boolean isUssdCode;
}
