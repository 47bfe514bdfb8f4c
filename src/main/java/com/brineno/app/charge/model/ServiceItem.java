package com.brineno.app.charge.model;

/**
 * A group of an operator's services: its title and the JSON text of its services.
 */
public class ServiceItem {

    public String title;
    public String details;
    public String operatorName;
}
