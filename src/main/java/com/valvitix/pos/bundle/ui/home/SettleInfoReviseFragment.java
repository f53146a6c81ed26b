/*
 * Shows a settlement-info menu with three rows (bank card, user identity, password reset) and
 * sends taps to HomePageActivity screens. The launch arguments supply the card, name, ID number,
 * agent number and audit status. When appAuditStatus is TRUE in any case, it fetches bill records
 * through BillDetailRequest. If any come back, it lists them, disables the bank row, and lets a
 * rejected record be reopened for editing. In audit mode the bank row opens a ChangeMerchantPopup
 * whose two buttons start a LoadInfoRequest and set actionType, which onSuccess later reads to
 * forward the loaded account fields as the "how" value.
 */
package com.valvitix.pos.bundle.ui.home;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.BillDetailRequest;
import com.valvitix.pos.bundle.net.request.LoadInfoRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.ChangeMerchantPopup;

import java.util.List;

/**
 * 结算信息修改
 */
public final class SettleInfoReviseFragment extends BaseFragment {

    private View rootView;
    private ViewGroup bankInfoGroup;
    private ViewGroup userInfoGroup;
    /**
     * Created anew on each bank-row tap in audit mode; the popup listener dismisses it only when
     * it is non-null.
     */
    private ChangeMerchantPopup pickerPopup;
    private ViewGroup passwordGroup;

    /**
     * Read in onCreateView without a null check, so the fragment must be launched with arguments.
     */
    private Bundle arguments;

    private ReviseListAdapter adapter;
    /**
     * Copied from the launch arguments: bankName and bankCardNo go to the card screen in mode 2,
     * userName and idCardNo in mode 1.
     */
    private String bankName, bankCardNo, userName, idCardNo;

    /**
     * An empty, null or literal "null" value blocks the replace-card branch of the popup listener.
     */
    private String agentNo;

    private ListView listView;
    private TextView hintText;

    /**
     * Filled by the bill response; the adapter and the item-click listener both index it by list
     * position, so their positions line up.
     */
    public List<BillDetailRequest.BillItem> auditItems;

    /**
     * Static, so its value is shared by every instance; while true, taps on either row replace
     * auditStatus with a fixed marker before forwarding it.
     */
    public static boolean bankInfoChanged = false;

    /**
     * Raw appAuditStatus argument; passed unchanged to showCardFragment unless bankInfoChanged
     * overwrites it.
     */
    private String auditStatus;
    /**
     * Set once in onCreateView; 0 sends the bank row straight to the card screen, 1 opens the
     * popup and switches the row title.
     */
    private int auditFlag = 0;// 1-appAuditStatus 为 TRUE

    /**
     * The popup listener sets 0 or 1 with each LoadInfoRequest, and a rejected-item tap sets 2;
     * onSuccess forwards loaded data only for 0 or 1.
     */
    int actionType = 0; // 0-修改结算卡,1-更换结算卡,2-审核失败的

    /**
     * Builds the rows and reads the arguments, and in audit mode starts the bill query; the list
     * and hint stay hidden until onSuccess receives at least one bill.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.revise_fragment, null, false);

        initTitleBar(rootView);
        titleText.setText(R.string.home_page_user_info_xiu_gai);
        arguments = getArguments();
        bankName = arguments.getString("bankName");
        bankCardNo = arguments.getString("bankcar");
        userName = arguments.getString("name");
        idCardNo = arguments.getString("id");
        agentNo = arguments.getString("agentNo");
        auditStatus = arguments.getString("appAuditStatus");
        // The literal is the receiver, so a null status falls into the else branch with auditFlag
        // 0.
        if ("TRUE".equalsIgnoreCase(auditStatus)) {
            auditFlag = 1;

            // Queries by merchant id; the reply comes back through onSuccess as a
            // BillDetailRequest.
            BillDetailRequest request = new BillDetailRequest(getActivity(),app.getMerchantId());
            asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
            asyncTask.startTask();
        } else {
            auditFlag = 0;
        }
        listView = (ListView) rootView.findViewById(R.id.revise_list_view);
        hintText = (TextView) rootView.findViewById(R.id.revise_text_hint);
        listView.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);

        bankInfoGroup = (ViewGroup) rootView.findViewById(R.id.vg_set_bank_info);
        ImageView iv = (ImageView) bankInfoGroup.findViewById(R.id.iv_icon);
        iv.setImageResource(R.drawable.bank_xiu);
        iv.setVisibility(View.GONE);

        TextView tvText = (TextView) bankInfoGroup.findViewById(R.id.tv_text);
        tvText.setText(getString(R.string.set_bank_title));

        bankInfoGroup.setOnClickListener(this);

        // Overrides the title set a few lines above, so in audit mode the alternate bank title is
        // shown.
        if (auditFlag == 0) {
            tvText.setText(getString(R.string.set_bank_title));
        } else {
            tvText.setText(getString(R.string.gent_bank_title));
        }

        userInfoGroup = (ViewGroup) rootView.findViewById(R.id.vg_set_user_info);
        ImageView iv2 = (ImageView) userInfoGroup.findViewById(R.id.iv_icon);
        iv2.setImageResource(R.drawable.uiser_info_xiu);
        iv2.setVisibility(View.GONE);

        TextView tvText2 = (TextView) userInfoGroup.findViewById(R.id.tv_text);
        TextView tvLine = (TextView) userInfoGroup.findViewById(R.id.tv_line);
        // The divider is shown under the user row but hidden under the password row.
        tvLine.setVisibility(View.VISIBLE);
        tvText2.setText(getString(R.string.set_user_title));

        userInfoGroup.setOnClickListener(this);

        passwordGroup = (ViewGroup) rootView.findViewById(R.id.vg_reset_password);
        ImageView iv3 = (ImageView) passwordGroup.findViewById(R.id.iv_icon);
        iv3.setImageResource(R.drawable.ic_reset_password);
        iv3.setVisibility(View.GONE);
        TextView tvText3 = (TextView) passwordGroup.findViewById(R.id.tv_text);
        TextView mLine = (TextView) passwordGroup.findViewById(R.id.tv_line);
        mLine.setVisibility(View.GONE);
        // Resource lookup through getString is skipped when the fragment is not attached.
        if (isAdded()) {
            tvText3.setText(getString(R.string.reset_password));
        }

        passwordGroup.setOnClickListener(this);

        // Only rows whose billStatus is REJECT react; taps on other rows do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BillDetailRequest.BillItem item = auditItems.get(position);
                String billstatus = item.billStatus;

                if ("REJECT".equals(billstatus)) {
                    actionType = 2;
                    Bundle args = new Bundle();
                    args.putString("settleAccountType", item.settleAccountType);
                    args.putString("alliedBankCode", item.alliedBankCode);
                    args.putString("bankAccountNo", item.bankAccountNo);
                    args.putString("openBankName", item.openBankName);
                    args.putString("city", item.city);
                    args.putString("bankCode", item.bankCode);
                    args.putString("bankAccountName", item.bankAccountName);
                    args.putString("processInstanceId", item.processInstanceId);
                    args.putString("OWNER_ID", item.ownerId);
                    args.putString("AGENT_NO", item.agentNo);
                    args.putString("ID", item.id);
                    // how=2 carries the audit-failure mode, together with the record's ids so the
                    // home fragment can resubmit that bill.
                    args.putInt("how", actionType);
                    ((HomePageActivity) getActivity()).showHomeFragment(args);
                }
            }
        });

        return rootView;
    }

    /**
     * Handles the three rows; the bank and user rows both require a bound account number before
     * navigating.
     */
    @Override
    public void onClick(View v) {

        if (v == bankInfoGroup) {
            // A null or empty account number counts as unbound; confirming posts what=3 to the
            // activity's shared uiHandler, and cancelling only closes the dialog.
            if (app.getAccountNumber() == null || "".equals(app.getAccountNumber())) { // 未绑定

                final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                alertDialog.setTitleText(getString(R.string.app_name));
                alertDialog.setContentText("还未绑定结算卡，是否绑定结算卡？", 1);
                alertDialog.show();
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();

                        Message message = new Message();
                        message.what = 3;
                        HomePageActivity.uiHandler.sendMessage(message);
                    }
                }, "1");

                alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                    }
                });

            } else {
                // The replaced status stays in the field, so later taps keep forwarding the
                // marker.
                if (bankInfoChanged) { // 修改过
                    auditStatus = "已改";
                }
                // In mode 0 it opens the card screen in mode 2 with the bank values; otherwise it
                // shows the popup centred over the bank row.
                if (auditFlag == 0) {
                    ((HomePageActivity) getActivity()).showCardFragment(2, bankName, bankCardNo, auditStatus);
                } else {
                    pickerPopup = new ChangeMerchantPopup(getActivity(), popupClickListener, app.getTerminalId());
                    // 显示窗口
                    pickerPopup.showAtLocation(bankInfoGroup, Gravity.CENTER, 0, 0);
                }
            }
        } else if (v == userInfoGroup) {
            // Same binding check and dialog as for the bank row.
            if (app.getAccountNumber() == null || "".equals(app.getAccountNumber())) { // 未绑定

                final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                alertDialog.setTitleText(getString(R.string.app_name));
                alertDialog.setContentText("还未绑定结算卡，是否绑定结算卡？", 1);
                alertDialog.show();
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();

                        Message message = new Message();
                        message.what = 3;
                        HomePageActivity.uiHandler.sendMessage(message);
                    }
                }, "1");

                alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                    }
                });

            } else {
                if (bankInfoChanged) { // 修改过
                    auditStatus = "已改";
                }

                ((HomePageActivity) getActivity()).showCardFragment(1, userName, idCardNo, auditStatus);
            }
        } else if (v == passwordGroup) {
            ((HomePageActivity) getActivity()).showVerifyFragment(2);
        }

        // Every tap, handled or not, is then passed to BaseFragment.
        super.onClick(v);
    }

    /**
     * Dispatches on the request type: a LoadInfoRequest forwards account fields, and a
     * BillDetailRequest fills the audit list.
     */
    @Override
    public void onSuccess(BaseRequest request) {
        if (request.isSuccess()) {
            if (request instanceof LoadInfoRequest) {
                LoadInfoRequest loadRequest = (LoadInfoRequest) request;
                Bundle args = new Bundle();
                args.putString("settleAccountType", loadRequest.settleAccountType);
                args.putString("alliedBankCode", loadRequest.alliedBankCode);
                args.putString("bankAccountNo", loadRequest.bankAccountNo);
                args.putString("openBankName", loadRequest.openBankName);
                args.putString("city", loadRequest.city);
                args.putString("bankCode", loadRequest.bankCode);
                args.putString("bankAccountName", loadRequest.bankAccountName);

                // Both branches build the same bundle; any other actionType, such as 2, drops the
                // loaded data.
                if (actionType == 0) {
                    args.putInt("how", actionType);
                    ((HomePageActivity) getActivity()).showHomeFragment(args);
                } else if (actionType == 1) {
                    args.putInt("how", actionType);
                    ((HomePageActivity) getActivity()).showHomeFragment(args);
                }
            } else if (request instanceof BillDetailRequest) {
                // A null or empty list leaves the list hidden and the bank row enabled.
                auditItems = ((BillDetailRequest) request).getBills();
                if (auditItems != null) {
                    if (auditItems.size() > 0) { // 审核列表
                        hintText.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);

                        // The bank row stays disabled while audit records are shown, so only list
                        // items lead onward.
                        bankInfoGroup.setEnabled(false);

                        adapter = new ReviseListAdapter();
                        listView.setAdapter(adapter);
                    }
                }
            }
        } else {
            // Failure codes "t" and "n" show nothing; any other failure shows the server message.
            if (!request.getCode().equals("t")
                    && !request.getCode().equals("n")) {
                final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                alertDialog.setTitleText(getString(R.string.app_name));
                alertDialog.setContentText(request.getMsg(), 1);

                alertDialog.show();
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        alertDialog.dismiss();
                    }
                }, "1");
            }
        }
    }

    /**
     * Any network failure shows a fixed retry message before BaseFragment's own handling.
     */
    @Override
    public void onFailure() {
        final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
        alertDialog.setTitleText(getString(R.string.app_name));
        alertDialog.setContentText("网络异常，请稍候再试。", 1);

        alertDialog.show();
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
            }
        }, "1");
        super.onFailure();
    }

    /**
     * Reads auditItems directly, so its count follows whatever list the last bill response stored.
     */
    protected final class ReviseListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return auditItems.size();
        }

        @Override
        public Object getItem(int position) {
            return auditItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder kept in its tag instead of looking its views up
            // again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SettleInfoReviseFragment.this.getActivity()).inflate(R.layout.status_list_item, parent, false);

                holder.nameText = (TextView) convertView.findViewById(R.id.tv_text_name);
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_text_status);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BillDetailRequest.BillItem data = auditItems.get(position);
            holder.nameText.setText(data.fullName);

            String status = data.billStatus;
            // AUDITING rows show a fixed label and hide the arrow while keeping its space; REJECT
            // rows show the server remark and the arrow, matching the rows the click listener
            // accepts.
            if ("AUDITING".equals(status)) { // 审核中
                holder.statusText.setText("审核中");
                holder.arrowImage.setVisibility(View.INVISIBLE);
            } else if ("REJECT".equals(status)) { // 审核失败
                holder.statusText.setText(data.remark);
                holder.arrowImage.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Cached child views of one list row, stored in the row's tag.
     */
    public final class ViewHolder {
        TextView nameText;
        TextView statusText;
        ImageView arrowImage;
    }

    /**
     * Both buttons close the popup first. btn_take_photo replaces the card using the agent number
     * (actionType 1), and btn_pick_photo revises it using the merchant id (actionType 0).
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_take_photo:
                    if (pickerPopup != null) {
                        pickerPopup.dismiss();
                    }

                    // Without an agent number only an explanatory dialog is shown, and actionType
                    // keeps its previous value.
                    if (agentNo == null || "".equals(agentNo) || "null".equals(agentNo)) {
                        final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
                        alertDialog.setTitleText(getString(R.string.app_name));
                        alertDialog.setContentText("当前商户未查到代理商信息，不能进行更换结算卡操作", 1);

                        alertDialog.show();
                        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sSweetAlertDialog) {
                                alertDialog.dismiss();
                            }
                        }, "1");
                    } else {
                        LoadInfoRequest request = new LoadInfoRequest(getActivity(),agentNo);
                        asyncTask = new NetAsyncTask(getActivity(), request, SettleInfoReviseFragment.this, true, "", getString(R.string.waiting));
                        asyncTask.startTask();

                        actionType = 1; // 更换结算卡
                    }
                    break;

                case R.id.btn_pick_photo:
                    if (pickerPopup != null) {
                        pickerPopup.dismiss();
                    }

                    // Looks up the current merchant's own settlement data instead of the agent's.
                    LoadInfoRequest request = new LoadInfoRequest(getActivity(),app.getMerchantId());
                    asyncTask = new NetAsyncTask(getActivity(), request, SettleInfoReviseFragment.this, true, "", getString(R.string.waiting));
                    asyncTask.startTask();

                    actionType = 0;

                    break;

                default:
                    break;
            }

        }
    };

}
