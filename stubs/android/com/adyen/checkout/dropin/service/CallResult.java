/*
 * Stand-in for Adyen checkout 3.x, which no registry here serves: only the members this SDK calls.
 */
package com.adyen.checkout.dropin.service;

/**
 * What a DropInService answers: FINISHED with the result, or ERROR with its message.
 */
public class CallResult {
    public enum ResultType { FINISHED, ERROR }

    private final ResultType type;
    private final String content;

    public CallResult(ResultType type, String content) {
        this.type = type;
        this.content = content;
    }

    public ResultType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
