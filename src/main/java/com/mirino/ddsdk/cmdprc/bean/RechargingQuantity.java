/*
 * Holds a preset recharge amount with its price, market price and discount. Lists of them are put
 * in order by the server's sort field.
 */
package com.mirino.ddsdk.cmdprc.bean;

/**
 * A preset recharge amount of /v1/goodsRecharge/showListData. Sorted by sort, the server's order.
 */
public class RechargingQuantity implements Comparable<RechargingQuantity> {
    private String id;
    private String price;
    private String marketPrice;
    private String discount;
    private int sort;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getDiscount() {
        return discount;
    }

    @Override
    public int compareTo(RechargingQuantity other) {
        // Integer.compare cannot overflow the way subtracting two sort values could, and equal
        // sort values compare as 0.
        return Integer.compare(sort, other.sort);
    }
}
