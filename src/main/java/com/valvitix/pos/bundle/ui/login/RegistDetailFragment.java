/*
 * Builds the registration detail form: name, ID card and bank account fields, ID card front and
 * back and bank card images, a pair of account-type check boxes, a bank selection row and a commit
 * button, with every click routed to onClick. Commit checks the three text fields in a fixed order
 * and stops at the first empty one. It shows that field's hint as a toast and focuses it. When all
 * three are filled, it calls addOverlayFragment on the hosting LoginActivity, which must be a
 * LoginActivity because of the unchecked cast.
 */
package com.valvitix.pos.bundle.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;

public class RegistDetailFragment extends BaseFragment {

	private EditText nameEdit;
	private EditText idCardEdit;
	private EditText bankAccountEdit;
	private ImageView idCardFrontView;
	private ImageView idCardBackView;
	private ImageView bankCardView;
	/**
	 * The two check boxes act as one choice, kept exclusive in onClick rather than by a
	 * RadioGroup.
	 */
	private CheckBox personalAccountCheck;
	private CheckBox enterpriseAccountCheck;
	private View bankSelectView;
	private Button commitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.regist_detail_information_fragment, null);
		initTitleBar(view.findViewById(R.id.vg_actionbar));
		titleText.setText(R.string.regist_detail_info_actionbar_title);
		
		// Each input row reuses one layout with tv_text and et_edit children, so the title and
		// hint are set per row after lookup.
		View nameLayout = view.findViewById(R.id.vg_name);
		TextView nameTitleView = (TextView) nameLayout.findViewById(R.id.tv_text);
		nameTitleView.setText(R.string.regist_name);
		nameEdit = (EditText) nameLayout.findViewById(R.id.et_edit);
		nameEdit.setHint(R.string.regist_name_hint);
		
		View idCardLayout = view.findViewById(R.id.vg_idcard);
		TextView idCardTitleView = (TextView) idCardLayout.findViewById(R.id.tv_text);
		idCardTitleView.setText(R.string.regist_idcard);
		idCardEdit = (EditText) idCardLayout.findViewById(R.id.et_edit);
		idCardEdit.setHint(R.string.regist_idcard_hint);
		// Text input type, so a trailing letter check character can be entered.
		idCardEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		
		idCardFrontView = (ImageView) view.findViewById(R.id.iv_idcard_front);
		idCardFrontView.setOnClickListener(this);
		
		idCardBackView = (ImageView) view.findViewById(R.id.iv_idcard_behind);
		idCardBackView.setOnClickListener(this);
		
		// Click listeners are used instead of check-change listeners so onClick can set both boxes
		// after the widget's own toggle.
		personalAccountCheck = (CheckBox) view.findViewById(R.id.cb_personal_account);
		personalAccountCheck.setOnClickListener(this);
		
		enterpriseAccountCheck = (CheckBox) view.findViewById(R.id.cb_enterprise_account);
		enterpriseAccountCheck.setOnClickListener(this);
		
		bankSelectView = view.findViewById(R.id.vg_select_bank);
		TextView bankTitleView = (TextView) bankSelectView.findViewById(R.id.tv_text);
		bankTitleView.setText(R.string.regist_opening_bank);
		TextView bankContentView = (TextView) bankSelectView.findViewById(R.id.tv_text2);
		bankContentView.setText(R.string.regist_select_opening_bank);
		bankSelectView.setOnClickListener(this);
		
		View bankCardLayout = view.findViewById(R.id.vg_bank_card_no);
		TextView bankCardTitleView = (TextView) bankCardLayout.findViewById(R.id.tv_text);
		bankCardTitleView.setText(R.string.regist_bank_account);
		bankAccountEdit = (EditText) bankCardLayout.findViewById(R.id.et_edit);
		bankAccountEdit.setHint(R.string.regist_bank_account_hint);
		
		bankCardView = (ImageView) view.findViewById(R.id.iv_bank_card);
		bankCardView.setOnClickListener(this);
		
		commitButton = (Button) view.findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Clicking either box checks it and unchecks the other. Clicking an already checked box
		// toggles it off and this sets it back on, so the clicked box always ends checked.
		if (v == enterpriseAccountCheck) {
			enterpriseAccountCheck.setChecked(true);
			personalAccountCheck.setChecked(false);
		} else if (v == personalAccountCheck) {
			enterpriseAccountCheck.setChecked(false);
			personalAccountCheck.setChecked(true);
		} else if (v == idCardFrontView) {
			
		} else if (v == idCardBackView) {
			
		} else if (v == bankCardView) {
			
		} else if (v == bankSelectView) {
			
		} else if (v == commitButton) {
			// Only the name, ID card and bank account fields are validated, in that order.
			// TextUtils.isEmpty tests only for zero length, so a field holding a single space
			// passes.
			if (TextUtils.isEmpty(nameEdit.getText().toString())) {
				Toast.makeText(getActivity(), getString(R.string.regist_name_hint), Toast.LENGTH_LONG).show();
				nameEdit.requestFocus();
			} else if (TextUtils.isEmpty(idCardEdit.getText().toString())) {
				Toast.makeText(getActivity(), getString(R.string.regist_idcard_hint), Toast.LENGTH_LONG).show();
				idCardEdit.requestFocus();
			} else if (TextUtils.isEmpty(bankAccountEdit.getText().toString())) {
				Toast.makeText(getActivity(), getString(R.string.regist_bank_account_hint), Toast.LENGTH_LONG).show();
				bankAccountEdit.requestFocus();
			} else {
				
				((LoginActivity) getActivity()).addOverlayFragment();
			}
		}
	}
}
