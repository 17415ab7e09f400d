/*
 * Lets the user pick a profile picture and saves it to an app-private file named by the caller.
 * The caller passes the file name, a title and a message as extras, and setupDialog shows them
 * with any picture already in that file. The camera and gallery buttons start an outside activity,
 * and onActivityResult passes the returned image to cropPict. The crop activity returns a 128×128
 * bitmap, which is kept in srcBmp. OK writes srcBmp to the file and returns its absolute path
 * under KEY_IMG_FILE; cancel returns an empty path with RES_CANCEL.
 */
package com.evrofen.lib326;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SetUserPictActivity extends SherlockActivity {

  public SetUserPictActivity() {
  }

  // 返り値
  public final static int RES_CANCEL = 0;
  /**
   * RES_OK is also returned when nothing was saved, so callers test the KEY_IMG_FILE path for
   * emptiness.
   */
  public final static int RES_OK = 1;
  public final static int PICT_DIALOG = 109;

  // 入力パラメータのキー
  public final static String KEY_TITLE = "dlg_title";
  public final static String KEY_MSG = "dlg_msg";
  public final static String KEY_IMG_FILE = "img_file";

  // IMAGE
  protected static final int REQUEST_GET_CAMERA = 1;// 写真を撮る
  /**
   * The request codes tell onActivityResult which outside activity is answering.
   */
  protected static final int REQUEST_GET_GALLERY = 2;// アルバムから選ぶ
  private static final int REQUEST_CROP_PICK = 3;
  /**
   * Target Uri handed to the camera; the camera branch of onActivityResult crops from it first.
   */
  private Uri mImageUri;

  private String myPictfileName;
  private String mTitle;
  private String mMsg;
  
  private ImageView imgUserPict;
  private TextView txvTitle;
  private FrameLayout lineTitle;
  private TextView txvMsg;
  private Button btnSetPictCamera;
  private Button btnSetPictGallery;
  private Button btnOK;
  private Button btnCancel;
  /**
   * Cropped bitmap waiting for OK to save it; null until a crop result arrives.
   */
  private Bitmap srcBmp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_set_user_pict);

    Intent dlgIntent = this.getIntent();
    myPictfileName = dlgIntent.getStringExtra(KEY_IMG_FILE);
    mTitle = dlgIntent.getStringExtra(KEY_TITLE);
    mMsg = dlgIntent.getStringExtra(KEY_MSG);

    imgUserPict = (ImageView) this.findViewById(R.id.imgUserPict);
    txvTitle = (TextView) this.findViewById(R.id.tx_title);
    lineTitle = (FrameLayout) this.findViewById(R.id.line_title);
    txvMsg = (TextView) this.findViewById(R.id.tx_msg);

    this.setupDialog();

    // 「カメラ」
    btnSetPictCamera = (Button) this.findViewById(R.id.btnSetPictCamera);
    btnSetPictCamera.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        String dirname = getApplication().getPackageName();
        // The Uri comes from FileUtils326 and is passed as EXTRA_OUTPUT, so the camera app writes
        // its photo to that location.
        mImageUri = FileUtils326.getOutpuPictFileUri(dirname,"face",".jpg", true);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, REQUEST_GET_CAMERA);
      }
    });

    // 「アルバム」
    // 設定
    btnSetPictGallery = (Button) this.findViewById(R.id.btnSetPictGallery);
    btnSetPictGallery.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // ギャラリーインテントを呼ぶ
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_GET_GALLERY);
      }
    });

    btnOK = (Button) this.findViewById(R.id.ok);
    btnOK.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        FileOutputStream stream = null;
        Intent retIntent = new Intent();
        // With no picture chosen, the saved file stays as it is and no file is returned.
        if (srcBmp == null) {
          setResult(RES_OK, retIntent.putExtra(KEY_IMG_FILE, ""));
          finish();
          return;
        }
        try {
          stream = getApplicationContext().openFileOutput(
              myPictfileName,
              Context.MODE_PRIVATE);
          // The format follows the name: "face.png" has ".png" at index 4 and is saved as PNG,
          // while "face.jpg" gives -1 and is saved as JPEG, both at quality 100.
          if (myPictfileName.indexOf(".png") > 0)
            srcBmp.compress(CompressFormat.PNG, 100, stream);
          else
            srcBmp.compress(CompressFormat.JPEG, 100, stream);

          stream.flush();
          // getFileStreamPath resolves the same private file openFileOutput wrote, giving the path
          // handed back to the caller.
          File outFile = getFileStreamPath(myPictfileName);
          retIntent.putExtra(KEY_IMG_FILE, outFile.getAbsolutePath());

          Log.d("SAVE-PICT-PATH", outFile.getAbsolutePath());
        } catch (Exception e) {
          // A failed write still finishes with RES_OK, but with an empty path.
          retIntent.putExtra(KEY_IMG_FILE, "");
        } finally {
          if (stream != null)
            try {
              stream.close();
            } catch (Exception e) {
            }
        }

        setResult(RES_OK, retIntent);

        finish();
      }
    });

    btnCancel = (Button) this.findViewById(R.id.cancel);
    btnCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Intent retIntent = new Intent();
        retIntent.putExtra(KEY_IMG_FILE, "");
        setResult(RES_CANCEL, retIntent);

        finish();
      }
    });    
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    
    // A reused activity takes the new extras, and setIntent makes getIntent return them;
    // setupDialog then redraws title, message and stored picture.
    myPictfileName = intent.getStringExtra(KEY_IMG_FILE);
    mTitle = intent.getStringExtra(KEY_TITLE);
    mMsg = intent.getStringExtra(KEY_MSG);

    this.setIntent(intent);
    this.setupDialog();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  // 回転時にカメラ起動中のImageURIを保持
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(mImageUri != null) {
      outState.putString("mImageUri", mImageUri.toString());
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if( savedInstanceState.containsKey("mImageUri") )
      mImageUri = Uri.parse(savedInstanceState.getString("mImageUri"));
  }  

  private void setupDialog() {
    // An empty or null title hides both the title text and its frame.
    if (TextUtils.isEmpty(mTitle)) {
      txvTitle.setVisibility(View.GONE);
      lineTitle.setVisibility(View.GONE);
    }
    else {
      txvTitle.setVisibility(View.VISIBLE);
      lineTitle.setVisibility(View.VISIBLE);

      txvTitle.setText(mTitle);
    }

    txvMsg.setText(mMsg);

    InputStream in = null;
    try {
      in = openFileInput(myPictfileName);
      final Bitmap backBitmap = BitmapFactory.decodeStream(in);
      imgUserPict.setImageBitmap(backBitmap);
    } catch (Exception e) {
      imgUserPict.setImageResource(R.drawable.user_default_pic);
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (Exception e) {
        }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case REQUEST_GET_CAMERA: // カメラからファイル
      if (resultCode == RESULT_OK) {
        // The photo written to mImageUri is cropped first. If starting that crop fails, the Uri
        // the camera returned in data is tried. If that also fails or is absent, a toast is shown
        // and the gallery is opened instead.
        if (!cropPict(mImageUri)) {
          if (data != null && data.getData() != null) {
            mImageUri = data.getData();
            if (!cropPict(mImageUri)) {
              Toast.makeText(this, R.string.err_crop_from_camera,
                  Toast.LENGTH_LONG).show();
              btnSetPictGallery.performClick();
            }
          }
          else {
            Toast.makeText(this, R.string.err_crop_from_camera,
                Toast.LENGTH_LONG).show();
            btnSetPictGallery.performClick();
          }
        }
      }
      break;
    case REQUEST_GET_GALLERY: // ギャラリー
      if (resultCode == RESULT_OK) {
        Uri uri = data.getData();
        if (!cropPict(uri)) {
          Toast.makeText(this, R.string.err_crop,
              Toast.LENGTH_SHORT).show();
        }
      }
      break;
    case REQUEST_CROP_PICK:
      if (resultCode == RESULT_OK) {
        try {
          // With return-data set, the crop activity puts the bitmap in the "data" extra; missing
          // extras fall to the catch, which shows the default picture.
          srcBmp = data.getExtras().getParcelable("data");
          imgUserPict.setImageBitmap(srcBmp);
        } catch (Exception e) {
          imgUserPict.setImageResource(R.drawable.user_default_pic);
        }
      }
      break;
    }
  }

  private Boolean cropPict(Uri pictUri) {
    Intent intent;
    
    // Returns false only when building or starting the crop intent throws, for example when no
    // activity handles the crop action; a crop the user cancels still counts as true.
    Boolean ret = true;
    try {
      intent = new Intent("com.android.camera.action.CROP");
      intent.setDataAndType(pictUri, "image/*");
      // Asks for a 128 by 128 square (aspect 1:1), scaled, with the bitmap returned in the result
      // instead of written to a file.
      intent.putExtra("outputX", 128);
      intent.putExtra("outputY", 128);
      intent.putExtra("aspectX", 1); 
      intent.putExtra("aspectY", 1);
      intent.putExtra("scale",true);
      intent.putExtra("noFaceDetection",true);
      intent.putExtra("return-data", true);
      startActivityForResult(intent, REQUEST_CROP_PICK);
    } catch (Exception e) {
      // This Log is the package's own wrapper, which logs a placeholder if getMessage() is null.
      Log.d("linkle_crop", e.getMessage());
      ret = false;
    }
    
    return ret;
  }
}
