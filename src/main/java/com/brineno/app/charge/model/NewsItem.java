package com.brineno.app.charge.model;

/**
 * One row of the news table.
 */
public class NewsItem {

    public int id;
    public String title;
    public String content;
    /**
     * is_read, "1" once opened.
     */
    public String isRead;
    public String date;
}
