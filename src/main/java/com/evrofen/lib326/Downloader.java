/*
 * Downloads one URL into saveFile on a background thread and reports the outcome to a Handler.
 * onPreExecute optionally shows a ProgressDialog and builds the response handler that streams the
 * body to disk. doInBackground runs a GET through DefaultHttpClient with that handler, and
 * onPostExecute dismisses the dialog and posts a Bundle of STATUS, SUCCESS and RESPONSE. Status
 * and error text live in fields written on the worker thread and read after it ends, so callback
 * and setDialogRequired must be called before execute to take effect.
 */
package com.evrofen.lib326;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader extends AsyncTask<Void, Void, Void> {
    /**
     * Reported in STATUS when downloadUrl cannot be parsed as a URI.
     */
    private static final int STATUS_BAD_REQUEST = 400;
    /**
     * Reported in STATUS when the request or the body copy throws, replacing any HTTP code already
     * recorded.
     */
    private static final int STATUS_EX_ERROR = 991;
    private Activity parentActivity = null;
    private String downloadUrl = null;
    private File saveFile = null;
    private ResponseHandler<Void> responseHandler = null;
    private Handler uiHandler = null;
    /**
     * Non-null marks failure: onPostExecute sends SUCCESS false exactly when this has been set.
     */
    private String responseErrorMsg = null;
    private int responseCD = 0;
    private ProgressDialog dialog = null;
    private boolean isDialogRequiredFlag = false;
    /**
     * Keeps onStart from stacking a second dialog when it runs again before onPause.
     */
    private boolean isDialogShow = false;
    private String dialogMsg = null;

    public Downloader(Activity activity, String url, File saveFile) {
        this.parentActivity = activity;
        this.downloadUrl = url;
        this.saveFile = saveFile;
    }

    /**
     * Receives the single result message; with no handler set, the task finishes without reporting
     * anything.
     */
    public void callback(DownloaderCallbackHandler callbackHandler) {
        this.uiHandler = callbackHandler;
    }

    protected boolean isDialogRequired() {
        return this.isDialogRequiredFlag;
    }

    public void setDialogRequired(boolean required, String message) {
        this.isDialogRequiredFlag = required;
        this.dialogMsg = message;
    }

    /**
     * Runs from onPreExecute, and shows a dialog only when one was requested and none is showing.
     */
    public void onStart() {
        if (!this.isDialogShow && this.isDialogRequiredFlag) {
            this.dialog = new ProgressDialog(this.parentActivity);
            this.dialog.setMessage(this.dialogMsg);
            this.dialog.show();
            this.isDialogShow = true;
        }
    }

    /**
     * With no dialog showing it only clears the flag, so repeat calls change nothing.
     */
    public void onPause() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.isDialogShow = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onStart();
        // Built here on the UI thread but invoked on the worker thread by client.execute, and it
        // reports only through the outer fields.
        this.responseHandler = new ResponseHandler<Void>() {
            @Override
            public Void handleResponse(HttpResponse response) throws IOException {
                StatusLine statusLine = response.getStatusLine();
                // Recorded before the body is read so the error messages below can include the
                // HTTP code.
                Downloader.this.responseCD = statusLine.getStatusCode();
                Log.d("HttpTask", "Response CD:" + Downloader.this.responseCD);
                HttpEntity entity = response.getEntity();
                // Any response with a body is written to saveFile and leaves responseErrorMsg
                // null, whatever its status code.
                if (entity != null) {
                    try {
                        InputStream instream = entity.getContent();
                        BufferedInputStream bis = new BufferedInputStream(instream, 10240);
                        // Passing false truncates an existing file; input, output and copy buffer
                        // are all 10240 bytes.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(Downloader.this.saveFile, false), 10240);
                        byte[] buf = new byte[10240];
                        while (true) {
                            int b = bis.read(buf);
                            if (-1 == b) {
                                break;
                            }
                            bos.write(buf, 0, b);
                        }
                        bos.flush();
                        bos.close();
                        bis.close();
                    } catch (IOException ex) {
                        // The message keeps the real HTTP code before responseCD is replaced with
                        // STATUS_EX_ERROR.
                        Downloader.this.responseErrorMsg = "Error - " + Downloader.this.responseCD + " " + ex.getMessage();
                        Downloader.this.responseCD = Downloader.STATUS_EX_ERROR;
                    }
                } else {
                    // With no entity, the failure keeps the HTTP code in responseCD and carries
                    // the reason phrase.
                    Downloader.this.responseErrorMsg = "Error - " + Downloader.this.responseCD + " " + statusLine.getReasonPhrase();
                }
                return null;
            }
        };
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A fresh client per task, whose connection manager the finally block shuts down on every
        // path, including the returns.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            try {
                // A malformed URL jumps to the outer catch; for example, it yields STATUS 400,
                // SUCCESS false and RESPONSE "Error - 400 " plus the parser message.
                URI uri = new URI(this.downloadUrl);
                Log.d("HttpTask", "URL is OK");
                HttpGet getData = new HttpGet(uri);
                Log.d("Downloader", "Start to Get");
                try {
                    // Blocks on this worker thread while responseHandler consumes the response.
                    client.execute(getData, this.responseHandler);
                } catch (ClientProtocolException ex) {
                    this.responseCD = STATUS_EX_ERROR;
                    this.responseErrorMsg = "Error - " + ex.getMessage();
                    ex.printStackTrace();
                } catch (IOException ex2) {
                    this.responseCD = STATUS_EX_ERROR;
                    this.responseErrorMsg = "Error - " + ex2.getMessage();
                    ex2.printStackTrace();
                }
                // Results travel through the fields, not the return value.
                return null;
            } catch (URISyntaxException syntaxEx) {
                syntaxEx.printStackTrace();
                this.responseCD = STATUS_BAD_REQUEST;
                this.responseErrorMsg = "Error - " + this.responseCD + " " + syntaxEx.getMessage();
                return null;
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is dismissed before the handler is notified.
        onPause();
        if (this.uiHandler != null) {
            Bundle bundle = new Bundle();
            // Keys must match DownloaderCallbackHandler.handleMessage: STATUS is always set, and
            // RESPONSE only accompanies SUCCESS false.
            bundle.putInt("STATUS", this.responseCD);
            if (this.responseErrorMsg != null) {
                bundle.putBoolean("SUCCESS", false);
                bundle.putString("RESPONSE", this.responseErrorMsg);
            } else {
                bundle.putBoolean("SUCCESS", true);
            }
            Message msg = this.uiHandler.obtainMessage();
            msg.setData(bundle);
            this.uiHandler.sendMessage(msg);
        }
        super.onPostExecute(result);
    }
}
