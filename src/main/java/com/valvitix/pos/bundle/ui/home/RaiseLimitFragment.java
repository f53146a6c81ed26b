/*
 * Shows the merchant's trade limit and the rate for each payment channel, loaded by one
 * MerchantListRequest fired from onCreateView. Until the response arrives, the three wallet rows
 * are hidden, and the grid adapter reports zero items because raiseRates is still null. onSuccess
 * reads two lists from the response: the first entry of the merchant list fills the limit,
 * quick-pay and WeChat rows, and the wallet list decides which of the Alipay and Baidu Wallet rows
 * become visible. The merchant list also backs RateAdapter, which shows one grid cell per merchant
 * with its rate and, when present, an upper fee. A failed response shows its message in a dialog
 * unless its code is "t" or "n".
 */
package com.valvitix.pos.bundle.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.MerchantListRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.MyGridView;

import java.text.DecimalFormat;
import java.util.List;

public final class RaiseLimitFragment extends BaseFragment {

    /**
     * Stays null until the first successful response, and RateAdapter.getCount guards against
     * that.
     */
    private List<MerchantListRequest.MerchantInfo> raiseRates;//提额智能数据
    private List<MerchantListRequest.MerchantInfo> channelRates;//通道费率数据
    private int screenWidth;
    private TextView transactionAmountText;//交易额度数字显示
    private TextView zfbLineText;
    private TextView zfbRateText;
    private TextView zfbFeeText;
    private TextView bdqbRateText;
    private TextView bdqbLineText;
    private TextView bdqbFeeText;
    private TextView quickPayRateText;
    private TextView quickPayLineText;
    private TextView quickPayFeeText;
    private TextView wxRateText;
    private TextView wxLineText;
    private TextView wxFeeText;
    private TextView t0Text;;//T+1显示
    private MyGridView raiseLimitGrid;//提额智能列表
    private RateAdapter rateAdapter;
    private LinearLayout zfbLayout;//支付宝商户
    private LinearLayout bdqbLayout;//百度钱包
    private LinearLayout zfbAndBdqbLayout;
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        // Inflating with a null parent means the layout params of the XML root element are not
        // applied.
        View view=inflater.inflate(R.layout.home_page_raise_limit_fragment,null);
        initTitleBar(view);
        titleText.setText(R.string.raise_limit);
        titleRight.setText(R.string.commit_information);
        // The right title action gets text and a click listener but stays hidden.
        titleRight.setVisibility(View.GONE);
        titleRight.setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels; //屏幕宽度

        raiseLimitGrid=(MyGridView)view.findViewById(R.id.raise_limit_grid_view);
        transactionAmountText=(TextView)view.findViewById(R.id.tv_jiao_yi_e_du);//交易额度
        t0Text=(TextView)view.findViewById(R.id.tv_t_0);
        quickPayRateText=(TextView)view.findViewById(R.id.tv_kuai_jie);
        quickPayLineText=(TextView)view.findViewById(R.id.tv_kuai_jie_line);
        quickPayFeeText=(TextView)view.findViewById(R.id.tv_kuai_jie_fee);
        wxRateText=(TextView)view.findViewById(R.id.tv_wx_zhi_fu);
        wxLineText=(TextView)view.findViewById(R.id.tv_wx_zhi_fu_line);
        wxFeeText=(TextView)view.findViewById(R.id.tv_wx_zhi_fu_fee);
        zfbRateText=(TextView)view.findViewById(R.id.tv_zfb);
        zfbFeeText=(TextView)view.findViewById(R.id.tv_zfb_fee);
        zfbLineText=(TextView)view.findViewById(R.id.tv_zfb_line);
        bdqbRateText=(TextView)view.findViewById(R.id.tv_bdqb);
        bdqbFeeText=(TextView)view.findViewById(R.id.tv_bdqb_fee);
        bdqbLineText=(TextView)view.findViewById(R.id.tv_bdqb_line);
        zfbLayout=(LinearLayout)view.findViewById(R.id.layout_zfb);
        bdqbLayout=(LinearLayout)view.findViewById(R.id.layout_bdqb);
        zfbAndBdqbLayout=(LinearLayout)view.findViewById(R.id.layout_zfb_and_bdqb);

        // INVISIBLE rather than GONE keeps the rows' space reserved while the response is pending.
        zfbLayout.setVisibility(View.INVISIBLE);
        bdqbLayout.setVisibility(View.INVISIBLE);
        zfbAndBdqbLayout.setVisibility(View.INVISIBLE);
        //请求提额通道商户列表
        MerchantListRequest request2 = new MerchantListRequest(getActivity(),getOrderId());
        // The response, successful or not, is delivered to onSuccess.
        asyncTask = new NetAsyncTask(getActivity(), request2, this, true, "", getString(R.string.waiting));
        asyncTask.execute();

        return view;
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
    }

    @Override
    public void onSuccess(final BaseRequest request) {
        if (request.isSuccess()) {
            //提额智能数据
            raiseRates=((MerchantListRequest)request).getMerchants();
            //通道费率数据
            channelRates=((MerchantListRequest)request).getWalletMerchants();
            // A new adapter is set on each successful response. Its count reads raiseRates live,
            // so it matches the list just assigned.
            rateAdapter=new RateAdapter();
            raiseLimitGrid.setAdapter(rateAdapter);
            // With a null or empty merchant list nothing below is filled, and the wallet rows stay
            // invisible.
            if(raiseRates!=null&&raiseRates.size()>0){
                // dayLimitBalance is parsed as a double and shown with two decimals, for example
                // "5000" becomes "5000.00".
                String totalLimit = String.format("%.2f",Double.parseDouble(raiseRates.get(0).dayLimitBalance));//交易额度
                transactionAmountText.setText(totalLimit);//交易额度
                t0Text.setText("T+1");//T+1
                // Rates arrive as fractions and are turned into percentages. The quick-pay rate
                // comes from the dayLimitAmount field, so "0.0038" becomes 0.38 and is shown as
                // "0.38%".
                float quickRate = Float.valueOf(raiseRates.get(0).dayLimitAmount)*100;//快捷
                float wxRate = Float.valueOf(raiseRates.get(0).weChatCustomerFee)*100;//wx

                // "##0.00" always prints at least one integer digit and exactly two decimals, for
                // example 12.5 becomes "12.50" and 0.05 becomes "0.05".
                DecimalFormat df = new DecimalFormat("##0.00");
                String s1 = df.format(quickRate);
                String s3 = df.format(wxRate);
                quickPayRateText.setText(s1+"%");
                quickPayLineText.setText("|");
                quickPayFeeText.setText("---     ");
                wxRateText.setText(s3+"%");
                wxLineText.setText("|");
                wxFeeText.setText("---     ");
                // The container is shown once there is any wallet entry, but each inner row
                // appears only if an entry with its exact merchant name exists. Other names are
                // ignored, and a repeated name overwrites the row with the later entry.
                if(channelRates.size()>0){
                    zfbAndBdqbLayout.setVisibility(View.VISIBLE);
                    for(int i=0;i<channelRates.size();i++){
                       if("支付宝商户".equals(channelRates.get(i).merchantName)){
                               zfbLayout.setVisibility(View.VISIBLE);
                               float zfbRate = Float.valueOf(channelRates.get(i).dayLimitAmount)*100;//支付宝费率
                               DecimalFormat df1 = new DecimalFormat("##0.00");
                               String s2 = df1.format(zfbRate);
                               zfbRateText.setText(s2+"%");
                               zfbLineText.setText("|");
                               zfbFeeText.setText("---     ");
                       }else if("百度钱包商户".equals(channelRates.get(i).merchantName)){
                               bdqbLayout.setVisibility(View.VISIBLE);
                               float bdqbRate = Float.valueOf(channelRates.get(i).dayLimitAmount)*100;//百度钱包费率
                               DecimalFormat df2 = new DecimalFormat("##0.00");
                               String s4 = df2.format(bdqbRate);
                               bdqbRateText.setText(s4+"%");
                               bdqbLineText.setText("|");
                               bdqbFeeText.setText("---     ");
                           }
                       }
                }else{
                    // With no wallet entries the container is GONE, so it takes no space, unlike
                    // the INVISIBLE starting state.
                    zfbLayout.setVisibility(View.INVISIBLE);
                    bdqbLayout.setVisibility(View.INVISIBLE);
                    zfbAndBdqbLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // Codes "t" and "n" show nothing; any other failure shows the server message in a
            // dialog whose single confirm button only dismisses it.
            if(request.getCode().equals("t")||request.getCode().equals("n")){}
            else{
                final SweetAlertDialog alertDialog = new SweetAlertDialog(this.getActivity());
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
        // The base class is notified for both outcomes, after this handling.
        super.onSuccess(request);
    }

    @Override
    public void onFailure() {
        super.onFailure();
    }

    @Override
    public void onCancel2() {
        super.onCancel2();
    }

    //提额智能适配器
    final class RateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return raiseRates==null?0:raiseRates.size();
        }

        @Override
        public Object getItem(int position) {
            return raiseRates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RateViewHolder holder;
            if(convertView == null){
                holder = new RateViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.raise_limit_gridview_item, parent, false);
                holder.itemLayout=(LinearLayout)convertView.findViewById(R.id.layout_grid_item);
                holder.merchantNameText = (TextView) convertView.findViewById(R.id.tv_user_name_item);
                holder.rateText = (TextView) convertView.findViewById(R.id.tv_user_feilv_item);
                holder.firstLineText = (TextView) convertView.findViewById(R.id.tv_raise_item_line);
                holder.feeText = (TextView) convertView.findViewById(R.id.tv_user_feilv_item_fee);
                holder.secondLineText = (TextView) convertView.findViewById(R.id.tv_user_feilv_item_line);
                convertView.setTag(holder);
            }else{
                holder = (RateViewHolder) convertView.getTag();
            }
            DecimalFormat df = new DecimalFormat("##0.00");
            // The fee fraction is scaled to a percentage in the same way as the header rates, so
            // "0.006" becomes "0.60".
            String s = df.format(Float.valueOf(raiseRates.get(position).fee)*100);
            holder.merchantNameText.setText(raiseRates.get(position).merchantName);
            // An empty upperLimitFee shows a grey placeholder. Otherwise the value is shown in
            // orange with "0" appended, so "2.5" is shown as "2.50".
            if(raiseRates.get(position).upperLimitFee.equals("")){
                holder.rateText.setText(s+"%");
                holder.feeText.setText("---     ");
                holder.feeText.setTextColor(Color.parseColor("#a8a8a8"));
            }else{
            holder.rateText.setText(s+"%");
            holder.feeText.setText(raiseRates.get(position).upperLimitFee+"0");
            holder.feeText.setTextColor(Color.parseColor("#fb820f"));
            }
            return convertView;
        }
    }

    //界面中的布局
    public final class RateViewHolder{
        /**
         * Holds the cell's views so recycled cells skip the findViewById lookups; getView writes
         * only merchantNameText, rateText and feeText.
         */
        LinearLayout itemLayout;
        TextView merchantNameText;
        TextView rateText;
        TextView firstLineText;
        TextView feeText;
        TextView secondLineText;
    }

}
