/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. The app's AsyncTask; hands every step on to android.os.AsyncTask.
 */
package com.android.volley.misc;

/**
 * Passes on only execute and four callbacks; progress updates and cancel, which
 * android.os.AsyncTask offers, are not passed through.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private final android.os.AsyncTask<Params, Progress, Result> task =
            new android.os.AsyncTask<Params, Progress, Result>() {
                @Override
                protected Result doInBackground(Params... params) {
                    return AsyncTask.this.doInBackground(params);
                }

                @Override
                protected void onPreExecute() {
                    AsyncTask.this.onPreExecute();
                }

                @Override
                protected void onPostExecute(Result result) {
                    AsyncTask.this.onPostExecute(result);
                }

                @Override
                protected void onCancelled(Result result) {
                    AsyncTask.this.onCancelled(result);
                }
            };

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        task.execute(params);
        return this;
    }
}
