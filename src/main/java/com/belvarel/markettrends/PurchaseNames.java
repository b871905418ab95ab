/*
 * Maps product id strings to fixed purchase tiers with display names, and falls back to an
 * UNSUPPORTED entry whose id and name are both n/a.
 */
package com.belvarel.markettrends;

enum PurchaseNames {
    UNSUPPORTED("n/a", "n/a"), WOODEN("purchase10", "wooden"), BRONZE("purchase25", "bronze"),
    SILVER("purchase75", "silver"), GOLD("purchase150", "gold");

    private final String productId;
    private final String displayName;

    PurchaseNames(String productId, String displayName) {
        this.productId  = productId;
        this.displayName = displayName;
    }

    /**
     * Scans the values in declaration order, so a null or unknown id matches nothing and returns
     * UNSUPPORTED, as does the literal id n/a.
     */
    static PurchaseNames fromProductId(String productId) {
        for (PurchaseNames name : PurchaseNames.values()) {
            if (name.getProductId().equals(productId)) {
                return name;
            }
        }
        return PurchaseNames.UNSUPPORTED;
    }

    String getProductId() {
        return productId;
    }

    String getDisplayName() {
        return displayName;
    }
}
