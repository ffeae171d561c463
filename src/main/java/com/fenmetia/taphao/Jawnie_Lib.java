/*
 * Holds the helpers the screens share and the single way they talk to the server. A screen builds
 * a Jawnie_Lib with its Context for dialogs, checks and photo encoding, and starts an
 * AsyncAccessServer with itself as delegate. The task shows an optional progress dialog and POSTs
 * on a background thread. It then hands the reply body back through processFinish on the main
 * thread, together with the tag it was started with.
 */
package com.fenmetia.taphao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Shared helpers: the server address, dialogs, e-mail check, Base64 photos, and the background
 * request every screen makes.
 */
public class Jawnie_Lib {
    public String URLGEN;
    private Context context;

    public Jawnie_Lib(Context context) {
        this.context = context;
        // URLGEN is the server_url string resource; endpoints are formed by appending a tag such
        // as "login".
        URLGEN = context.getString(R.string.server_url);
    }

    public void showDiag(String title, String message) {
        // A null listener on the OK button means a tap simply dismisses the dialog.
        new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public boolean validateEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG is written at full quality 100; Base64.DEFAULT wraps its output, so the
        // returned string contains line breaks.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * POSTs params to URLGEN + tag and hands the reply body (or {"status":"ERR","message":...})
     * to the delegate with the same tag object.
     */
    public static class AsyncAccessServer extends AsyncTask<Void, Void, String> {
        public interface AsyncResponse {
            void processFinish(String output, String tag_res);
        }

        private AsyncResponse delegate;
        private RequestParams params;
        private Context context;
        private String tag;
        private ProgressDialog progress;

        public AsyncAccessServer(AsyncResponse delegate, RequestParams params, Context context, String tag, boolean showProgress) {
            this.delegate = delegate;
            this.params = params;
            this.context = context;
            this.tag = tag;
            // The dialog is built here and shown in onPreExecute. Without showProgress it stays
            // null, and both the show and the dismiss are skipped.
            if (showProgress) {
                progress = new ProgressDialog(context);
                progress.setMessage("Please wait...");
            }
        }

        @Override
        protected void onPreExecute() {
            if (progress != null) progress.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A one-element array lets the anonymous handler store the reply from inside a final
            // local. SyncHttpClient runs the request and its callbacks on this background thread,
            // so output[0] is already set when the method returns. The static task has no
            // Jawnie_Lib, so it reads server_url itself.
            final String[] output = new String[1];
            new SyncHttpClient().post(context.getString(R.string.server_url) + tag, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    output[0] = response;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                    // Turning a failure into JSON with status ERR lets every delegate parse
                    // success and failure the same way; the message is the Throwable's string
                    // form.
                    HashMap<String, String> err = new HashMap<String, String>();
                    err.put("status", "ERR");
                    err.put("message", String.valueOf(error));
                    output[0] = new JSONObject(err).toString();
                }
            });
            return output[0];
        }

        @Override
        protected void onPostExecute(String output) {
            if (progress != null) progress.dismiss();
            // onPostExecute runs on the main thread, so the dialog is gone before the delegate
            // sees the reply.
            delegate.processFinish(output, tag);
        }
    }
}
