// Stand-in for the in-app billing helper's purchase record.
package com.LorreLia.CamerLender.billing;

public class Event {
    private final String sku;

    Event(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
