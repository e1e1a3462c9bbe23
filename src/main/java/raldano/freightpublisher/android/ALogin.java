/*
 * Runs the login screen. It checks that the phone and password fields are filled, posts them with
 * userType "1", and on state "0" stores the credentials with the response, starts a polling
 * thread, returns RESULT_OK and closes. The registration and password-recovery screens are started
 * for result with request codes 133 and 134, and whatever tel and password they send back fills
 * the fields. The polling thread is kept in a static field, so a later login interrupts the
 * earlier one. Every 30 seconds the thread asks for the user's unpushed messages and posts a
 * system notification for each, with ids taken from a static counter.
 */
package raldano.freightpublisher.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.android.receiver.MessageReceiver;
import raldano.freightpublisher.dao.FileUtils;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

/**
 * 登录界面
 */

public class ALogin extends MAct implements Constants {
    TextView _tv_forgetpassword;
    EditText _et_tel, _et_password;
    Button _bt_login;

    //通知信息列表
    JA list = new JA();
    /**
     * Set from the application's login id when startThread runs; the polling loop reads this value
     * on each pass.
     */
    String userId;

    /**
     * Replaced with a fresh layout instance for each notification built in notificationMessage.
     */
    private RemoteViews contentView = null;
    // 通知编号: 同一毫秒内处理的消息也各有自己的通知
    private static int notificationId = (int) System.currentTimeMillis();
    // 消息推送线程: 只有一个, 再次登录时换成新的
    private static Thread pushThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        _initActionBar();
        initLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 133: 注册, 134: 找回密码
            if (requestCode == 133 || requestCode == 134) {
                _et_tel.setText(data.getStringExtra("tel"));
                _et_password.setText(data.getStringExtra("password"));
            }
        }
    }

    /**
     * The left item finishes without calling setResult, so the caller gets Android's default
     * RESULT_CANCELED. The right item opens registration with code 133, which onActivityResult
     * matches.
     */
    private void _initActionBar() {
        TextView tvLeft = (TextView) findViewById(R.id._tv_left);
        ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
        View liLeft = findViewById(R.id._li_left);
        tvLeft.setVisibility(View.VISIBLE);
        tvLeft.setText("登录");
        ivLeft.setImageResource(R.drawable.img_cancel);
        liLeft.setVisibility(View.VISIBLE);
        liLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvRight = (TextView) findViewById(R.id._tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.regist);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), ARegist.class), 133);
            }
        });
    }

    private void initLayout() {
        _tv_forgetpassword = (TextView) findViewById(R.id._tv_forgetpassword);

        _et_tel = (EditText) findViewById(R.id._et_tel);
        _et_password = (EditText) findViewById(R.id._et_password);

        _bt_login = (Button) findViewById(R.id._bt_login);
        _bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is done with the boolean here; login itself disables the button while a
                // request is pending.
                if (login()) {
                }
            }
        });

        _tv_forgetpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), APasswordFind.class), 134);
            }
        });
    }

    /**
     * Called only after the server answers state "0", with the exact tel and password that were
     * sent.
     */
    private void persistent(String tel, String password, JSON json) {
        FileUtils fu = FileUtils.getInstance(this);
        fu.storeLoginInfo(tel, password, json);
    }

    /**
     * Called on a rejected login and on a failed request, before the error dialog is shown.
     */
    private void flushLoginInfo() {
        FileUtils fu = FileUtils.getInstance(this);
        fu.freshLoginInfo();
    }

    private String getLoginId() {
        FileUtils fu = FileUtils.getInstance(this);
        return fu.getLoginID();
    }

    /**
     * Returns false after showing a validation dialog, with no request sent, and true once the
     * request is sent. For example, an empty tel shows the phone prompt and returns false; a
     * filled tel with an empty password shows the password prompt.
     */
    private boolean login() {
        LoadJSON lj = new LoadJSON();

        final String tel = _et_tel.getText().toString();
        final String password = _et_password.getText().toString();

        if (CharacterCheck.isNull(tel)) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("请输入电话号码")
                    .show();
        } else if (CharacterCheck.isNull(password)) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("请输入密码")
                    .show();
        } else {
            // Not cancelable, so the user cannot dismiss it while the request is pending; each
            // callback path cancels it.
            final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.setTitleText("正在登录....");
            pDialog.setCancelable(false);
            pDialog.show();

            lj.put("userType", "1");
            lj.put("tel", tel);
            lj.put("password", password);

            _jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/login", lj.getJSON(), "login", false, new MAct.RequestCallback() {
                @Override
                public void onRequestSuccess(Object result) {
                    JSON temp = new JSON((JSONObject) result);
                    // "0" means success; any other state shows the server's message text to the
                    // user.
                    if (temp.getString("state").equals("0")) {
                        persistent(tel, password, temp);
                        // The polling thread is started before finish so it keeps running after
                        // this screen closes. setResult must come before finish for the caller to
                        // receive RESULT_OK.
                        startThread();
                        setResult(RESULT_OK);

                        pDialog.cancel();
                        finish();
                    } else {
                        flushLoginInfo();
                        pDialog.cancel();
                        new SweetAlertDialog(ALogin.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(temp.getString("message"))
                                .show();
                        // Clears only the password and re-enables the button, so the user can
                        // retry with the same phone number.
                        _et_password.setText("");
                        _bt_login.setClickable(true);
                    }
                    pDialog.cancel();
                }

                @Override
                public void onRequestFailed(int errorCode, String msg) {
                    flushLoginInfo();
                    pDialog.cancel();
                    new SweetAlertDialog(ALogin.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(msg)
                            .show();
                    _bt_login.setClickable(true);
                }
            });
            // Disabled once the request is sent. Both failure paths make it clickable again, and
            // success finishes the activity.
            _bt_login.setClickable(false);
            return true;
        }
        return false;
    }

    // 手机消息推送
    public void startThread() {
        // Read once per call; a login that happens later changes it only by calling startThread
        // again.
        userId = ((FreightPublisherApp) getApplication()).getLoginId();
        // Interrupting makes the old thread's sleep throw InterruptedException, which ends its
        // loop. If that thread is not sleeping, its next sleep throws at once.
        if (pushThread != null) {
            pushThread.interrupt();
        }
        pushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop has no exit condition; only the InterruptedException caught below
                    // ends it.
                    while (true) {
                        // With a null or empty id no request is sent, but the loop keeps sleeping
                        // and checking every 30 seconds.
                        if (!CharacterCheck.isNull(userId)) {
                            String param = "?userId=" + userId;
                            _jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/user/get_unpushed_message" + param, null, "getMessage", true, new MAct.RequestCallback() {
                                @Override
                                public void onRequestSuccess(Object result) {
                                    JSON j = new JSON((JSONObject) result);
                                    if (j.getString("state").equals("0")) {

                                        JA ja = new JA(j.getString("messageList"));
                                        for (int i = 0; i < ja.length(); i++) {
                                            list.add(ja.getObject(i));
                                            String orderId = ja.getObject(i).getString("orderId");
                                            String msgCon = ja.getObject(i).getString("message");
                                            // Keeps the text before the first full-width comma and
                                            // appends a fixed prompt. For example "A，B，C" gives
                                            // "A" plus the prompt; a message with no such comma is
                                            // kept whole.
                                            String msg = msgCon.split("，", 2)[0] + "点击进行下一步操作！";
                                            Log.i("run  orderId:  ", orderId + "######################******************");
                                            notificationMessage(orderId, msg);
                                        }
                                    }
                                }

                                // Failures are ignored; the next attempt comes after the 30-second
                                // sleep.
                                @Override
                                public void onRequestFailed(int errorCode, String msg) {
                                }
                            });
                        }
                        // 每 30 秒拉取一次
                        Thread.sleep(30 * 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        pushThread.start();
    }

    /**
     * Builds a legacy Notification whose body is the custom notify_view layout showing msg.
     * FLAG_AUTO_CANCEL removes it when tapped, and DEFAULT_ALL uses the default sound, vibration
     * and lights.
     */
    public void notificationMessage(String orderId, String msg) {

        Log.i(" Message service", "Message service foreach");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int notificationIcon = R.drawable.app;
        CharSequence notificationTitle = "运力管家提示信息";
        long when = System.currentTimeMillis();  // notification time
        Notification notification = new Notification(notificationIcon, notificationTitle, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        contentView = new RemoteViews(getPackageName(), R.layout.notify_view);
        contentView.setTextViewText(R.id.view_content,msg);
        notification.contentView = contentView;

        // Tapping sends a broadcast to MessageReceiver carrying the orderId.
        Intent intent = new Intent(getApplicationContext(), MessageReceiver.class);
        intent.putExtra("orderId", orderId);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its
        // extras replaced by this orderId.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;

        if (notification != null) {
            // The static counter is seeded from the current time cast to int and goes up after
            // each post. Each notification therefore gets its own id and does not replace an
            // earlier one.
            mNotificationManager.notify(notificationId++, notification);
        }
    }

}
