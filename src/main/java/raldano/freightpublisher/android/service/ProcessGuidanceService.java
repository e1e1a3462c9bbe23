/*
 * Runs a started service that, every five minutes, asks the server whether the logged-in user has
 * an order waiting for confirmation, and shows a system-level dialog when one is reported. A
 * background thread sends the requests through _jsonRequest. On a positive reply, the response
 * callback stores the order id in requirementId and posts message 1 to the main-thread handler,
 * which calls showPromptWindow. Showing the dialog clears isNeedReqest and isNeedShowWindow, so
 * later polls send nothing and no second dialog opens. Leaving the dialog by either button or by
 * the back key sets both flags again. Request failures are mapped to RequestCallback error codes
 * by handleRequestError.
 */
package raldano.freightpublisher.android.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.android.AOrderChoose;
import raldano.freightpublisher.android.R;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.net.SingletonRequestQueue;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

/**
 * 流程指导服务，定时查询是否有需要确认的订单，有则弹窗提示
 */
public class ProcessGuidanceService extends Service{

    /**
     * Cleared while a dialog is open: the poll loop keeps running and sleeping but sends no
     * request until one of the three dialog exits sets it again.
     */
    private boolean isNeedReqest = true;
    /**
     * Guards the handler so that a reply arriving while a dialog is open cannot stack a second
     * dialog on top of it.
     */
    private boolean isNeedShowWindow = true;
    private RemoteViews contentView = null;
    /**
     * Built with the no-argument constructor when the service is instantiated, so it is bound to
     * the main thread's looper and handleMessage runs where a dialog can be shown.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The field requirementId is read when the message is handled, so the dialog
                    // uses the id most recently written by the response callback.
                    if(isNeedShowWindow) {
                        showPromptWindow(ProcessGuidanceService.this.requirementId);
                    }
                    Log.i("push_service","show function call.*********###");
                    break;
                default:
                    break;
            }
        }
    };

    public ProcessGuidanceService(){
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("process service ", "my process  service onCreate");

    }

    String fbzId ;
    private Thread pollThread; // 至多一个轮询线程，onDestroy 时结束
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Refreshed on every start command; the poll thread reads this field on each pass, so a
        // later onStart changes the id it polls with even though no new thread is started.
        fbzId = ((FreightPublisherApp)this.getApplication()).getLoginId();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // The first request is delayed by 4 seconds after the thread starts.
                    Thread.sleep(4000);
                    while (true) {
                        // While CharacterCheck.isNull reports no login id, the loop skips the
                        // request but still sleeps and checks again on the next pass.
                        if (!CharacterCheck.isNull(fbzId)) {
                            String param = "?fbzId=" + fbzId;
                            if (isNeedReqest) {
                                _jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/req/fbz/needConfirmReq" + param, null, "getMessage", true, new RequestCallback() {
                                    @Override
                                    public void onRequestSuccess(Object result) {
                                        JSON json = new JSON((JSONObject) result);
                                        // Only state "0" together with flag "1" counts as an order
                                        // to confirm; any other reply leaves requirementId and the
                                        // dialog untouched.
                                        if (json.getString("state").equals("0")) {
                                            if (json.getString("flag").equals("1")) {
                                                requirementId = json.getString("reqId");
                                                Message msg = handler.obtainMessage();
                                                msg.what = 1;
                                                handler.sendMessage(msg);
                                            }
                                        }

                                    }

                                    @Override
                                    public void onRequestFailed(int errorCode, String errorMsg) {

                                    }
                                });
                            }

                        }
                        // 60 * 1000 * 5 = 300000 ms, five minutes, counted from when the request
                        // was queued rather than from when it was answered.
                        Thread.sleep(60 * 1000 * 5);
                    }
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy lands here, during either sleep, and ends run,
                    // so the thread stops.
                    e.printStackTrace();
                }
            }
        };
        // Only the first onStart creates and starts the thread; repeated start commands only
        // refresh fbzId.
        if (pollThread == null) {
            pollThread = new Thread(r);
            pollThread.start();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollThread != null) {
            // The interrupt takes effect at the poll thread's next or current sleep, so a request
            // already queued may still complete.
            pollThread.interrupt();
        }
        Log.i("push_service", "push_service destroy");
    }

    String requirementId;//订单Id
    /**
     * The positive button uses this parameter, not the field, so it opens the order that was shown
     * even if requirementId changes before the user taps.
     */
    public void showPromptWindow(final String requirementId) {
        isNeedShowWindow = false;
        isNeedReqest = false; // 等待用户操作
        // A service has no activity window, so the dialog is built on the application context and
        // then given TYPE_SYSTEM_ALERT below, which is what lets it appear over other apps.
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setTitle("提示信息");
        builder.setMessage("你有订单需要确认！");

        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isNeedShowWindow = true;
                isNeedReqest = true;
            }
        });
        // NEW_TASK is needed because the activity is started from the service's application
        // context rather than from an activity; the order id travels in the "requirementId" extra.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), AOrderChoose.class);
                 intent.putExtra("requirementId",requirementId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                isNeedShowWindow = true;
                isNeedReqest = true;
            }
        });
        // Covers dismissal by the back key; without it the flags would stay cleared and polling
        // would never resume.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { // 返回键关闭
                isNeedShowWindow = true;
                isNeedReqest = true;
            }
        });
        Dialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    RequestQueue mRequestQueue;
    /**
     * 请求json对象，结果通过requestCallback回调
     */
    public void _jsonRequest(int method, String url, JSONObject jsonRequest, Object tag, final boolean needWaitToast, final RequestCallback requestCallback){
        // The queue is fetched on the first request and reused after that.
        if(mRequestQueue == null){
            mRequestQueue = SingletonRequestQueue.getInstance(this);
        }

        JsonObjectRequest request = new JsonObjectRequest(method, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(requestCallback != null){
                    requestCallback.onRequestSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handleRequestError(error, requestCallback);

            }
        });
        // Per Volley's DefaultRetryPolicy: the first attempt gets 60000 ms, and with a backoff
        // multiplier of 1 the one retry gets 60000 + 60000 * 1 = 120000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));//设置访问超时时间60秒，重连1次
        // The tag groups requests, so the queue can cancel all requests carrying it together.
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    /**
     * 处理服务器端访问错误
     */
    private void handleRequestError(VolleyError error, final RequestCallback requestCallback){
        // With a null callback the error is only printed by the caller's printStackTrace.
        if(requestCallback != null){
            String errorMsg;
            if(error instanceof TimeoutError){
                errorMsg = getString(R.string.requesterror_timeout);
                requestCallback.onRequestFailed(RequestCallback.ERROR_TIMEOUT, errorMsg);
            }else if(error instanceof ParseError){
                errorMsg = getString(R.string.requesterror_pasererror);
                requestCallback.onRequestFailed(RequestCallback.ERROR_PARSERESPONSE, errorMsg);
            }else if(error instanceof NoConnectionError){
                errorMsg = getString(R.string.requesterror_noconnection);
                requestCallback.onRequestFailed(RequestCallback.ERROR_NOCONNECTION, errorMsg);
            }else if(error instanceof ServerError){
                errorMsg = getString(R.string.requesterror_servererror);
                requestCallback.onRequestFailed(RequestCallback.ERROR_SERVER, errorMsg);
            }else if(error instanceof AuthFailureError || error instanceof NetworkError){
                errorMsg = getString(R.string.requesterror_other);
                requestCallback.onRequestFailed(RequestCallback.ERROR_OTHER, errorMsg);
            }else{
                // Any other VolleyError falls back to its own message, which can be null.
                errorMsg = error.getMessage();
                requestCallback.onRequestFailed(RequestCallback.ERROR_OTHER, errorMsg);
            }
        }
    }

    /**
     * Callback contract for _jsonRequest: onRequestSuccess receives the parsed JSONObject, and
     * onRequestFailed receives one of the codes 0 to 4 with a message string.
     */
    protected interface RequestCallback {
        public static final int ERROR_TIMEOUT = 0;//请求超时
        public static final int ERROR_PARSERESPONSE = 1;//相应解析错误
        public static final int ERROR_NOCONNECTION = 2;//无法连接服务端
        public static final int ERROR_SERVER = 3;//服务器端错误
        public static final int ERROR_OTHER = 4;//其他错误

        public void onRequestSuccess(Object respond);//请求成功后的方法回调
        public void onRequestFailed(int errorCode, String errorMsg);//请求失败后的方法回调
    }

}
