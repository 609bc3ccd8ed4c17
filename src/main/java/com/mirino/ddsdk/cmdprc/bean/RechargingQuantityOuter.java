/*
 * Wraps the list of preset recharge amounts found in the data of /v1/goodsRecharge/showListData.
 */
package com.mirino.ddsdk.cmdprc.bean;

import java.util.List;

public class RechargingQuantityOuter {
    private List<RechargingQuantity> data;

    public List<RechargingQuantity> getData() {
        return data;
    }
}
