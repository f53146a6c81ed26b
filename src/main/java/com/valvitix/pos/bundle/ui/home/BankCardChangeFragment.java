/*
 * Lets the user replace the bank card used for settlement. It shows the current card number and
 * branch from the fragment arguments, groups the typed number into blocks of four digits, and
 * needs a camera photo before it will submit. The commit button first opens the camera; a worker
 * thread shrinks and Base64-encodes the photo, then posts message 0 to the static handler, which
 * shows a thumbnail and turns the button into submit. Message 2 on the same handler applies a
 * branch picked from the city view. Submitting validates the number, builds a SettleAccountSubmit
 * whose fields depend on the "how" argument, and reports the reply in dialogs.
 */
package com.valvitix.pos.bundle.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.Base64;
import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindBankInfoRequest;
import com.valvitix.pos.bundle.net.request.SettleAccountSubmit;
import com.valvitix.pos.bundle.ui.login.ProvinceActivity;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.ImageUtils;
import com.valvitix.pos.bundle.utils.Validator;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.regex.Pattern;

/**
 * Also the click listener for its own views and the NetAsyncTask callback for its own submit
 * request; onClick, onSuccess and onFailure each pass on to BaseFragment after their own work.
 */
public class BankCardChangeFragment extends BaseFragment {
    private View rootView;

    private Bundle arguments;

    private String settleAccountType;
    /**
     * Allied bank code of the branch; it starts from the arguments, is replaced when a branch
     * arrives in handler message 2, and fills two parameters of the submit request.
     */
    String alliedBankCode;
    private String bankAccountNo;
    String openBankName;
    String city;
    private String bankCode;
    /**
     * Screen width in pixels, measured in onCreateView; the photo thumbnail size is derived from
     * it.
     */
    int screenWidth;
    private Button commitButton;
    TextView cityView;
    /**
     * Set to 1 only once the photo from the camera has been encoded. From then on the commit
     * button submits instead of opening the camera.
     */
    private int captureState;// 拍照界面状态 0拍照 1提交
    //图片名称
    public String imageName;
    /**
     * Base64 text of the resized photo; empty until the worker thread in onActivityResult
     * finishes, and sent as it stands in the submit request.
     */
    public String encodedImage;
    //文件夹名称
    private String dirName;
    private TextView hintView;
    ImageView idIconView;
    private String accountName;
    /**
     * Value of the "how" argument. 0 and 1 submit for app.getPan(); 2 submits for ownerId with the
     * workflow ids read in onCreateView; any other value makes the submit branch do nothing.
     */
    private int mode;
    private String processInstanceId;
    private String ownerId;
    private String agentNo;
    private String recordId;
    /**
     * Static so the photo worker thread can reach it; each onCreateView replaces it with a new
     * handler.
     */
    public static Handler handler;
    EditText bankCardNoEdit;

    /**
     * Last branch applied from handler message 2; null until one arrives.
     */
    FindBankInfoRequest.BankInfo selectedCity;

    public BankCardChangeFragment() {
        // Starts in camera mode with no photo data, so the first commit click opens the camera.
        captureState = 0;
        encodedImage = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_change, container, false);
        initTitleBar(rootView);
        arguments = getArguments();
        settleAccountType = arguments.getString("settleAccountType");
        alliedBankCode = arguments.getString("alliedBankCode");
        bankAccountNo = arguments.getString("bankAccountNo");
        openBankName = arguments.getString("openBankName");//这里直接为银行网点名称
        city = arguments.getString("city");
        bankCode = arguments.getString("bankCode");
        accountName = arguments.getString("bankAccountName");
        // Only mode 2 carries the workflow ids; in other modes these fields stay null and empty
        // strings are sent in their place.
        mode = arguments.getInt("how");
        if (mode == 2) {
            processInstanceId = arguments.getString("processInstanceId");
            ownerId = arguments.getString("OWNER_ID");
            agentNo = arguments.getString("AGENT_NO");
            recordId = arguments.getString("ID");
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        titleText.setText(getActivity().getString(R.string.change_bank_title));
        cityView = (TextView) rootView.findViewById(R.id.f_change_city_id);
        hintView = (TextView) rootView.findViewById(R.id.f_change_text_hint);
        idIconView = (ImageView) rootView.findViewById(R.id.f_change_id_icon);
        // The photo preview stays hidden until handler message 0 shows the thumbnail.
        idIconView.setVisibility(View.GONE);
        commitButton = (Button) rootView.findViewById(R.id.f_change_btn_commit);
        cityView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        View bankCardNo = rootView.findViewById(R.id.f_change_vg_bank_card_no);
        TextView bankCardNoTextView = (TextView) bankCardNo.findViewById(R.id.tv_text);
        ImageView bankCardView = (ImageView) bankCardNo.findViewById(R.id.iv_icon);
        bankCardNo.findViewById(R.id.iv_delect);
        bankCardView.setImageResource(R.drawable.bankcard);
        bankCardNoTextView.setText("银行卡号");
        bankCardNoEdit = (EditText) bankCardNo.findViewById(R.id.et_edit);
        bankCardNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        bankCardNoEdit.setHint("请输入银行卡号");
        // Set before the watcher below is attached, so the stored number appears without
        // four-digit spacing until the user edits it.
        bankCardNoEdit.setText(bankAccountNo);
        cityView.setText(openBankName);
        // Reformats the number as it is typed: beforeTextChanged records the old length and space
        // count and clears the buffer, onTextChanged copies the new text into the buffer and
        // decides whether to format, and afterTextChanged rebuilds the spacing and writes it back.
        bankCardNoEdit.addTextChangedListener(new TextWatcher() {
            private char[] chars;
            int prevLength = 0;
            int currentLength = 0;

            boolean formatting = false;
            int cursorPos = 0;
            private StringBuffer buffer = new StringBuffer();
            int spaceCount = 0;

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                currentLength = s.length();
                buffer.append(s.toString());
                // Formatting is requested only when the length changed and is above three
                // characters; shorter or same-length text is left as typed.
                if (currentLength != prevLength && currentLength > 3) {
                    if (formatting) {
                        formatting = false;
                        return;
                    }
                    formatting = true;
                } else {
                    formatting = false;
                }

            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count,
                                                int after) {
                prevLength = s.length();
                if (buffer.length() > 0)
                    buffer.delete(0, buffer.length());
                // Spaces in the old text, compared later with the spaces inserted by the rebuild
                // to decide how far the cursor moves.
                spaceCount = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        spaceCount++;
                    }
                }
            }

            @Override
            public final void afterTextChanged(Editable s) {
                if (formatting) {// 格式化调整EditText的内容

                    // Cursor position in the edited text, taken before the spacing changes.
                    cursorPos = bankCardNoEdit.getSelectionEnd();

                    for (int i = 0; i < buffer.length(); ) {// 先去空格
                        if (buffer.charAt(i) == ' ') {
                            buffer.deleteCharAt(i);
                            continue;
                        }
                        i++;
                    }
                    int count = 0;
                    // Inserts a space at each index j with j % 5 == 4 of the growing buffer.
                    // Example: "123456789" becomes "1234 56789" at j=4 and "1234 5678 9" at j=9,
                    // count 2; eight digits get only one space, since the loop ends before a
                    // trailing one.
                    for (int j = 0; j < buffer.length(); j++) {// 在适当的位置重新插入空格
                        if (j % 5 == 4) {
                            buffer.insert(j, ' ');
                            count++;
                        }
                    }

                    // 如果输入了或者删除了字符，则相应调整光标
                    if (count > spaceCount) {
                        // Moves the cursor past newly added spaces only. Example: typing 5 after
                        // "1234" gives count 1 and spaceCount 0, so the cursor goes from 5 to 6,
                        // after "1234 5"; otherwise it stays where the edit left it.
                        cursorPos += count - spaceCount;
                    }
                    chars = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), chars, 0);
                    // Removes everything from index 23 on. Twenty-three characters hold 19 digits
                    // and 4 spaces.
                    if (buffer.length() > 23)
                        buffer.delete(23, buffer.length());
                    String str = buffer.toString();
                    // Truncation can leave the saved cursor past the end, so it is clamped to the
                    // range 0 to length before use.
                    if (cursorPos > str.length()) {
                        cursorPos = str.length();
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    // Triggers the watcher again; since formatting is still true here, the nested
                    // onTextChanged clears it and returns, and the nested afterTextChanged then
                    // does nothing.
                    bankCardNoEdit.setText(str);

                    Editable ea = bankCardNoEdit.getText();
                    Selection.setSelection(ea, cursorPos);
                    formatting = false;
                }
            }
        });

        // Created on the thread running onCreateView, so handleMessage runs on that thread, where
        // the views can be changed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 0) {// 图片处理完成，生成图片成功
                    File file = (File) msg.obj;
                    String name = file.getName();
                    Boolean isBottom = true;
                    // Both thumbnail bounds pass through dpToPx; example: a 1080-pixel width at
                    // density 3 gives 3240 by 2160, since (1080 / 3) * 2 = 720.
                    SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(ImageUtils.loadThumbnail(file.getAbsolutePath(),
                            dpToPx(screenWidth), dpToPx((screenWidth / 3) * 2)));// 生成缩略图
                    Bitmap bitmap = softRef.get();
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    idIconView.setVisibility(View.VISIBLE);
                    idIconView.setBackground(drawable);
                    // From here a commit click validates and submits instead of reopening the
                    // camera.
                    captureState = 1;
                    hintView.setVisibility(View.GONE);
                    commitButton.setText(getActivity().getString(R.string.regist_commit));
                } else if (msg.what == 2) {
                    Bundle data = (Bundle) msg.obj;
                    selectedCity = (FindBankInfoRequest.BankInfo) data.getSerializable("city");
                    alliedBankCode = selectedCity.allowedBankCode;
                    city = app.getCity();
                    openBankName = selectedCity.name;
                    cityView.setText(selectedCity.name);
                }
                super.handleMessage(msg);
            }
        };
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == commitButton) {
            // Camera mode: the photo goes to BankAndID.jpg in getImageDir(), and request code 1 is
            // the one onActivityResult waits for.
            if (captureState == 0) {// 拍照
                imageName = "BankAndID.jpg";
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getImageDir(), imageName)));
                startActivityForResult(it, 1);
            } else {
                // Checks run in order, branch, non-empty number, Luhn check, and each failure
                // stops with a toast.
                if (TextUtils.isEmpty(cityView.getText().toString())) {
                    Toast.makeText(getActivity(), "请选择银行卡属于的银行网点", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(bankCardNoEdit.getText().toString())) {
                    Toast.makeText(getActivity(), "请输入银行卡卡号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: "6222 0212 3456" is checked as "622202123456" once the pattern strips
                // every whitespace run.
                String cardNo = bankCardNoEdit.getText().toString();
                // 校验前去掉空白字符
                if (!Validator.isValidLuhn(cardNo != null
                        ? Pattern.compile("\\s*|\t|\r|\n").matcher(cardNo).replaceAll("") : "")) {
                    Toast.makeText(getActivity(), "卡号输入有误，请检查后重新输入", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored without spaces, the form the request carries.
                bankAccountNo = cardNo.replaceAll("\\s", "");
                // Modes 0 and 1 build the same request apart from the mode value passed in.
                if (mode == 0) {
                    SettleAccountSubmit changeRequest = new SettleAccountSubmit(getActivity(), app.getPan(), accountName, settleAccountType, alliedBankCode, bankAccountNo, openBankName, alliedBankCode, city, encodedImage, "", mode, "", "");
                    // The fragment is the callback, so the reply arrives in onSuccess or
                    // onFailure.
                    asyncTask = new NetAsyncTask(getActivity(), changeRequest, this, true, "", getString(R.string.waiting));
                    asyncTask.startTask();
                } else if (mode == 1) {
                    SettleAccountSubmit changeRequest = new SettleAccountSubmit(getActivity(), app.getPan(), accountName, settleAccountType, alliedBankCode, bankAccountNo, openBankName, alliedBankCode, city, encodedImage, "", mode, "", "");
                    asyncTask = new NetAsyncTask(getActivity(), changeRequest, this, true, "", getString(R.string.waiting));
                    asyncTask.startTask();
                } else if (mode == 2) {
                    // Mode 2 uses ownerId in place of the app's pan and adds processInstanceId,
                    // agentNo and recordId.
                    SettleAccountSubmit changeRequest = new SettleAccountSubmit(getActivity(), ownerId, accountName, settleAccountType, alliedBankCode, bankAccountNo, openBankName, alliedBankCode, city, encodedImage, processInstanceId, mode, agentNo, recordId);
                    asyncTask = new NetAsyncTask(getActivity(), changeRequest, this, true, "", getString(R.string.waiting));
                    asyncTask.startTask();
                }
            }
        } else if (view == cityView) {
            // Opens the branch picker and passes this class name under "how_select"; a picked
            // branch is applied by handler message 2.
            Intent intent = new Intent(getActivity(), ProvinceActivity.class);
            intent.putExtra("how_select", BankCardChangeFragment.class.getName());
            startActivity(intent);

        }
        super.onClick(view);
    }

    /**
     * Builds the app-specific external files directory plus dirName, creating it when missing, and
     * returns it with a trailing slash so a file name can be appended; both the UI thread and the
     * photo worker call it.
     */
    @SuppressLint("NewApi")
    private String getImageDir() {
        String dirPath = getActivity().getExternalFilesDir("") + "/" + dirName
                + "/";
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    /**
     * Converts dp to pixels with the display density, adding 0.5 so the cast rounds to nearest: 7
     * dp at density 1.5 gives 10.5 + 0.5 = 11.
     */
    public final int dpToPx(final float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The button switches to submit only after the worker thread has finished encoding, when
        // handler receives the processed photo.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A cancelled camera or another request code leaves captureState 0. Decoding and
            // encoding run on a new thread so the UI thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = getImageDir() + imageName;
                    File sourceImage = new File(path);
                    // Decoded with 640 and 480 as the requested size before the file is deleted;
                    // the smaller bitmap is then written back to the same path.
                    Bitmap btp = ImageUtils.decodeSampledBitmap(sourceImage.getAbsolutePath(), 640, 480);
                    File cacheImage;
                    try {
                        if (sourceImage.exists()) {
                            sourceImage.delete();
                        }
                        byte[] img = ImageUtils.toByteArray(btp);
                        cacheImage = ImageUtils.saveBitmap(btp, path);
                        // 银行卡照片转为 Base64
                        if (imageName.equals("BankAndID.jpg")) {
                            // Only the BankAndID.jpg capture is encoded; the field is written on
                            // this thread and read on the UI thread after message 0 arrives.
                            encodedImage = Base64.encodeToString(img, 0);
                        }

                        // what 0 with the saved file is the success signal that handler turns into
                        // the preview.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = cacheImage;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        // On any exception no preview appears and encodedImage stays empty, so
                        // captureState stays 0.
                        e.printStackTrace();
                        postPhotoFailed(handler);
                    }
                }
            }).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onSuccess(BaseRequest response) {
        // Success shows the server message and leaves the screen when confirmed; codes "t" and "n"
        // show nothing; any other reply shows its message and keeps the screen open.
        if (response.isSuccess()) {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
            dialog.setTitleText(getString(R.string.app_name));
            dialog.setContentText(response.getMsg(), 1);
            dialog.show();
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                }
            }, "1");
        } else if (response.getCode().equals("t") || response.getCode().equals("n")) {

        } else {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
            dialog.setTitleText(getString(R.string.app_name));
            dialog.setContentText(response.getMsg(), 1);
            dialog.show();
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dialog.dismiss();
                }
            }, "1");
        }
        super.onSuccess(response);
    }

    @Override
    public final void onFailure() {
        // A network failure only shows a fixed message; captureState and encodedImage are kept, so
        // the next commit submits again without a new photo.
        SweetAlertDialog dialog = new SweetAlertDialog(getActivity());
        dialog.setTitleText(getString(R.string.app_name));
        dialog.setContentText("网络异常，请稍候再试。", 1);
        dialog.show();
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                dialog.dismiss();
            }
        }, "1");
        super.onFailure();
    }



}
