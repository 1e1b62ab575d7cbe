/*
 * Plain holder of an agent's name, category and route as text, with accessors and no logic; the
 * no-argument constructor leaves all three null.
 */
package com.apps.intersofteagles.myherd.POJOs;

/**
 * A field agent of a company.
 */
public class Agents {
    /**
     * Nothing here parses or checks these values.
     */
    private String name, category, route;

    public Agents() {
    }

    public Agents(String name, String category, String route) {
        this.name = name;
        this.category = category;
        this.route = route;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
