package com.tortelix.referearn.model;

import java.io.Serializable;

/**
 * A product, or a lead on one. For leads, cost holds the lead date and referrel the status text.
 */
public class ItemModel implements Serializable {
    private String id, lead_id, name, desc, cost, referrel, color;
    private String follow_date = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLead_id() {
        return lead_id;
    }

    public void setLead_id(String lead_id) {
        this.lead_id = lead_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getReferrel() {
        return referrel;
    }

    public void setReferrel(String referrel) {
        this.referrel = referrel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFollow_date() {
        return follow_date;
    }

    public void setFollow_date(String follow_date) {
        this.follow_date = follow_date;
    }
}
