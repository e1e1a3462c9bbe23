/*
 * Shows and edits the logged-in publisher's base info. onCreate only calls getData, whose GET
 * response fills mData and userState and then calls loadData, which binds the views through init
 * and fills them. userState decides which controls are editable and whether the verify action
 * shows, and the user type read in loadData decides whether the person or the company fields and
 * pictures are visible. Submitting posts the text fields when mTextChanged is set and starts one
 * upload per picked picture. cnt counts the uploads still pending, and the last callback posts
 * message 1 to handler, which closes the progress dialog and reports the result.
 */
package raldano.freightpublisher.android;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.img.PicUpload;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.picselect.PicSelect;

import org.json.JSONObject;

/**
 * One onClick serves the back button, the four picture views, submit and the verify action; no
 * view is looked up until loadData calls init after the first response.
 */
public class AIndividualInfo extends MAct implements View.OnClickListener, Constants {

    TextView _tv_center;
    TextView _tv_right;

    EditText _tv_name;
    EditText _tv_idnum;
    EditText _tv_firmname;
    EditText _tv_businesslicense;
    ImageView _iv_idpic;
    ImageView _iv_businesslicensepic;
    ImageView _iv_idpic_backside;
    ImageView _iv_zzjgpic;

    Button _bt_submit;
    TextView _tv_validated;
    // 父视图
    View mParent;

    /**
     * Base info parsed from the latest GET response; loadData reads the text fields and the image
     * paths from it.
     */
    JSON mData;
    /**
     * Verification state from the server; init and initContentLayout read it, so it has to be set
     * before loadData runs.
     */
    String userState;

    /**
     * True once the user has typed into a field since the last load or send; savePageContent posts
     * the text only when it is set.
     */
    boolean mTextChanged = false;
    // true 机构模式
    boolean type = false;

    /**
     * Shows submit and sets mTextChanged on any change that leaves a field non-empty; clearing a
     * field to empty does not set the flag by itself.
     */
    TextWatcher tw = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            if (s.length() > 0) {
                _bt_submit.setVisibility(View.VISIBLE);
                mTextChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // 待完成的图片上传数
    int cnt = 0;
    /**
     * Guards cnt in the upload callbacks, so the decrement and the zero test happen together.
     */
    Object uploadLock = new Object();
    /**
     * Set by any upload callback that fails; handler reads and clears it once the last upload has
     * reported, so one failure among several gives a single failure dialog.
     */
    boolean uploadFail = false;

    SweetAlertDialog pDialog = null;
    /**
     * Created as an activity field, so handleMessage runs on the activity's thread even when an
     * upload callback sends the message; message 1 means every pending upload has reported.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            case 1:
                // pDialog is the progress dialog that savePageContent opened before starting the
                // uploads.
                pDialog.cancel();
                if (uploadFail) {
                    uploadFail = false;
                    new SweetAlertDialog(AIndividualInfo.this, SweetAlertDialog.ERROR_TYPE).setTitleText("上传失败").show();
                    break;
                }
                new SweetAlertDialog(AIndividualInfo.this, SweetAlertDialog.NORMAL_TYPE).setTitleText("修改成功").show();
                break;

            default:
                break;
            }
        }

    };

    /**
     * 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_individualinfo);
        // Only fetches here; the views are looked up in init once the response arrives.
        getData();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Return from AVerification, started from onClick with request code 128, with result code
        // 129.
        if (resultCode == 129 && requestCode == 128) {

            _tv_validated.setVisibility(View.GONE);
            // Refetches the base info; its response also stores the server's state in the
            // application.
            getData();
            ((FreightPublisherApp) getApplication()).setUserState("2");
            _tv_right.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化
     */
    private void init() {

        // 父视图赋值
        mParent = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // 定制actionBar
        _initActionBar();

        // 定制内容
        initContentLayout();

        _tv_validated = (TextView) findViewById(R.id._tv_validated);
        // States 2 and 3 hide the note and the verify action, 1 shows the waiting text without the
        // action, and 0 shows the note together with the verify action.
        if (userState != null && userState.equals("2") || userState.equals("3")) {

            _tv_validated.setVisibility(View.GONE);
            _tv_right.setVisibility(View.GONE);
        } else if (userState != null && userState.equals("1")) {

            _tv_right.setVisibility(View.GONE);
            _tv_validated.setText(R.string.waitvalidate);
        } else if (userState != null && userState.equals("0")) {
            // 未认证
            _tv_validated.setVisibility(View.VISIBLE);
            _tv_validated.setText(R.string.validatenote);
            _tv_right.setVisibility(View.VISIBLE);
        }
    }

    private void _initActionBar() {

        // actionBar的左侧按钮
        ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
        View liLeft = findViewById(R.id._li_left);
        ivLeft.setImageResource(R.drawable.img_cancel);
        liLeft.setVisibility(View.VISIBLE);
        liLeft.setOnClickListener(this);

        // actionBar的中间文字
        _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText(R.string.individualinfo);

        // _tv_right is the verify action; init sets its visibility from userState.
        _tv_right = (TextView) findViewById(R.id._tv_right);
        _tv_right.setText(R.string.infoverify);
        _tv_right.setOnClickListener(this);
    }

    private void initContentLayout() {

        _tv_name = (EditText) findViewById(R.id._tv_name);
        _tv_idnum = (EditText) findViewById(R.id._tv_idnum);
        _tv_firmname = (EditText) findViewById(R.id._tv_firmname);
        _tv_businesslicense = (EditText) findViewById(R.id._tv_businesslicense);
        _iv_idpic = (ImageView) findViewById(R.id._iv_idpic);
        _iv_businesslicensepic = (ImageView) findViewById(R.id._iv_businesslicensepic);
        _iv_idpic_backside = (ImageView) findViewById(R.id._iv_idpic_backside);
        _iv_zzjgpic = (ImageView) findViewById(R.id._iv_zzjgpic);
        _bt_submit = (Button) findViewById(R.id._bt_submit);

        // State 3 disables every field and picture and attaches no listeners or watchers, so
        // nothing on this screen makes submit visible again.
        if (userState.equals("3")) {

            _tv_name.setEnabled(false);
            _tv_idnum.setEnabled(false);
            _iv_idpic.setEnabled(false);
            _iv_idpic_backside.setEnabled(false);
            _tv_firmname.setEnabled(false);
            _tv_businesslicense.setEnabled(false);
            _iv_businesslicensepic.setEnabled(false);
            _iv_zzjgpic.setEnabled(false);
        } else {

            _iv_idpic.setOnClickListener(this);
            _iv_zzjgpic.setOnClickListener(this);
            _iv_idpic_backside.setOnClickListener(this);
            _iv_businesslicensepic.setOnClickListener(this);
            _bt_submit.setOnClickListener(this);

            _tv_name.addTextChangedListener(tw);
            _tv_idnum.addTextChangedListener(tw);
            _tv_firmname.addTextChangedListener(tw);
            _tv_businesslicense.addTextChangedListener(tw);
        }

    }

    private void getData() {

        // Without a login id no request is made and the views stay unbound.
        String id = ((FreightPublisherApp) getApplication()).getLoginId();
        if (id == null) {
            return;
        }
        String param = "?fbzId=" + id;
        _jsonRequest(Request.Method.GET, "http://203.0.113.1:8080/ylgj/user/fbz/view_baseInfo" + param, null, "data", true, new RequestCallback() {

            @Override
            public void onRequestSuccess(Object result) {

                JSON json = new JSON((JSONObject) result);
                // A response state of 1 leaves the screen untouched; any other value is read as a
                // found record.
                if (json.getString("state").equals("1")) {
                    // 发布者不存在
                } else {
                    // fbzBaseInfo holds a JSON string, which is parsed a second time into mData.
                    mData = new JSON(json.getString("fbzBaseInfo"));
                    userState = mData.getString("state");
                    // 更新用户状态
                    ((FreightPublisherApp) getApplication()).setUserState(userState);
                    // loadData comes after userState is assigned because init and
                    // initContentLayout read it.
                    loadData();
                }
            }

            @Override
            public void onRequestFailed(int errorCode, String msg) {
                new SweetAlertDialog(AIndividualInfo.this, SweetAlertDialog.ERROR_TYPE).setTitleText(msg).show();
            }
        });
    }

    private void loadData() {
        init();

        // User type 1 selects person mode; any other value, including null, selects company mode,
        // since the equals call is made on the constant.
        String userType = ((FreightPublisherApp) getApplication()).getUserType();
        if ("1".equals(userType)) {
            type = false;
        } else {
            type = true;
        }

        if (type == true) {

            findViewById(R.id.tx_person_info_container).setVisibility(View.GONE);
            findViewById(R.id.im_person_info_container).setVisibility(View.GONE);
            findViewById(R.id.tx_company_info_container).setVisibility(View.VISIBLE);
            findViewById(R.id.im_company_info_container).setVisibility(View.VISIBLE);
        } else {

            findViewById(R.id.tx_company_info_container).setVisibility(View.GONE);
            findViewById(R.id.im_company_info_container).setVisibility(View.GONE);
            findViewById(R.id.tx_person_info_container).setVisibility(View.VISIBLE);
            findViewById(R.id.im_person_info_container).setVisibility(View.VISIBLE);
        }

        _tv_name.setText(mData.getString("name"));
        _tv_idnum.setText(mData.getString("idCard"));
        // Values that CharacterCheck.isNull rejects are shown as an empty field.
        if (CharacterCheck.isNull(mData.getString("businessName"))) {
            _tv_firmname.setText("");
        } else {
            _tv_firmname.setText(mData.getString("businessName"));
        }

        if (CharacterCheck.isNull(mData.getString("qyContact"))) {
            _tv_businesslicense.setText("");
        } else {
            _tv_businesslicense.setText(mData.getString("qyContact"));
        }

        // Filling the fields above fires tw, which shows submit and sets mTextChanged; both are
        // reset here so that only the user's own edits count.
        _bt_submit.setVisibility(View.INVISIBLE);
        // the texts set above are no edits of the user
        mTextChanged = false;

        String idpic = mData.getString("idImage");
        // Only the pictures of the current mode are loaded: both ID sides in person mode,
        // businessImage and zzjgImg in company mode; the empty callbacks mean a failed load is
        // ignored.
        if (!CharacterCheck.isNull(idpic) && type == false) {
            _imgRequest(idpic, "idpic", false, _iv_idpic, new RequestCallback() {

                @Override
                public void onRequestSuccess(Object obj) {
                    // 加载成功
                }

                @Override
                public void onRequestFailed(int errCode, String msg) {
                }
            });
        }

        String idbacksidepic = mData.getString("idImgBackside");
        if (!CharacterCheck.isNull(idbacksidepic) && type == false) {
            _imgRequest(idbacksidepic, "idbacksidepic", false, _iv_idpic_backside, new RequestCallback() {

                @Override
                public void onRequestSuccess(Object obj) {
                    // 加载成功
                }

                @Override
                public void onRequestFailed(int errCode, String msg) {
                }
            });
        }
        
        String businesslicensepic = mData.getString("businessImage");
        if (!CharacterCheck.isNull(businesslicensepic) && type == true) {
            _imgRequest(businesslicensepic, "businesslicensepic", false, _iv_businesslicensepic, new RequestCallback() {

                @Override
                public void onRequestSuccess(Object obj) {
                    // 加载成功
                }

                @Override
                public void onRequestFailed(int errCode, String msg) {
                }
            });
        }

        String zzjgpic = mData.getString("zzjgImg");
        if (!CharacterCheck.isNull(zzjgpic) && type == true) {
            _imgRequest(zzjgpic, "zzjgpic", false, _iv_zzjgpic, new RequestCallback() {

                @Override
                public void onRequestSuccess(Object obj) {
                    // 加载成功
                }

                @Override
                public void onRequestFailed(int errCode, String msg) {
                }
            });
        }

    }

    private void savePageContent() {

        // A picture counts as picked when PicSelect.getPath returns a path for its view. Each
        // picked picture raises cnt before any upload starts, so starting from zero the count
        // reaches zero only after all of them have reported. Example: new front and back ID
        // pictures give cnt 2; the first callback leaves 1, the second reaches 0 and posts message
        // 1.
        boolean uploadid = false;
        boolean idbackside = false;
        boolean uploadlicense = false;
        boolean zzjg = false;
        if (CharacterCheck.isNull(PicSelect.getPath(_iv_idpic)) == false) {
            cnt++;
            uploadid = true;
        }
        if (CharacterCheck.isNull(PicSelect.getPath(_iv_businesslicensepic)) == false) {
            uploadlicense = true;
            cnt++;
        }
        if (CharacterCheck.isNull(PicSelect.getPath(_iv_idpic_backside)) == false) {
            idbackside = true;
            cnt++;
        }

        if (CharacterCheck.isNull(PicSelect.getPath(_iv_zzjgpic)) == false) {
            zzjg = true;
            cnt++;
        }

        // Text is posted only when a field was edited; picked pictures are uploaded below either
        // way.
        if (mTextChanged == true) {

            String id = ((FreightPublisherApp) getApplication()).getLoginId();
            // Without a login id the method returns here and neither text nor pictures are sent.
            if (id == null) {
                return;
            }
            String name = _tv_name.getText().toString();
            String idnum = _tv_idnum.getText().toString();
            String firmname = _tv_firmname.getText().toString();
            String businesslicense = _tv_businesslicense.getText().toString();

            LoadJSON lj = new LoadJSON();
            lj.put("id", id);
            lj.put("name", name);
            lj.put("idCard", idnum);
            lj.put("businessName", firmname);
            lj.put("qyContact", businesslicense);
            // When pictures follow, the text success dialog is suppressed so that the handler
            // shows one result dialog after the uploads.
            boolean isuploadpic = false;
            if (uploadid == true || uploadlicense == true || zzjg == true || idbackside == true) {
                isuploadpic = true;
            }
            final boolean uploadpic = isuploadpic;
            _jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/fbz/modify_baseInfo", lj.getJSON(), "verificationText", true, new RequestCallback() {

                @Override
                public void onRequestSuccess(Object obj) {
                    // 加载成功
                    if (uploadpic == false) {
                        new SweetAlertDialog(AIndividualInfo.this, SweetAlertDialog.NORMAL_TYPE).setTitleText("修改成功").show();
                    }
                }

                @Override
                public void onRequestFailed(int errCode, String msg) {
                    // On failure the button and the flag are restored, so the user can submit the
                    // same text again.
                    _bt_submit.setClickable(true);
                    _bt_submit.setVisibility(View.VISIBLE);
                    mTextChanged = true;
                    new SweetAlertDialog(AIndividualInfo.this, SweetAlertDialog.ERROR_TYPE).setTitleText(msg).show();
                }
            });
            // Cleared as soon as the request is started; onRequestFailed sets it back.
            mTextChanged = false;
        }

        // The progress dialog cannot be cancelled by the user, so it stays until handler receives
        // message 1.
        if (uploadid == true || uploadlicense == true || idbackside == true || zzjg == true) {

            pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.setTitleText("正在上传...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        if (uploadid == true) {
            idpicUpload();
        }

        if (idbackside == true) {
            idBacksidePicUpload();
        }

        if (uploadlicense == true) {
            businesslicensepicUpload();
        }
        if (zzjg == true) {
            zzjgpicUpload();
        }

    }

    /**
     * 设置监听
     */
    public void onClick(View v) {
        // Picking a picture shows submit, because a picked path alone is enough for
        // savePageContent to upload it.
        switch (v.getId()) {
        case R.id._li_left:
            finish();
            break;

        case R.id._iv_idpic:
        case R.id._iv_idpic_backside:
        case R.id._iv_businesslicensepic:
        case R.id._iv_zzjgpic:
            _bt_submit.setVisibility(View.VISIBLE);
            // savePageContent later asks PicSelect.getPath for this view's path to decide whether
            // to upload it.
            PicSelect.execute(getApplicationContext(), (ImageView) v);
            break;

        case R.id._bt_submit:
            savePageContent();
            // Hidden after the call so a second tap cannot start another save; a failed text post
            // makes it visible again.
            _bt_submit.setVisibility(View.GONE);
            break;

        case R.id._tv_right:
            // Request code 128 is the one onActivityResult matches.
            startActivityForResult(new Intent(getApplicationContext(), AVerification.class), 128);
            break;
        }
    }

    private void idpicUpload() {

        // Sends the picked front ID picture with flag identityCard and the login id as fbzId; the
        // other three upload methods differ only in the view they read and the flag they send.
        String idpic = PicSelect.getPath(_iv_idpic);
        ContentValues cv = new ContentValues();
        cv.put("flag", "identityCard");
        cv.put("fbzId", ((FreightPublisherApp) getApplication()).getLoginId());
        PicUpload.execute("http://203.0.113.1:8080/ylgj/user/upload/fbz/upload_pic", cv, idpic, new PicUpload.OnProcessListener() {

            @Override
            public void msg(int responseCode, String message) {

                // UPLOAD_SUCCESS still counts as failed unless the response JSON has state 0; any
                // other response code is a failure.
                switch (responseCode) {
                case PicUpload.UPLOAD_SUCCESS:
                    JSON json = new JSON(message);
                    final String state = json.getString("state");
                    if (state.equals("0")) {
                        // 上传成功
                    } else {
                        // 上传失败
                        uploadFail = true;
                    }
                    break;
                default:
                    uploadFail = true;
                    break;
                }

                // Only one callback can see zero here because every decrement runs under
                // uploadLock; uploadFail is already set above, so the handler sees it when it gets
                // message 1.
                synchronized (uploadLock) {
                    cnt--;
                    if (cnt == 0) {
                        Message m = handler.obtainMessage();
                        m.what = 1;
                        handler.sendMessage(m);
                    }
                }
            }
        });

    }

    private void idBacksidePicUpload() {

        String idpic = PicSelect.getPath(_iv_idpic_backside);
        // Only a non-empty path is sent for the back side of the ID.
        if (!CharacterCheck.isNull(idpic)) {
            ContentValues cv = new ContentValues();
            cv.put("flag", "identityCardBackside");
            cv.put("fbzId", ((FreightPublisherApp) getApplication()).getLoginId());
            PicUpload.execute("http://203.0.113.1:8080/ylgj/user/upload/fbz/upload_pic", cv, idpic, new PicUpload.OnProcessListener() {

                @Override
                public void msg(int responseCode, String message) {

                    switch (responseCode) {
                    case PicUpload.UPLOAD_SUCCESS:
                        JSON json = new JSON(message);
                        final String state = json.getString("state");
                        if (state.equals("0")) {
                            // 上传成功
                        } else {
                            // 上传失败
                            uploadFail = true;
                        }
                        break;
                    default:
                        uploadFail = true;
                        break;
                    }

                    synchronized (uploadLock) {
                        cnt--;
                        if (cnt == 0) {
                            Message m = handler.obtainMessage();
                            m.what = 1;
                            handler.sendMessage(m);
                        }
                    }
                }
            });
        }

    }

    private void zzjgpicUpload() {

        String licensepic = PicSelect.getPath(_iv_zzjgpic);
        if (!CharacterCheck.isNull(licensepic)) {
            ContentValues cv = new ContentValues();
            // Flag zzjgImg; the response is handled and counted the same way as in idpicUpload.
            cv.put("flag", "zzjgImg");
            cv.put("fbzId", ((FreightPublisherApp) getApplication()).getLoginId());
            PicUpload.execute("http://203.0.113.1:8080/ylgj/user/upload/fbz/upload_pic", cv, licensepic, new PicUpload.OnProcessListener() {

                @Override
                public void msg(int responseCode, String message) {

                    switch (responseCode) {
                    case PicUpload.UPLOAD_SUCCESS:
                        JSON json = new JSON(message);
                        final String state = json.getString("state");
                        if (state.equals("0")) {
                            // 上传成功
                        } else {
                            // 上传失败
                            uploadFail = true;
                        }
                        break;
                    default:
                        uploadFail = true;
                        break;
                    }

                    synchronized (uploadLock) {
                        cnt--;
                        if (cnt == 0) {
                            Message m = handler.obtainMessage();
                            m.what = 1;
                            handler.sendMessage(m);
                        }
                    }
                }
            });
        }
    }

    private void businesslicensepicUpload() {

        String businesslicensepic = PicSelect.getPath(_iv_businesslicensepic);
        ContentValues cv = new ContentValues();
        // Flag businessLicense; like idpicUpload it does not check the path again, relying on the
        // check savePageContent made before calling it.
        cv.put("flag", "businessLicense");
        cv.put("fbzId", ((FreightPublisherApp) getApplication()).getLoginId());
        PicUpload.execute("http://203.0.113.1:8080/ylgj/user/upload/fbz/upload_pic", cv, businesslicensepic, new PicUpload.OnProcessListener() {

            @Override
            public void msg(int responseCode, String message) {

                switch (responseCode) {
                case PicUpload.UPLOAD_SUCCESS:
                    JSON json = new JSON(message);
                    final String state = json.getString("state");
                    if (state.equals("0")) {
                        // 上传成功
                    } else {
                        // 上传失败
                        uploadFail = true;
                    }
                    break;
                default:
                    uploadFail = true;
                    break;
                }

                synchronized (uploadLock) {
                    cnt--;
                    if (cnt == 0) {
                        Message m = handler.obtainMessage();
                        m.what = 1;
                        handler.sendMessage(m);
                    }
                }
            }
        });
    }

}
