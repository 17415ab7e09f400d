/*
 * Runs background work behind a horizontal, non-cancelable progress dialog. The dialog is shown
 * before the work starts and dismissed when it finishes or is cancelled. The worker reports
 * through setProgressMessage, setProgressMax and setProgress, each publishing a one-key Bundle
 * that onProgressUpdate applies on the UI thread. The host calls onPause and onStart so the dialog
 * is dropped and rebuilt with its lifecycle while the task runs.
 */
package com.evrofen.lib326;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public abstract class ProgressAsyncTask<Param, Result> extends
    AsyncTask<Param, Bundle, Result> {

  private ProgressDialog mProgressDialog = null;
  private Context mContext;
  /**
   * True from onPreExecute until onPostExecute or onCancelled; onStart uses it to decide whether
   * to rebuild the dialog.
   */
  private Boolean isShowProgress;
  
  public Boolean getIsShowProgress(){
    return isShowProgress;
  }

  public ProgressAsyncTask(Context context) {
    this.mContext = context;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    showDialog();
    isShowProgress = true;
  }

  @Override
  protected void onProgressUpdate(Bundle... value) {
    super.onProgressUpdate(value);
    // While the host is paused there is no dialog to update.
    if (mProgressDialog == null)
      return;

    // Each publish carries only the key its setter wrote, so just one branch below applies per
    // update.
    Bundle bndl = value[0];
    if (bndl.containsKey("Message"))
      mProgressDialog.setMessage(bndl.getString("Message"));

    if (bndl.containsKey("Max"))
      mProgressDialog.setMax(bndl.getInt("Max", 0));

    if (bndl.containsKey("Progress"))
      mProgressDialog.setProgress(bndl.getInt("Progress", 0));
  }

  @Override
  protected void onPostExecute(Result result) {
    super.onPostExecute(result);
    dismissDialog();
    isShowProgress = false;
  }

  @Override
  protected void onCancelled() {
    dismissDialog();
    isShowProgress = false;
  }

  public void showDialog() {
    // Each call builds a new dialog, so one rebuilt by onStart starts with an empty message and no
    // progress until the next update.
    this.mProgressDialog = new ProgressDialog(mContext);

    this.mProgressDialog.setMessage("");
    this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    this.mProgressDialog.setIndeterminate(false);
    this.mProgressDialog.setCancelable(false);
    this.mProgressDialog.show();
  }

  public void dismissDialog() {
    if (this.mProgressDialog != null) {
      this.mProgressDialog.dismiss();
      this.mProgressDialog = null;
    }
  }

  public void setProgressMessage(String message) {
    if (message == null) {
      message = "";
    }

    Bundle bndl = new Bundle();
    bndl.putString("Message", message);
    super.publishProgress(bndl);
  }

  public void setProgressMax(int value) {
    Bundle bndl = new Bundle();
    bndl.putInt("Max", value);
    super.publishProgress(bndl);
  }

  public void setProgress(int value) {
    Bundle bndl = new Bundle();
    bndl.putInt("Progress", value);
    super.publishProgress(bndl);
  }
  
  public void onPause(){
    if (this.getIsShowProgress())
      this.dismissDialog();
  }
  
  public void onStart(){
    if (this.getIsShowProgress())
      this.showDialog();
  }
}
