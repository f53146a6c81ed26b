/*
 * Downloads an update APK into the app's external files folder in a background AsyncTask, shows
 * progress in a shared ProgressDialog, and then hands the file to the system installer.
 * downloadApk starts a new DownloadTask. onPreExecute shows the dialog on the UI thread, and
 * doInBackground streams the file while reporting a running byte count. onPostExecute closes the
 * dialog and then either offers a retry or launches installation. Failures come back as the task's
 * result object, not as thrown exceptions.
 */
package com.valvitix.pos.bundle.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.ui.login.LoginActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AppUpdater {

    public static ProgressDialog progressDialog;
    private static AppUpdater instance;
    private Context context;

    private String downloadDir; // the app's own external files folder, which other apps can't write

    public AppUpdater(Context mContext) {
        this.context = mContext;
        this.downloadDir = mContext.getExternalFilesDir(null) + "/miaofu/";
    }

    /**
     * Returns one shared instance that keeps the Context from its first call. The constructor is
     * also public, so other instances can be created directly.
     */
    public static synchronized AppUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdater(context);
        }
        return instance;
    }

    /**
     * Starts a fresh task with a progress maximum of 0 and returns 0. The bar's real maximum is
     * set later from the response length.
     */
    public final int downloadApk(String downloadUrl, int progressMax) {
        DownloadTask task = new DownloadTask(downloadUrl, 0);
        task.execute();
        return 0;
    }

    private final class DownloadTask extends AsyncTask<Object, String, Object> {
        private String url;
        private int progressMax;

        public DownloadTask(String url_, int progressMax_) {
            this.url = url_;
            this.progressMax = 0;
            System.out.println("下载连接" + url_ + this.progressMax);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在下载");
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(progressMax);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected final Object doInBackground(Object... objArr) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL mURL = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection) mURL
                        .openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.connect();
                // getContentLength gives -1 when the server sends no length. The dialog maximum
                // then takes that value, and the completeness check after the loop is skipped.
                int contentLength = conn.getContentLength();
                progressDialog.setMax(contentLength);
                String apk = downloadDir + "1spay.apk";
                File apkfile = new File(downloadDir);
                File apkfile2 = new File(apk);

                // If the folder exists and already holds a file whose length equals the response
                // length, the download is skipped and reported as success. Example: a 2048-byte
                // file against a length of 2048 returns at once, while a 2047-byte file is
                // overwritten.
                if (!apkfile.exists()) {
                    apkfile.mkdir();
                } else {
                    if (apkfile2.length() == contentLength) {// 大小相等
                        publishProgress("" + contentLength);
                        System.out.println("daxia1" + contentLength);
                        return "success";

                    }
                }

                fos = new FileOutputStream(new File(apk));
                is = conn.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;
                long total = 0;

                // Each read of up to 1024 bytes adds to the running total. The total is sent as a
                // string, and onProgressUpdate parses it back to an int for the bar.
                while ((len = is.read(buffer)) > 0) {
                    total += len;
                    publishProgress("" + total);
                    fos.write(buffer, 0, len);
                }
                if (contentLength > 0 && total != contentLength) {
                    // The exception is returned, not thrown, so onPostExecute treats it as a
                    // failed result and offers a retry.
                    return new IOException("incomplete download: " + total + "/" + contentLength);
                }
            } catch (final Exception ex) {
                // Any failure, such as a malformed URL or a network error, becomes the task's
                // result. The finally block still closes both streams.
                return ex;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return "success";
        }

        @Override
        protected final void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
           progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result instanceof Exception) {

                System.out.println("版本更新" + result.toString());

                final SweetAlertDialog alertDialog = new SweetAlertDialog(context);
                alertDialog.setTitleText(context.getString(R.string.app_name));
                alertDialog.setContentText("下载出错，请检查您的网络是否通畅，是否重新下载？", 2);
                // Any exception from show is swallowed, so the confirm listener below is still
                // attached.
                try {
                    alertDialog.show();
                } catch (Exception ignored) {}

                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                        // The retry starts a new task with the same URL, because an AsyncTask
                        // instance can run only once.
                        downloadApk(url, 0);
                    }
                }, "1");
            } else {
                Message msg = new Message();
                // An empty Message is posted to the handler exposed by LoginActivity before the
                // installer is started.
                LoginActivity.finishHandler.sendMessage(msg);

                File file = new File(downloadDir + "1spay.apk");

                // ACTION_VIEW with the APK MIME type asks the system to open the package installer
                // for the downloaded file.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");

                context.startActivity(intent);
            }
        }
    }
}
