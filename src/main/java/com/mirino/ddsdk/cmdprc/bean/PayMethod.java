package com.mirino.ddsdk.cmdprc.bean;

/**
 * A pay method of /v1/payment/payTypeList. Sorted by sort, the server's order.
 */
public class PayMethod implements Comparable<PayMethod> {
    private String id;
    private String name;
    private String payType;
    private String logo;
    /**
     * Region of the drop-in's account, for example "UNITED_STATES".
     */
    private String state;
    private int sort;
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPayType() {
        return payType;
    }

    public String getLogo() {
        return logo;
    }

    public String getState() {
        return state;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(PayMethod other) {
        return Integer.compare(sort, other.sort);
    }
}
