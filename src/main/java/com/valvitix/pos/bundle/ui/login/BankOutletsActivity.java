/*
 * Lists bank branches for a chosen province and hands the picked branch back to whichever screen
 * began the selection. onCreate reads the province and a BankItem from the "bundle" extra and
 * shows the branches from FindBankInfoRequest.getBankList() in a ListView through OutletAdapter.
 * Tapping a row packs the province and that branch into a Bundle and posts it as message code 2 to
 * one of three static handlers, chosen by ProvinceActivity.selectMode. It then broadcasts the
 * finish actions for ProvinceActivity, CityActivity and TheCityListActivity and closes itself, so
 * the whole picker chain shuts at once.
 */
package com.valvitix.pos.bundle.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.request.FindBankInfoRequest;
import com.valvitix.pos.bundle.ui.home.BankCardChangeFragment;
import com.valvitix.pos.bundle.ui.home.RegistFragment;
import com.valvitix.pos.bundle.utils.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

public class BankOutletsActivity extends Activity implements View.OnClickListener {

    protected TextView leftText;
    protected TextView rightText;
    protected TextView titleText;

    private ListView provinceList;
    private LinearLayout hintLayout;
    private TextView selectHintText;
    private TextView bankNameText;
    private OutletAdapter outletAdapter;
    private BankItem city;
    private String province;
    /**
     * Backs the list rows; the adapter and the click listener both index into this same list, so a
     * row position maps directly to a branch.
     */
    private List<FindBankInfoRequest.BankInfo> outlets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Only on KitKat and later does it also set the translucent status flag on the window
        // attributes and tint the status bar with title_color through StatusBarHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            WindowManager.LayoutParams localLayoutParams = window
                    .getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
            window.setAttributes(localLayoutParams);

            StatusBarHelper statusBarHelper = new StatusBarHelper(this);
            statusBarHelper.setStatusBarTintEnabled(true);

            statusBarHelper.setNavigationBarTintEnabled(true);
            statusBarHelper.setStatusBarTintResource(R.color.title_color);
            statusBarHelper.setNavigationBarTintResource(0x0);
        }
        setContentView(R.layout.province_city);

        leftText = (TextView) this.findViewById(R.id.tv_left);
        rightText = (TextView) this.findViewById(R.id.tv_right);
        titleText = (TextView) this.findViewById(R.id.tv_title);

        rightText.setVisibility(View.INVISIBLE);
        titleText.setText("选择支行");
        leftText.setOnClickListener(this);

        provinceList = (ListView) this.findViewById(R.id.lv_provice);

        hintLayout = (LinearLayout) this.findViewById(R.id.hint_layout);
        hintLayout.setVisibility(View.VISIBLE);
        bankNameText = (TextView) this.findViewById(R.id.hint_bank_name);
        // The "bundle" extra is required: if the launching intent lacks it, getBundleExtra returns
        // null and this line throws a NullPointerException.
        province = getIntent().getBundleExtra("bundle").getString("province");
        city = (BankItem) getIntent().getBundleExtra("bundle").getSerializable("city");
        // The hint row above the list shows the province name passed in, not a bank name.
        bankNameText.setText(province);
        selectHintText = (TextView) this.findViewById(R.id.hint_select_name);
        selectHintText.setText("请选择收款网点");
        outlets = new ArrayList<FindBankInfoRequest.BankInfo>();
        outlets = FindBankInfoRequest.getBankList();
        outletAdapter = new OutletAdapter(outlets, this);

        provinceList.setAdapter(outletAdapter);

        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position is valid for outlets because OutletAdapter serves rows from this
                // same list instance.
                FindBankInfoRequest.BankInfo city = (FindBankInfoRequest.BankInfo) outlets.get(position);

                Bundle bundle = new Bundle();
                bundle.putString("province", BankOutletsActivity.this.province);
                bundle.putSerializable("city", city);

                // deliver the selection to whichever screen started the province selection
                Message msg = new Message();
                msg.what = 2;
                msg.obj = bundle;
                // selectMode is a static string holding a class name; if it matches none of the
                // three names, no message is sent, yet the broadcasts below still close the picker
                // screens.
                if(ProvinceActivity.selectMode.equals(ProvinceActivity.class.getName())){
                    RegisterFragment.cityHandler.sendMessage(msg);
                }else if(ProvinceActivity.selectMode.equals(RegistFragment.class.getName())){
                    RegistFragment.cityHandler.sendMessage(msg);
                }else if(ProvinceActivity.selectMode.equals(BankCardChangeFragment.class.getName())){
                    BankCardChangeFragment.handler.sendMessage(msg);
                }

                // Each action is the target class name plus ".finish"; CityActivity registers a
                // receiver for its own action in onCreate, so these broadcasts close the earlier
                // screens of the chain.
                Intent intent0 = new Intent(ProvinceActivity.class.getName() + ".finish");
                BankOutletsActivity.this.sendBroadcast(intent0);
                Intent intent1 = new Intent(CityActivity.class.getName() + ".finish");
                BankOutletsActivity.this.sendBroadcast(intent1);
                Intent intent2 = new Intent(TheCityListActivity.class.getName() + ".finish");
                BankOutletsActivity.this.sendBroadcast(intent2);

                BankOutletsActivity.this.finish();
            }

        });

    }

    /**
     * Adapter over the branch list; it keeps the caller's list reference, so it reflects whatever
     * that list holds when rows are bound.
     */
    public final static class OutletAdapter extends BaseAdapter {

        List<FindBankInfoRequest.BankInfo> outlets;
        LayoutInflater inflater;

        public OutletAdapter(List<FindBankInfoRequest.BankInfo> outlets, Context context){
            this.outlets = outlets;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.outlets.size();
        }

        @Override
        public Object getItem(int position) {
            return this.outlets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are only meaningful while the list order
            // is unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProvinceActivity.ViewHolder holder = null;
            if (convertView == null) {
                holder = new ProvinceActivity.ViewHolder();
                convertView = inflater.inflate(R.layout.merchant_list_item, null);
                holder.merchantNameView = (TextView) convertView.findViewById(R.id.tv_merchant_name);
                holder.posNoView = (TextView) convertView.findViewById(R.id.tv_pos_no);
                holder.selectedRadio = (RadioButton) convertView.findViewById(R.id.rb_selected);
                convertView.setTag(holder);
            } else {
                holder = (ProvinceActivity.ViewHolder) convertView.getTag();
            }
            holder.merchantNameView.setText(this.outlets.get(position).name);
            holder.posNoView.setVisibility(View.GONE);
            holder.selectedRadio.setVisibility(View.GONE);

            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        // Only the left title text is wired to this listener, so a tap on it closes just this
        // screen without returning a selection.
        if (v == leftText)
            finish();
    }

}
