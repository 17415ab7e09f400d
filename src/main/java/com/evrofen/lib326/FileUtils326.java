/*
 * Static helpers that write a string to app-private or app-specific external storage, and build
 * file paths under the public Pictures directory. Each save method opens a stream, writes, then
 * flushes and closes it. An IOException becomes a false or null return, while other throwables are
 * rethrown after the streams are closed. getOutpuPictFileUri only wraps getOutputPictFile.
 */
package com.evrofen.lib326;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils326 {
    /**
     * Writes content to app-private storage, replacing any existing file.
     * The bytes use the platform default charset. Returns true only when both the write and the
     * close succeed.
     */
    public static boolean AppFileSave(Context context, String name, String content, Charset code) {
        boolean rsv = false;
        FileOutputStream fos = null;
        try {
            try {
                fos = context.openFileOutput(name, Context.MODE_PRIVATE);
                fos.write(content.getBytes());
                // Set before the close so that a failing flush or close flips it back to false.
                rsv = true;
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        rsv = false;
                    }
                }
            } catch (FileNotFoundException e2) {
                // rsv is still false on this path, so an open failure returns false.
                e2.printStackTrace();
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        rsv = false;
                    }
                }
            } catch (IOException e4) {
                e4.printStackTrace();
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                        rsv = false;
                    }
                }
            }
            return rsv;
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Writes content in the platform default charset to the app's external files directory,
     * returning that File on success or null when the open, write or close throws IOException.
     */
    public static File AppFileSaveEx(Context context, String name, String content) {
        File rsvFile = new File(context.getExternalFilesDir(null), name);
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(rsvFile);
                fos.write(content.getBytes());
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        rsvFile = null;
                    }
                }
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                rsvFile = null;
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        rsvFile = null;
                    }
                }
            } catch (IOException e4) {
                e4.printStackTrace();
                rsvFile = null;
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                        rsvFile = null;
                    }
                }
            }
            return rsvFile;
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Like the two-argument form but encodes with code through a BufferedWriter, and closes after
     * the try so that either close failing nulls the result.
     */
    public static File AppFileSaveEx(Context context, String name, String content, Charset code) {
        File rsvFile = new File(context.getExternalFilesDir(null), name);
        FileOutputStream fos = null;
        BufferedWriter bufWriter = null;
        try {
            try {
                fos = new FileOutputStream(rsvFile);
                bufWriter = new BufferedWriter(new OutputStreamWriter(fos, code));
                bufWriter.write(content);
                // Pushes buffered characters through the encoder into fos before the closes below.
                bufWriter.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                rsvFile = null;
            } catch (IOException e2) {
                e2.printStackTrace();
                rsvFile = null;
            }
        } catch (Throwable th) {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
        // Closing bufWriter also closes fos, so the fos.close below acts on an already-closed
        // stream.
        if (bufWriter != null) {
            try {
                bufWriter.close();
            } catch (IOException e5) {
                e5.printStackTrace();
                rsvFile = null;
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e6) {
                e6.printStackTrace();
                rsvFile = null;
            }
        }
        return rsvFile;
    }

    /**
     * When getOutputPictFile returns null because the directory could not be made, null is passed
     * to Uri.fromFile.
     */
    public static Uri getOutpuPictFileUri(String dirName, String pictName, String pictExt, Boolean addDateTime) {
        return Uri.fromFile(getOutputPictFile(dirName, pictName, pictExt, addDateTime));
    }

    /**
     * Only the directory may be created; the returned File itself is not. For example, "IMG_" and
     * ".jpg" with addDateTime give Pictures/dirName/IMG_ plus a 17-digit yyyyMMddHHmmssSSS stamp
     * plus .jpg.
     */
    public static File getOutputPictFile(String dirName, String pictName, String pictExt, Boolean addDateTime) {
        File oFile;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        // exists short-circuits, so mkdirs runs only for a missing directory, and a failed mkdirs
        // yields null.
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            String timeStamp = "";
            // addDateTime is unboxed here, so passing null throws NullPointerException.
            if (addDateTime) {
                // Locale.US keeps the digits ASCII, and the millisecond field separates names
                // created a millisecond apart.
                timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
            }
            // No separator is added before pictExt, so it must carry its own dot.
            oFile = new File(mediaStorageDir.getPath() + File.separator + pictName + timeStamp + pictExt);
        } else {
            Log.d(dirName, "failed to create directory");
            oFile = null;
        }
        return oFile;
    }
}
