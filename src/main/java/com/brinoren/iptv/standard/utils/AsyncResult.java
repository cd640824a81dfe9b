/*
 * Pairs a string result with an optional object of any type.
 */
package com.brinoren.iptv.standard.utils;

public class AsyncResult {
    String mResult = "";
    Object mExtra = null;

    public AsyncResult(String result, Object extra) {
        mResult = result;
        mExtra = extra;
    }

    public String getResult() {
        return mResult;
    }

    public Object getExtra() {
        return mExtra;
    }

    /**
     * Returns false for both null and the empty string, so "" counts as no result.
     */
    public boolean isResultValid() {
        return mResult != null && !mResult.equals("");
    }
}
