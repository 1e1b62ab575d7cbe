/*
 * Holds one vendor order with a no-argument constructor, a full constructor and a getter and
 * setter per field, and no other logic. Three identifiers sit side by side: id, organization_id
 * and order_id. quantity and cost are doubles, and the other fields are Strings.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * An order the farmer placed with a vendor: item is the item's name, cost the total cost and
 * status the delivery status.
 */
public class V_Order {
    private String id, organization_id, order_id, date, item;
    /**
     * Unlike the other fields these are numeric, so an order built with the empty constructor has
     * 0.0 here rather than null.
     */
    private double quantity, cost;
    /**
     * status is free text; nothing here limits its values.
     */
    private String status;

    public V_Order() {
    }

    /**
     * Arguments follow field order, with quantity before cost.
     */
    public V_Order(String id, String organization_id, String order_id, String date, String item,
                   double quantity, double cost, String status) {
        this.id = id;
        this.organization_id = organization_id;
        this.order_id = order_id;
        this.date = date;
        this.item = item;
        this.quantity = quantity;
        this.cost = cost;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrganization_id() {
        return organization_id;
    }

    public void setOrganization_id(String organization_id) {
        this.organization_id = organization_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
