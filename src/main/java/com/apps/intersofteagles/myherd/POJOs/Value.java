package com.apps.intersofteagles.myherd.POJOs;

/**
 * A labelled figure for charts and statistics: value is the main amount (litres), value2 a second
 * one (money) where a query gives two.
 */
public class Value {
    private String label;
    private float value, value2;

    public Value() {
    }

    public Value(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public Value(String label, float value, float value2) {
        this.label = label;
        this.value = value;
        this.value2 = value2;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getValue2() {
        return value2;
    }

    public void setValue2(float value2) {
        this.value2 = value2;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
