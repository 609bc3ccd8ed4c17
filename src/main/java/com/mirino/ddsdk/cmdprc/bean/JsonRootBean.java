package com.mirino.ddsdk.cmdprc.bean;

/**
 * Envelope of every billing server answer: success, data, and codeMsg when success is false.
 */
public class JsonRootBean<T> {
    private boolean success;
    private String codeMsg;
    private T data;

    public boolean getSuccess() {
        return success;
    }

    public String getCodeMsg() {
        return codeMsg;
    }

    public T getData() {
        return data;
    }
}
