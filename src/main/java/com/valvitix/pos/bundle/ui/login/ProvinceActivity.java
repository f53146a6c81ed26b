/*
 * Shows a fixed list of sixteen banks, built from two parallel arrays of names and codes. Tapping
 * a row stores that row's code on the application through setRefundNo and opens CityActivity with
 * the bank name as the "province" extra. Other code can swap the list (what 1) or close the screen
 * (what 2) through the static dataHandler. A broadcast whose action is this class name plus
 * ".finish" also closes it. On API 19 and later, the status and navigation bars are tinted through
 * StatusBarHelper.
 */
package com.valvitix.pos.bundle.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.utils.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

public class ProvinceActivity extends Activity implements View.OnClickListener{
	public static Handler dataHandler;
	/**
	 * Stored statically from the "how_select" extra on every onCreate.
	 */
	public  static String selectMode;
	private List<BankItem> items;
 
	private ListView listView;
	private LinearLayout hintLayout;
	private TextView hintBankNameView;
	private TextView selectNameView;
	
	public  MyApplication app;
	private BankAdapter adapter;
	protected TextView backButton;
	protected TextView rightButton;
	protected TextView titleView;
	private ProgressDialog progressDialog;
	private FinishReceiver finishReceiver;
	
	private String[] bankNames = new String[] {"中国银行","中国工商银行", "中国建设银行","中国农业银行", "中国民生银行","中国邮政储蓄银行",  "中国光大银行", 
			"浦东发展银行", "北京银行", "华夏银行","交通银行","招商银行","中信银行","平安银行","兴业银行","广发银行"};
	/**
	 * Parallel to bankNames: index i of one matches index i of the other. onItemClick reads this
	 * array by row position, so both must keep the same order and length.
	 */
	private String[] bankCodes = new String[] {"BOC", "ICBC","CCB", "ABC","CMBC","PSBC","CEB","SPDB","BOB","HXB","BCOM","CMB","CITIC","SZPAB","CIB","CGB"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		//透明导航栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		 if (Build.VERSION.SDK_INT>=19) {
		        Window window = getWindow();
		        WindowManager.LayoutParams winParams =  window.getAttributes();
		        final int bits =     WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		            // On API 19 and later the translucent status flag is set again through the
		            // window attributes before the tint is applied.
		            winParams.flags |= bits;
		        window.setAttributes(winParams);
		       
		        StatusBarHelper  statusbar = new StatusBarHelper(this);
				statusbar.setStatusBarTintEnabled(true);
				statusbar.setNavigationBarTintEnabled(true);
				statusbar.setStatusBarTintResource(R.color.title_color);
				statusbar.setNavigationBarTintResource(0);
		    }
		setContentView(R.layout.province_city);
		listView = (ListView) findViewById(R.id.lv_provice);
		hintLayout = (LinearLayout)findViewById(R.id.hint_layout);
		// Hidden from the start; nothing in this class shows it again.
		hintLayout.setVisibility(View.GONE);
		hintBankNameView  =(TextView)findViewById(R.id.hint_bank_name);
		selectNameView  =(TextView)findViewById(R.id.hint_select_name);
		selectNameView.setText("请选择收款银行");
		// Created before loadBanks fills it, and the adapter below wraps this same list.
		items = new ArrayList<BankItem>();
		selectMode = this.getIntent().getStringExtra("how_select");
		app =(MyApplication)this.getApplication();
		loadBanks();
		
		backButton = (TextView) findViewById(R.id.tv_left);
		rightButton = (TextView) findViewById(R.id.tv_right);
		titleView = (TextView) findViewById(R.id.tv_title);
		rightButton.setVisibility(View.INVISIBLE);
		titleView.setText("收款银行");
		backButton.setOnClickListener(this);
		
		adapter = new BankAdapter(items, ProvinceActivity.this);
		listView.setAdapter(adapter);
		
		// The action is the class name plus ".finish", and FinishReceiver checks the same string.
		// It is unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter(ProvinceActivity.class.getName()+".finish");
		finishReceiver = new FinishReceiver();
		registerReceiver(finishReceiver, intentFilter);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("正在获取城市列表...");
		progressDialog.setCanceledOnTouchOutside(false);
		
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        public void onItemClick(AdapterView<?> parent, View view, int location,long id){
	            BankItem item = (BankItem) adapter.getItem(location);
	            // While items comes from loadBanks, row i holds bankNames[i], so bankCodes[i] is
	            // the code for the tapped row.
	            app.setRefundNo(bankCodes[location]);
	            Intent intent = new Intent(ProvinceActivity.this, CityActivity.class);
	            intent.putExtra("province", item.name);
	            startActivity(intent);
	        }
	    });
		
		// Created on the UI thread, so messages run there. For what 1, obj must be a
		// List<BankItem>; the unchecked cast is not checked until the adapter reads an element.
		// Other what values are ignored.
		dataHandler = new Handler() {
			@Override
			@SuppressWarnings("unchecked")
			public final void handleMessage(Message msg) {
				if (msg.what == 1) {
					progressDialog.dismiss();
					items = (List<BankItem>) msg.obj;
					adapter = new BankAdapter(items, ProvinceActivity.this);
					listView.setAdapter(adapter);
				} else if (msg.what == 2) {
					// 结束当前Activity
					finish();
				}
				super.handleMessage(msg);
			}
		};
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
	@Override
	public void onClick(View view) {
		if (view == backButton) {
			finish();
		}
	}
	/**
	 * The per-item code stays empty; the real code is read from bankCodes by position when a row
	 * is tapped.
	 */
	private void loadBanks() {
		for (int i=0;i<bankNames.length;i++) {
				BankItem it=new BankItem();
				it.name = bankNames[i];
				it.code = "";
				items.add(it);
			}
	}

	/**
	 * Caches a row's views on the recycled view, so findViewById runs once per inflated row.
	 */
	public static final class ViewHolder {
		TextView merchantNameView;
		TextView posNoView;
		RadioButton selectedRadio;
	}
	
	public static final class BankAdapter extends BaseAdapter {
		List<BankItem> items;
		LayoutInflater inflater;

		public BankAdapter(List<BankItem> mlist, Context c) {
		    items = mlist;
		    inflater = LayoutInflater.from(c);
		}

		public final int getCount() {
		    return items.size();
		}

		public final Object getItem(int i) {
		    return items.get(i);
		}

		public final long getItemId(int i) {
		    // The id is just the position.
		    return i;
	    }

	    public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
			    holder = new ViewHolder();
				// Inflated without a parent, so layout params from the row's root element are not
				// applied.
				convertView = inflater.inflate(R.layout.merchant_list_item, null);
				holder.merchantNameView = (TextView) convertView.findViewById(R.id.tv_merchant_name);
				holder.posNoView = (TextView) convertView.findViewById(R.id.tv_pos_no);
				holder.selectedRadio = (RadioButton) convertView.findViewById(R.id.rb_selected);
				convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}

			holder.merchantNameView.setText(items.get(position).name);
			// Only the name is shown; the pos-number text and the radio button of the shared row
			// layout are hidden on every bind, recycled rows included.
			holder.posNoView.setVisibility(View.GONE);
			holder.selectedRadio.setVisibility(View.GONE);
			return convertView;
		}
	}
	public class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matches the action registered in onCreate.
			if (intent.getAction().equals(ProvinceActivity.class.getName()+".finish")) {
				ProvinceActivity.this.finish();
			}
		}
	}
}
