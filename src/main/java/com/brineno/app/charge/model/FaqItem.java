package com.brineno.app.charge.model;

/**
 * One question of the frequently asked questions.
 */
public class FaqItem {

    public String question;
    public String answer;
    public boolean expanded;
}
