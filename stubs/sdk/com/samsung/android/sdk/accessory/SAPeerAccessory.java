/*
 * Stand-in for com.samsung.android.sdk.accessory.SAPeerAccessory of the Samsung Accessory SDK (a jar from
 * Samsung Developers, served by no registry): the watch a peer agent runs on.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    String product_id, name;

    public SAPeerAccessory(String product_id, String name) {
        this.product_id = product_id;
        this.name = name;
    }

    public String getProductId() {
        return product_id;
    }

    public String getName() {
        return name;
    }
}
