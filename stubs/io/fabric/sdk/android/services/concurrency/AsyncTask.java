// Stand-in for Fabric's AsyncTask: a small replacement for the members that the app calls; not the vendor's
// code. It hands on to android.os.AsyncTask: doInBackground runs on a pool thread, onPostExecute on the
// main thread. execute may be called from any thread.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> {

    private final android.os.AsyncTask<Params, Progress, Result> task =
            new android.os.AsyncTask<Params, Progress, Result>() {
                @Override
                protected Result doInBackground(Params... params) {
                    return AsyncTask.this.doInBackground(params);
                }

                @Override
                protected void onPostExecute(Result result) {
                    AsyncTask.this.onPostExecute(result);
                }
            };

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) { }

    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
