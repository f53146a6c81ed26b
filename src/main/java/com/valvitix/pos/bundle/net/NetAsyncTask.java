/*
 * Runs one BaseRequest as an HTTP POST on a background thread, after making sure a shared session
 * exists. onPreExecute can show a loading dialog sized from the screen width. doInBackground locks
 * AppSession.UserSession and, when no session id is stored, makes up to three ConsultRequest
 * attempts to get one. It then stamps the session id and public key onto the request and posts it.
 * onPostExecute dismisses the dialog, lets the request parse the reply and reports onSuccess or
 * onFailure to the handler.
 */
package com.valvitix.pos.bundle.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.ConsultRequest;
import com.valvitix.pos.bundle.utils.AppSession;

import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class NetAsyncTask extends AsyncTask {
    /**
     * Callbacks for the task's outcome. onSuccess gets the same request object after it has parsed
     * a non-empty reply. onFailure is called for a null or empty result. onCancel2 comes from the
     * loading dialog's cancel listener.
     */
    public interface NetHttpResponseHandler {
        void onCancel2();

        void onFailure();

        void onSuccess(BaseRequest result);
    }

    private Dialog progressDialog;

    private Context context;
    private BaseRequest request;
    private NetHttpResponseHandler handler;

    private String apiPath;
    private boolean showLoading;
    private String loadingText;
    /**
     * Counts session fetch attempts for this task; the while condition stops after three
     * ConsultRequest tries.
     */
    private int retryCount = 0;

    /**
     * Only stores the arguments; nothing is sent until startTask. When showLoading is true,
     * context must be an Activity, because onPreExecute casts it.
     */
    public NetAsyncTask(Context context, BaseRequest request,
            NetHttpResponseHandler handler, boolean showLoading,
            String actionURL, String loadingText) {
        this.context = context;
        this.request = request;
        this.showLoading = showLoading;
        this.apiPath = actionURL;
        this.loadingText = loadingText;
        this.handler = handler;

    }

    @SuppressLint("NewApi")
    public final void startTask(String... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (showLoading) {
            Context context = this.context;
            String loadingText = this.loadingText;

            LayoutInflater inflater = LayoutInflater.from(context);
            DisplayMetrics dm = new DisplayMetrics();
            // The cast throws ClassCastException if the context is not an Activity. The display
            // metrics are needed to size the dialog.
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // 得到加载view
            View v = inflater.inflate(R.layout.loading_dialog, null);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
            LinearLayout layoutcontent = (LinearLayout) v.findViewById(R.id.layout_content_dialog);
            // 加载动画
            ImageView imageView = (ImageView) v.findViewById(R.id.img);
            // 提示文字
            TextView spaceshipImage = (TextView) v
                    .findViewById(R.id.tipTextView);

            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                    imageView.getLayoutParams());

            ViewGroup.MarginLayoutParams viewmargin = new ViewGroup.MarginLayoutParams(
                    layoutcontent.getLayoutParams());
            LinearLayout.LayoutParams linearLayoutParamscontent = new LinearLayout.LayoutParams(
                    viewmargin);
            LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(
                    margin);

            // Every size comes from the width only, so both boxes are square. On a 1080 px wide
            // screen the content box is 1080/4 = 270 px and the image is 1080/5 - 1080/30 = 216 -
            // 36 = 180 px.
            linearLayoutParamscontent.height = screenWidth / 4;
            linearLayoutParamscontent.width = screenWidth / 4;
            linearLayout.width = screenWidth / 5 - screenWidth / 30;
            linearLayout.height = screenWidth / 5 - screenWidth / 30;
            imageView.setLayoutParams(linearLayout);
            layoutcontent.setLayoutParams(linearLayoutParamscontent);
            Animation centerAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.loading_animation);

            imageView.startAnimation(centerAnimation);
            spaceshipImage.setText(loadingText);

            // 创建自定义样式dialog
            final Dialog loadingDialog = new Dialog(context,
                    R.style.loading_dialog);

            // Back presses and outside touches cannot close the dialog, so it stays up until
            // onPostExecute dismisses it.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setContentView(layout,
                    new LinearLayout.LayoutParams(screenWidth, screenHeight));
            progressDialog = loadingDialog;
            // show() can throw when the Activity window is gone. The exception is caught and the
            // task still runs.
            try {
                progressDialog.show();
            } catch (Exception e) {

            }
            // A cancel cancels the task with interruption and notifies the handler. AsyncTask then
            // calls onCancelled instead of onPostExecute, so neither onSuccess nor onFailure
            // follows.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    cancel(true);
                    if (NetAsyncTask.this.handler != null) {
                        NetAsyncTask.this.handler.onCancel2();
                    }
                }
            });
        }

    }

    @Override
    protected final Object doInBackground(Object... params) {
        // 检测是否需要取回SessionId
        String sessionId;
        String sessionKey;
        // Locking on the class object means only one task at a time checks and fetches the shared
        // session. Waiting tasks then find the stored id and skip the loop.
        synchronized (AppSession.UserSession.class) {
        // Loops while no session id is stored, for at most three attempts (retryCount 0, 1, 2). An
        // empty reply, or one that handleResponse rejects, leaves the id empty and leads to
        // another try.
        while (TextUtils.isEmpty(AppSession.UserSession.sessionId)
                && retryCount++ < 3) {

            ConsultRequest request = new ConsultRequest(context);

            String resultString = postRequest(request);
            if (!TextUtils.isEmpty(resultString)) {
                if (request.handleResponse(resultString)) {
                    AppSession.UserSession.publicKey = request.getPublicKey();
                    AppSession.UserSession.sessionId = request.getSessionId();
                    break;
                }
            }
        }
        // Both values are copied inside the lock, so this task uses one matching id and key pair.
        sessionId = AppSession.UserSession.sessionId;
        sessionKey = AppSession.UserSession.publicKey;
        }

        String result;

        // With no session after the retries the result is null; with a null request it is "".
        // onPostExecute reports both as failure.
        if (TextUtils.isEmpty(sessionId)) {
            result = null;
        } else {
            if (this.request != null) {
                this.request.setSessionKey(sessionKey);
                this.request.setSessionId(sessionId);
                result = postRequest(this.request);
            } else {
                result = "";
            }
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread with the string from doInBackground.
        String resultString = (String) result;
        super.onPostExecute(resultString);
        // 隐藏进度条
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A null result covers a network error, a non-200 status or a missing session. A non-empty
        // body goes to onSuccess whatever handleResponse returns, and the handler reads the parsed
        // data from the request.
        if (TextUtils.isEmpty(resultString)) {
            if (this.handler != null) {
                handler.onFailure();
            }
        } else {
            this.request.handleResponse(resultString);
            if (this.handler != null) {
                handler.onSuccess(this.request);
            }
        }

    }

    /**
     * Sends the request's buildParams as a UTF-8 form body to getUrl, using a new client with a
     * 2000 ms connect timeout. Returns the body only for status 200, otherwise null, and also null
     * on any exception. The finally block shuts the connection manager down on every path.
     */
    private static String postRequest(BaseRequest request) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 2000);
        HttpPost httpPost = new HttpPost(request.getUrl());
        String resultString = null;

        try {
            HttpEntity entity = new UrlEncodedFormEntity(
                    request.buildParams(), "UTF-8");
            httpPost.setEntity(entity);
            String requestString = "request = " + request.getUrl() + "?"
                    + URLDecoder.decode(EntityUtils.toString(httpPost.getEntity()));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            resultString = EntityUtils.toString(httpResponse.getEntity());
            String responseString = "response = " + resultString;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return resultString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
    }
}
