/*
 * Runs a caller-supplied job as an AsyncTask. The optional pre step runs before the background
 * work, the parse callback runs on the background thread, and the post callback gets the parsed
 * value afterwards on the UI thread. Each callback is skipped when it is null.
 */
package com.brinoren.iptv.standard.utils;

import android.os.AsyncTask;

public class AwaitTask<T> extends AsyncTask<Void, Void, T> {

    public interface PreExecute {
        void preExecute();
    }

    public interface PostCallBack<T> {
        void onPost(T object);
    }

    public interface ParseCallBack<T> {
        T onParse();
    }

    private PreExecute preExecute;
    private PostCallBack<T> postCallBack;
    private ParseCallBack<T> parseCallBack;

    /**
     * Leaves the pre step unset, so onPreExecute does nothing.
     */
    public AwaitTask(ParseCallBack<T> parseCallBack, PostCallBack<T> postCallBack) {
        this.parseCallBack = parseCallBack;
        this.postCallBack = postCallBack;
    }

    public AwaitTask(PreExecute preExecute, ParseCallBack<T> parseCallBack, PostCallBack<T> postCallBack) {
        this.preExecute = preExecute;
        this.parseCallBack = parseCallBack;
        this.postCallBack = postCallBack;
    }

    @Override
    protected void onPreExecute() {
        if (preExecute != null) {
            preExecute.preExecute();
        }
    }

    @Override
    protected T doInBackground(Void... params) {
        // This stays null without a parse callback, and onPost then receives null.
        T result = null;
        if (parseCallBack != null) {
            result = parseCallBack.onParse();
        }

        return result;
    }

    @Override
    protected void onPostExecute(T result) {
        if (postCallBack != null) {
            this.postCallBack.onPost(result);
        }
    }
}
