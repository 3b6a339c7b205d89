/*
 * An AsyncTask that holds its target only through a WeakReference, so a running task does not keep
 * that object alive. Each framework callback is final and checks the target first, calling the
 * target-taking overload only when it has not been collected.
 */
package com.elvara.common.android;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target) {
        super();
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPreExecute(target);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        WeakTarget target = mTarget.get();
        // When the target is gone, the background work is skipped and the result is null.
        return target != null ? doInBackground(target, params) : null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }

    protected abstract Result doInBackground(WeakTarget target, Params... params);

    protected void onPreExecute(WeakTarget target) {}

    protected void onPostExecute(WeakTarget target, Result result) {}
}
