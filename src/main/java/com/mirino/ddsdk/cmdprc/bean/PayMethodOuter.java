/*
 * Wraps the list of pay methods found in the data of /v1/payment/payTypeList. The list can be
 * empty when the server offers none.
 */
package com.mirino.ddsdk.cmdprc.bean;

import java.util.List;

public class PayMethodOuter {
    private List<PayMethod> data;

    public List<PayMethod> getData() {
        return data;
    }
}
