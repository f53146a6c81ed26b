/*
 * Shows a mobile top-up form with a phone number field, an amount field, a commit button and a
 * title-bar button that opens the contacts picker. The phone watcher trims input to 11 characters
 * and enables commit only at exactly 11. A picked contact fills the field with its mobile number
 * in onActivityResult, and that text passes through the same watcher. Commit checks only that the
 * amount is not empty, then shows a success toast and closes the activity.
 */
package com.valvitix.pos.bundle.ui.pay;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;

/**
 * 手机充值页面
 */
public final class TelChargingFragment extends BaseFragment {
    private EditText phoneEdit;
    private EditText amountEdit;
    private Button commitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_page_tel_charging_fragment, null);

        initTitleBar(view);
        titleText.setText(R.string.home_page_telephone_charging_title);
        titleRight.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.contacts), null, null, null);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setOnClickListener(this);

        ViewGroup vg = (ViewGroup) view.findViewById(R.id.vg_phone_number);
        TextView tv = (TextView) vg.findViewById(R.id.tv_text);
        tv.setText(R.string.tel_charging_phone_number);
        phoneEdit = (EditText) vg.findViewById(R.id.et_edit);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setHint(R.string.tel_charging_phone_number_hint);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputString = editable.toString();
                // Deleting inside afterTextChanged fires the watcher again, so longer text loses
                // one character per pass until 11 remain. Pasting 1234567890123 removes index 11
                // to give 123456789013, then again to give 12345678901.
                if (inputString.length() > 11) {
                    editable = editable.delete(11, 12);
                }
                // commitButton is assigned further down; the watcher only runs on edits made after
                // onCreateView returns, by which time it is set.
                commitButton.setEnabled(editable.toString().length() == 11);
            }
        });

        vg = (ViewGroup) view.findViewById(R.id.vg_charging_amount);
        tv = (TextView) vg.findViewById(R.id.tv_text);
        tv.setText(R.string.tel_charging_amount);
        amountEdit = (EditText) vg.findViewById(R.id.et_edit);
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountEdit.setHint(R.string.tel_charging_amount_hint);

        commitButton = (Button) view.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);
        // Commit starts disabled, and only the watcher enables it, once the number has exactly 11
        // characters.
        commitButton.setEnabled(false);

        return view;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the amount is checked here; the 11-character phone rule is kept by the disabled
        // button.
        if (commitButton.equals(view)) {
            String phoneNum = phoneEdit.getText().toString();
            String str = amountEdit.getText().toString();
            if (TextUtils.isEmpty(str)) {
                Toast.makeText(getActivity(), R.string.tel_charging_amount_hint, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        } else if (titleRight.equals(view)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(ContactsContract.Contacts.CONTENT_URI);
            // Request code 100 links the picked contact to its branch in onActivityResult.
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Only a successful pick is handled; a cancelled pick leaves the field as it was.
                if (resultCode == getActivity().RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor cursor2 = getActivity().managedQuery(contactData, null, null,
                            null, null);
                    cursor2.moveToFirst();
                    String phoneNumber = "";
                    // HAS_PHONE_NUMBER and _ID are read from the picked contact row, and that _ID
                    // is the contact id used to query the contact's phone rows.
                    int hasPhone = cursor2.getInt(cursor2
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                    if (hasPhone > 0) {
                        String contactId = cursor2.getString(cursor2
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                        Cursor phone = getActivity().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId}, null);

                        String phoneNumber1 = "";
                        // 取得电话号码，只保留手机号码
                        if (phone.moveToFirst()) {
                            while (!phone.isAfterLast()) {
                                int index = phone
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                int typeindex = phone
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                                int phone_type = phone.getInt(typeindex);
                                String phoneNumber2 = phone.getString(index);
                                // Type 2 is Phone.TYPE_MOBILE. Other types are ignored, and when a
                                // contact has several mobile numbers the last one in the cursor
                                // wins.
                                switch (phone_type) {
                                    case 2:
                                        phoneNumber1 = phoneNumber2;
                                        break;
                                }
                                phone.moveToNext();
                            }
                            if (!phone.isClosed()) {
                                phone.close();
                            }
                        }
                        // Non-digits are removed and only the last 11 digits kept, so "+86
                        // 123-4567-8901" becomes 8612345678901 and then 12345678901.
                        phoneNumber = phoneNumber1.replaceAll("[^0-9]", "");
                        if (phoneNumber.length() > 11) {
                            phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
                        }
                    }
                    // A contact with no mobile number clears the field. setText also runs the
                    // watcher, so commit is enabled only when exactly 11 digits arrived.
                    phoneEdit.setText(phoneNumber);
                    phoneEdit.setSelection(phoneEdit.length());
                }
                break;
        }
    }
}
