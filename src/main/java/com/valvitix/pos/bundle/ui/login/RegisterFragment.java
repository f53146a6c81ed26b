/*
 * Runs a merchant registration screen that collects a real name, ID number, bank card number, a
 * bank picked on a separate screen and four camera photos, then sends them with the device
 * location in one RegisterRequest. Photos flow from takePhoto through the camera to
 * onActivityResult, which re-encodes them on a worker thread into the Base64 fields and posts to
 * imageHandler; imageHandler shows thumbnails and flips button tags. The commit branch of onClick
 * reads those tags. The bank choice arrives as messages on the static cityHandler. Submission
 * waits for a non-empty address, otherwise LocationReceiver starts the same task once a location
 * arrives.
 */
package com.valvitix.pos.bundle.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.Base64;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindBankInfoRequest;
import com.valvitix.pos.bundle.net.request.RegisterRequest;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppPreferences;
import com.valvitix.pos.bundle.utils.ImageUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.regex.Pattern;

public final class RegisterFragment extends BaseFragment {

    /**
     * Each photo button's tag holds a Boolean that starts false and is set true only by
     * imageHandler once that photo's thumbnail is shown; the commit branch refuses to send until
     * all four are true.
     */
    private Button handIdCardButton;
    private Button handBankCardButton;
    private Button idFrontButton;
    private Button idBackButton;

    /**
     * These two share the bank-card photo row only to fill layout slots and are made invisible, so
     * they never take clicks.
     */
    private Button bankCardButton01;

    private Button bankCardButton02;

    private Button commitButton;
    private EditText nameEdit;
    private EditText idCardEdit;
    private EditText bankNameEdit;
    private EditText bankCardEdit;
    /**
     * Display width in pixels, read once in onCreateView and used to size the photo buttons.
     */
    private int screenWidth;
    private ProgressDialog progressDialog;
    public LocationClient locationClient;
    public LocationReceiver locationListener;
    private TextView provinceView;
    private TextView cityView;
    /**
     * Static so another screen can post the bank choice here; onDestroy swaps it for a bare
     * Handler so later messages no longer reach this fragment's views.
     */
    public static Handler cityHandler;
    /**
     * Bank entry from the last cityHandler message; its allowedBankCode is read directly when the
     * request is built.
     */
    private FindBankInfoRequest.BankInfo selectedCity;

    private String address;
    private String serialNumber;
    /**
     * Session token, or the stored phone number when there is none; it is sent with the request
     * and also names the photo subfolder.
     */
    private String deviceId;
    /**
     * Only one pending capture name is kept, so a second capture started before the first returns
     * overwrites it.
     */
    public String imageFileName;

    /**
     * All four start empty and are filled on the worker thread in onActivityResult with the
     * re-encoded JPEG bytes of the matching photo.
     */
    public String handIdCardBase64 = "";
    public String handBankCardBase64 = "";
    public String idFrontBase64 = "";
    public String idBackBase64 = "";

    /**
     * Blocks a second request while one is in flight; cleared when a request is built and set back
     * only in the dialog handlers of onSuccess and onFailure.
     */
    private boolean canSubmit = true;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.regist_fragment, null);
        initTitleBar(view);
        titleText.setText(getResources().getString(R.string.regist));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        provinceView = (TextView) view.findViewById(R.id.province_id);
        cityView = (TextView) view.findViewById(R.id.city_id);
        provinceView.setOnClickListener(this);
        cityView.setOnClickListener(this);

        Bundle arguments = getArguments();
        // A null token falls back to the phone number kept in preferences.
        deviceId = app.getSessionToken();
        if (deviceId == null) {
            deviceId = AppPreferences.getInstance(getActivity()).getPhoneNumber();
        }
        // getArguments() must not be null here, since getString is called on it directly.
        serialNumber = arguments.getString("sn");

        View nameVg = view.findViewById(R.id.vg_name);
        TextView nameText = (TextView) nameVg.findViewById(R.id.tv_text);
        ImageView nameView = (ImageView) nameVg.findViewById(R.id.iv_icon);
        nameView.setImageResource(R.drawable.name_shanghua);
        nameText.setText("真实姓名");
        nameEdit = (EditText) nameVg.findViewById(R.id.et_edit);
        nameEdit.setHint("请输入真实姓名");
        nameEdit.setTextColor(Color.parseColor("#a8a8a8"));

        View idVg = view.findViewById(R.id.vg_id_card);
        TextView idText = (TextView) idVg.findViewById(R.id.tv_text);
        ImageView iconView = (ImageView) idVg.findViewById(R.id.iv_icon);
        iconView.setImageResource(R.drawable.shengfenzheng);
        idText.setText("身份证号");
        idCardEdit = (EditText) idVg.findViewById(R.id.et_edit);
        idCardEdit.setHint("请输入身份证号");
        idCardEdit.setTextColor(Color.parseColor("#a8a8a8"));
        idCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changing the Editable inside afterTextChanged calls this watcher again, so a
                // pasted 20-digit value loses index 18 twice and ends at 18 characters; spaces are
                // ignored in the count but not in the delete index.
                if(s.toString().replaceAll(" ","").length() > 18) { // 控制EditText输入的字符长度
                    s.delete(18,19);
                }
            }
        });

        View bankNameVg = view.findViewById(R.id.vg_bank_name);
        TextView bankNameText = (TextView) bankNameVg.findViewById(R.id.tv_text);
        ImageView bankNameView = (ImageView) bankNameVg.findViewById(R.id.iv_icon);
        bankNameView.setImageResource(R.drawable.kaifuhang);
        bankNameText.setText("开户银行");
        bankNameEdit = (EditText) bankNameVg.findViewById(R.id.et_edit);
        bankNameEdit.setHint("开户行详细地址，影响到账");
        bankNameEdit.setTextColor(Color.parseColor("#a8a8a8"));

        View bankCardVg = view.findViewById(R.id.vg_bank_card_no);
        TextView bankCardText = (TextView) bankCardVg.findViewById(R.id.tv_text);
        ImageView bankCardView = (ImageView) bankCardVg.findViewById(R.id.iv_icon);
        bankCardView.setImageResource(R.drawable.bankcard);
        bankCardText.setText("银行卡号");
        bankCardEdit = (EditText) bankCardVg.findViewById(R.id.et_edit);
        // A numeric keyboard is set only for the card field; the ID field keeps free text, since
        // an ID number may end in a letter.
        bankCardEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        bankCardEdit.setHint("请输入银行卡号");
        bankCardEdit.setTextColor(Color.parseColor("#a8a8a8"));
        bankCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same trimming as the ID field but capped at 19 characters, the longest card
                // number accepted.
                if(s.toString().replaceAll(" ","").length() > 19) { // 控制EditText输入的字符长度
                    s.delete(19,20);
                }
            }
        });

        handIdCardButton = (Button) view.findViewById(R.id.btn_hand_id_card);
        handIdCardButton.setOnClickListener(this);
        // The Boolean tag starts false; the commit check casts it back, so it must never be left
        // null.
        handIdCardButton.setTag(false);

        handBankCardButton = (Button) view.findViewById(R.id.btn_hand_bank_card);
        bankCardButton01 = (Button) view.findViewById(R.id.btn_hand_bank_card_01);
        bankCardButton02 = (Button) view.findViewById(R.id.btn_hand_bank_card_02);
        handBankCardButton.setOnClickListener(this);
        handBankCardButton.setTag(false);

        idFrontButton = (Button) view.findViewById(R.id.btn_iden_z_id);
        idFrontButton.setOnClickListener(this);
        idFrontButton.setTag(false);
        idBackButton = (Button) view.findViewById(R.id.btn_iden_f_id);
        idBackButton.setOnClickListener(this);
        idBackButton.setTag(false);

        commitButton = (Button) view.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(handIdCardButton.getLayoutParams());
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(handIdCardButton.getLayoutParams());
        LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(lp);
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(mlp);
        LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(mlp);
        LinearLayout.LayoutParams l4 = new LinearLayout.LayoutParams(lp);
        LinearLayout.LayoutParams l5 = new LinearLayout.LayoutParams(mlp);
        LinearLayout.LayoutParams l6 = new LinearLayout.LayoutParams(mlp);
        // Each slot is sized from the screen width; on a 1080-pixel screen that is 280 pixels high
        // and 330 wide, with weight 1 sharing leftover row space equally.
        l1.height = screenWidth / 4 + 10;
        l1.width = screenWidth / 3 - 30;
        l1.weight = 1.0f;
        l2.height = screenWidth / 4 + 10;
        l2.width = screenWidth / 3 - 30;
        l2.weight = 1.0f;
        l3.height = screenWidth / 4 + 10;
        l3.width = screenWidth / 3 - 30;
        l3.weight = 1.0f;
        l3.setMargins(5, 0, 0, 0);

        l4.height = screenWidth / 4 + 10;
        l4.width = screenWidth / 3 - 30;
        l4.weight = 1.0f;
        l5.height = screenWidth / 4 + 10;
        l5.width = screenWidth / 3 - 30;
        l5.weight = 1.0f;
        l6.height = screenWidth / 4 + 10;
        l6.width = screenWidth / 3 - 30;
        l6.weight = 1.0f;
        l3.setMargins(5, 0, 0, 0);
        // Margins make a row of three: l1 keeps 5 pixels on its right, l2 on both sides and l3 on
        // its left, so neighbours sit 10 pixels apart.
        handIdCardButton.setLayoutParams(l3);
        l1.setMargins(0,0,5,0);
        idFrontButton.setLayoutParams(l1);
        l2.setMargins(5, 0, 5, 0);
        idBackButton.setLayoutParams(l2);

        l6.setMargins(5, 0, 0, 0);
        l5.setMargins(5, 0, 5, 0);
        l4.setMargins(0,0,5,0);
        handBankCardButton.setLayoutParams(l4);
        bankCardButton01.setLayoutParams(l5);
        bankCardButton02.setLayoutParams(l6);

        // INVISIBLE rather than GONE keeps their space, so the single bank photo matches the width
        // of each ID photo.
        bankCardButton01.setVisibility(View.INVISIBLE);
        bankCardButton02.setVisibility(View.INVISIBLE);

        // Not cancelable by back or outside touch, so the upload cannot be dismissed half way.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在上传商户数据，请耐心等待...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // 清除之前拍摄的照片
        deleteRecursive(new File(getImageDir()));

        locationClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setOpenGps(true);	//打开gps
        option.setScanSpan(0);	//设置发起定位请求的间隔时间为0
        locationClient.setLocOption(option);
        // Location results come back through LocationReceiver; the client is started again from
        // the retry dialogs.
        locationListener = new LocationReceiver();
        locationClient.registerLocationListener(locationListener);

        cityHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Message 1 sets both the province and city labels to the chosen entry's name.
                if(msg.what == 1){
                    Bundle bundle = (Bundle) msg.obj;
                    selectedCity = (FindBankInfoRequest.BankInfo) bundle.getSerializable("city");
                    provinceView.setText(selectedCity.name);
                    cityView.setText(selectedCity.name);
                } else if(msg.what == 2){
                    Bundle bundle = (Bundle) msg.obj;
                    selectedCity = (FindBankInfoRequest.BankInfo) bundle.getSerializable("city");
                    bundle.getString("province");
                    cityView.setText(selectedCity.name);
                } else if(msg.what == 3){
                    // Message 3 lets the other screen close this one.
                    getActivity().onBackPressed();
                }
                super.handleMessage(msg);
            }
        };

        return view;
    }

    /**
     * Receives the fix requested from the retry dialogs; with an address it stores address and
     * city in app and starts the asyncTask that onClick built before asking for a location.
     */
    public final class LocationReceiver implements BDLocationListener{

        //接收异步返回的定位结果，参数是BDLocation类型参数。
        @Override
        public void onReceiveLocation(BDLocation location) {
            address = location.getAddrStr();
            // A null or empty address counts as failure and offers the same retry again, so the
            // request is sent only once an address exists.
            if(address == null || "".equals(address)) {
                SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
                dialog.setTitleText(getString(R.string.app_name));
                dialog.setContentText("定位失败，请重新请求定位", 1);
                dialog.show();
                dialog.setConfirmButton(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        dialog.dismiss();
                        locationClient.start();
                        locationClient.requestLocation();
                    }
                },"1");
            } else {
                app.setAddress(location.getAddrStr());
                app.setCity(location.getCity());
                asyncTask.startTask();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v == handIdCardButton) {
            // The file name is the key for the rest of the photo flow: onActivityResult and
            // imageHandler match it to pick the Base64 field and the button.
            takePhoto("handIdCard.jpg");
        } else if(v == handBankCardButton) {
            takePhoto("handBankCard.jpg");
        } else if(v == idFrontButton) {
            takePhoto("identityNoImg1.jpg");
        } else if(v == idBackButton) {
            takePhoto("identityNoImg2.jpg");
        } else if(v == commitButton) {
            // The keyboard is hidden before checks so the toasts and focus changes below are
            // visible.
            hideKeyboard(bankCardEdit);
            boolean canRequest = true;
            String name = nameEdit.getText().toString();
            // Checks run in form order and stop at the first problem, which gets a toast and
            // focus.
            if(TextUtils.isEmpty(name)) {
                canRequest = false;
                Toast.makeText(getActivity(), "请输入您的真实姓名", Toast.LENGTH_SHORT).show();
                nameEdit.requestFocus();
            } else if(TextUtils.isEmpty(idCardEdit.getText().toString())) {
                canRequest = false;
                Toast.makeText(getActivity(), "请输入您的身份证号", Toast.LENGTH_SHORT).show();
                idCardEdit.requestFocus();
            } else if(idCardEdit.getText().toString().length() < 18 || idCardEdit.getText().toString().length() > 18) {
                canRequest = false;
                Toast.makeText(getActivity(), "请输入合法的身份证号", Toast.LENGTH_SHORT).show();
                idCardEdit.requestFocus();
                idCardEdit.setSelection(idCardEdit.length());
            } else if(TextUtils.isEmpty(bankCardEdit.getText().toString())) {
                canRequest = false;
                Toast.makeText(getActivity(), "请输入您的银行卡号", Toast.LENGTH_SHORT).show();
                bankCardEdit.requestFocus();
            } else if(Pattern.compile("[0-9]*").matcher(bankCardEdit.getText().toString()).matches()
                    && bankCardEdit.getText().toString().length() < 16) {
                canRequest = false;
                Toast.makeText(getActivity(), "请输入合法的银行卡号", Toast.LENGTH_SHORT).show();
                bankCardEdit.requestFocus();
                bankCardEdit.setSelection(bankCardEdit.length());
            } else if(TextUtils.isEmpty(cityView.getText().toString())) {
                canRequest = false;
                Toast.makeText(getActivity(), "请先选择开户银行", Toast.LENGTH_SHORT).show();
                bankNameEdit.requestFocus();
            } else {
                // Photo tags are checked in the order hand-held ID, hand-held card, ID front, ID
                // back, and only the first missing one is reported.
                Boolean isIdHas = (Boolean) handIdCardButton.getTag();
                Boolean isBankHas = (Boolean) handBankCardButton.getTag();
                Boolean isIdFPicHas = (Boolean) idFrontButton.getTag();
                Boolean isIdBPicHas = (Boolean) idBackButton.getTag();
                if(!isIdHas) {
                    canRequest = false;
                    Toast.makeText(getActivity(), "请添加手持身份证正面照", Toast.LENGTH_SHORT).show();
                } else if(!isBankHas) {
                    canRequest = false;
                    Toast.makeText(getActivity(), "请添加手持银行卡正面照", Toast.LENGTH_SHORT).show();
                } else if(!isIdFPicHas) {
                    canRequest = false;
                    Toast.makeText(getActivity(), "请添加身份证正面照", Toast.LENGTH_SHORT).show();
                } else if(!isIdBPicHas) {
                    canRequest = false;
                    Toast.makeText(getActivity(), "请添加身份证反面照", Toast.LENGTH_SHORT).show();
                }
            }

            // Both a valid form and no request in flight are needed; the button is disabled too,
            // so a second tap cannot build another request.
            if(canRequest && canSubmit){
                canSubmit = false;
                commitButton.setEnabled(false);
                String name2 = nameEdit.getText().toString();
                String idCard = idCardEdit.getText().toString();
                String bankCard = bankCardEdit.getText().toString();
                String bankName = cityView.getText().toString();
                // Bank name is taken from cityView, while the bank code comes from selectedCity.
                RegisterRequest request = new RegisterRequest(getActivity(), deviceId,
                        name2, idCard, bankCard, bankName, handIdCardBase64,  handBankCardBase64,
                        serialNumber, app.getAddress(), app.getCity(), idFrontBase64, idBackBase64, selectedCity.allowedBankCode);
                asyncTask = new NetAsyncTask(getActivity(), request, this,
                        true, "", getString(R.string.waiting));
                // An empty stored address sends the user to the location retry dialog;
                // LocationReceiver then starts this same task once an address arrives.
                if(!"".equals(app.getAddress())){
                    asyncTask.startTask();
                } else {
                    SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
                    dialog.setTitleText(getString(R.string.app_name));
                    dialog.setContentText("定位失败，请重新请求定位", 1);
                    dialog.show();
                    dialog.setConfirmButton(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            dialog.dismiss();
                            locationClient.start();
                            locationClient.requestLocation();
                        }
                    }, "1");
                }
            }
        } else if(v == provinceView) {
            // Both labels open the same selection screen, whose result returns through
            // cityHandler.
            Intent intent = new Intent(getActivity(), ProvinceActivity.class);
            intent.putExtra("how_select", ProvinceActivity.class.getName());
            startActivity(intent);
        } else if(v == cityView) {
            Intent intent = new Intent(getActivity(), ProvinceActivity.class);
            intent.putExtra("how_select", ProvinceActivity.class.getName());
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // The location client is stopped first so no fix arrives after teardown.
        locationClient.stop();
        if (cityHandler != null) {
            cityHandler.removeCallbacksAndMessages(null);
            // Pending messages are dropped and the static field now points at a Handler with no
            // handling, so later senders do not touch views of a destroyed fragment.
            cityHandler = new Handler();
        }
        super.onDestroy();
    }

    private void takePhoto(String imageName) {
        this.imageFileName = imageName;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this file; request code 1 marks the result for
        // onActivityResult.
        Uri uri = Uri.fromFile(new File(getImageDir(), imageName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }

    @SuppressLint("NewApi")
    private String getImageDir() {
        // Photos live under the app's external files directory in a folder named after deviceId,
        // created on demand.
        String imageDir = getActivity().getExternalFilesDir("") + "/" + deviceId + "/";
        File imgDirHandler = new File(imageDir);
        if(!imgDirHandler.exists())
            imgDirHandler.mkdirs();
        return imageDir;
    }

    /**
     * Depth-first: children are deleted before their folder, since a folder with content cannot be
     * removed; a path that is neither file nor folder is left alone.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            File[] listFiles = fileOrDirectory.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                for (File child : listFiles) {
                    deleteRecursive(child);
                }
                fileOrDirectory.delete();
            } else {
                fileOrDirectory.delete();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture from takePhoto is handled; a cancelled camera leaves the
        // button tag false.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The name comes from imageFileName as it is when the worker runs.
                    String imagePath = getImageDir() + imageFileName;
                    File imageFile = new File(imagePath);
                    // Decoding is sampled toward 640 by 480 to keep the bitmap small before
                    // encoding.
                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(imageFile.getAbsolutePath(), 640, 480);

                    try {
                        // The full-size camera file is deleted and the reduced bitmap saved under
                        // the same path, so only the smaller image stays on disk.
                        if(imageFile.exists())
                            imageFile.delete();
                        byte[] byteArray = ImageUtils.toByteArray(bitmap);
                        File imageFile2 = ImageUtils.saveBitmap(bitmap, imagePath);
                        // The same bytes saved to disk are Base64-encoded into the field matching
                        // the file name.
                        if(imageFileName.equals("handIdCard.jpg")){
                            handIdCardBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        } else if(imageFileName.equals("handBankCard.jpg")){
                            handBankCardBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        } else if(imageFileName.equals("identityNoImg1.jpg")) {
                            idFrontBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        } else if(imageFileName.equals("identityNoImg2.jpg")) {
                            idBackBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        }
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = imageFile2;
                        // Views may only be touched on imageHandler's thread, so the saved file is
                        // posted there with what 0.
                        imageHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure in decoding, saving or encoding goes to postPhotoFailed with
                        // imageHandler, and the button tag stays false.
                        postPhotoFailed(imageHandler);
                    }
                }
            }).start();
        }
    }

    /**
     * Bound to the thread that constructs the fragment; only what 0 is handled here.
     */
    private Handler imageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                File imageFile2 = (File)msg.obj;
                String name = imageFile2.getName();
                // A small 60 by 40 dp thumbnail is loaded for the button background, not the saved
                // image.
                SoftReference<Bitmap> imageSoftRef =
                        new SoftReference<Bitmap>(ImageUtils.loadThumbnail(
                                imageFile2.getAbsolutePath(), dpToPx(60f), dpToPx(40f)));
                BitmapDrawable bitmapDrawable = new BitmapDrawable(imageSoftRef.get());
                if(name.equals("handIdCard.jpg")) {
                    handIdCardButton.setBackgroundDrawable(bitmapDrawable);
                    // Setting the tag true marks this photo ready for the commit check.
                    handIdCardButton.setTag(true);
                } else if(name.equals("handBankCard.jpg")) {
                    handBankCardButton.setBackgroundDrawable(bitmapDrawable);
                    handBankCardButton.setTag(true);
                } else if(name.equals("identityNoImg1.jpg")){
                    idFrontButton.setBackgroundDrawable(bitmapDrawable);
                    idFrontButton.setTag(true);
                } else if(name.equals("identityNoImg2.jpg")){
                    idBackButton.setBackgroundDrawable(bitmapDrawable);
                    idBackButton.setTag(true);
                }
            }
        }
    };

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; 60 dp at density 1.5 gives
     * 90.5, stored as 90.
     */
    public int dpToPx(float dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void onSuccess(BaseRequest request) {
        super.onSuccess(request);
        // On success the card number is kept in app before the user chooses what to do next.
        if(request.isSuccess()) {
            app.setAccountNumber(bankCardEdit.getText().toString());
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), 9);
            dialog.setTitleText(getString(R.string.app_name));
            // The server message is placed inside the prompt text, asking whether to go on to bank
            // card verification.
            dialog.setContentText("绑定" + request.getMsg() + ", 是否进行银行卡实名认证", 2);
            dialog.show();
            dialog.setConfirmButton(new SweetAlertDialog.OnSweetClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    dialog.dismiss();
                    // Both buttons re-enable submit, leave this screen and send message 1 to
                    // HomePageActivity. Only the confirm button also opens the merchant screen,
                    // in the host kept from before this screen is gone.
                    HomePageActivity home = (HomePageActivity) getActivity();
                    canSubmit = true;
                    commitButton.setEnabled(true);
                    getActivity().onBackPressed();
                    Message msg = new Message();
                    msg.what = 1;
                    HomePageActivity.uiHandler.sendMessage(msg);
                    home.showMerchantFragment();
                }
            }, "1");
            dialog.setCancelButton(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dialog.dismiss();
                    canSubmit = true;
                    commitButton.setEnabled(true);
                    getActivity().onBackPressed();
                    Message msg = new Message();
                    msg.what = 1;
                    HomePageActivity.uiHandler.sendMessage(msg);
                }
            });
        } else if(!request.getCode().equals("t") && !request.getCode().equals("n")) {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
            dialog.setTitleText(getString(R.string.app_name));
            dialog.setContentText(request.getMsg(), 1);
            dialog.show();
            dialog.setConfirmButton(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    dialog.dismiss();
                    canSubmit = true;
                    commitButton.setEnabled(true);
                }
            }, "1");
        }
    }

    @Override
    public void onFailure() {
        // Any network failure shows one fixed message, and submit is re-enabled only when that
        // dialog is confirmed.
        final SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
        dialog.setTitleText(getString(R.string.app_name));
        dialog.setContentText("网络异常，请稍候再试。", 1);
        dialog.show();
        dialog.setConfirmButton(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                dialog.dismiss();
                canSubmit = true;
                commitButton.setEnabled(true);
            }
        }, "1");
        // The base handling runs after the dialog is shown.
        super.onFailure();
    }
}
