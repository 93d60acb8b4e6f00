// Stand-in for the in-app billing helper's inventory: details for every SKU asked for (the stand-in store knows no prices), and the purchases owned.
package com.LorreLia.CamerLender.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inventory {

    public static class SkuDetails {
        private final String sku;

        SkuDetails(String sku) {
            this.sku = sku;
        }

        public String getPrice() {
            return "n/a";
        }

        public String getTitle() {
            return sku;
        }

        public String getDescription() {
            return sku;
        }
    }

    private final Map<String, SkuDetails> details = new HashMap<>();
    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = new HashSet<>(owned);
    }

    void addDetails(List<String> skus) {
        if (skus != null) {
            for (String sku : skus) {
                details.put(sku, new SkuDetails(sku));
            }
        }
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }

    public Event getPurchase(String sku) {
        return owned.contains(sku) ? new Event(sku) : null;
    }
}
