/*
 * Lists the cities of one province from a bank-branch JSON list and, on a tap, asks the server for
 * bank info for that city. onCreate reads a province display name and a StringPair from the
 * launching intent's "bundle" extra. It parses the static CityActivity.jsonText into allCities,
 * copies the items whose province equals the pair's first value into filteredCities, and drops
 * later items that repeat an earlier name. That list goes to CityAdapter. A successful
 * FindBankInfoRequest opens BankOutletsActivity with the province name and the chosen item, and a
 * broadcast on this class's finish action closes the screen.
 */
package com.valvitix.pos.bundle.ui.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.net.request.FindBankInfoRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.utils.AppSession;
import com.valvitix.pos.bundle.utils.StatusBarHelper;
import com.valvitix.pos.bundle.utils.StringPair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheCityListActivity extends Activity implements View.OnClickListener,
		NetAsyncTask.NetHttpResponseHandler {

	protected TextView leftButton;
	protected TextView rightButton;
	protected TextView titleView;
	
	private ListView cityList;
	private LinearLayout hintLayout;
	private TextView bankNameView;
	private String provinceName;
	
	private StringPair region;
	private TextView selectHintView;
	/**
	 * The adapter holds this same list, so a click position indexes directly into it.
	 */
	private List<BankItem> filteredCities;
	private CityAdapter adapter;
	private List<BankItem> allCities;
	private NetAsyncTask netTask;
	private BankItem selectedCity;
	private MyApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// in-app 沉浸
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			WindowManager.LayoutParams localLayoutParams = window.getAttributes();
			localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
			window.setAttributes(localLayoutParams);
		}
		if (Build.VERSION.SDK_INT >= 19) {
			// The tint helper is applied only on API 19 and above, matching the translucent status
			// flag set just before.
			StatusBarHelper statusBarHelper = new StatusBarHelper(this);
			statusBarHelper.setStatusBarTintEnabled(true);
			statusBarHelper.setNavigationBarTintEnabled(true);
			statusBarHelper.setStatusBarTintResource(R.color.title_color);
			statusBarHelper.setNavigationBarTintResource(0);
		}
		
		setContentView(R.layout.province_city);
		
		leftButton = (TextView) findViewById(R.id.tv_left);
		rightButton = (TextView) findViewById(R.id.tv_right);
		titleView = (TextView) findViewById(R.id.tv_title);
		
		rightButton.setVisibility(View.INVISIBLE);
		titleView.setText("收款银行");
		leftButton.setOnClickListener(this);
		
		app = (MyApplication) getApplication();
		
		cityList = (ListView) findViewById(R.id.lv_provice);
		hintLayout = (LinearLayout) findViewById(R.id.hint_layout);
		hintLayout.setVisibility(View.VISIBLE);
		bankNameView = (TextView) findViewById(R.id.hint_bank_name);
		// The launching intent must carry a "bundle" extra. Without it getBundleExtra returns null
		// and these reads throw.
		provinceName = getIntent().getBundleExtra("bundle").getString("province");
		region = (StringPair) getIntent().getBundleExtra("bundle").getSerializable("city");
        bankNameView.setText(provinceName);
        selectHintView = (TextView) findViewById(R.id.hint_select_name);
        selectHintView.setText("请选择收款账户所在城市");
        
        // Registering for this action lets any sender of it close this screen.
        IntentFilter filter = new IntentFilter(TheCityListActivity.class.getName() + ".finish");
		receiver receiver = new receiver();
		registerReceiver(receiver, filter);
		filteredCities = new ArrayList<BankItem>();
		allCities = new ArrayList<BankItem>();
		// Parsing, then filtering, then de-duplicating means names are compared only within the
		// chosen province.
		parseCities(CityActivity.jsonText);
		filterByProvince();
		removeDuplicates();
		adapter = new CityAdapter(filteredCities, this);
		cityList.setAdapter(adapter);
		
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both selectedCity and its code are kept; onSuccess later forwards selectedCity
				// to the next screen.
				selectedCity = filteredCities.get(position);
				//把选中城市的代码交给app
				app.setRefundAmount(selectedCity.code);
				// The request pairs app.getRefundNo() with the selected item's code.
				FindBankInfoRequest findBankRequest = new FindBankInfoRequest(
						TheCityListActivity.this, app.getRefundNo(),
						selectedCity.code);
				netTask = new NetAsyncTask(TheCityListActivity.this,
						findBankRequest, TheCityListActivity.this, true, "", "");
				netTask.startTask();
			}
		});
	}
	
	/**
	 * Every item must have all seven keys with the expected types. A missing key throws
	 * JSONException, which ends the loop and keeps only the items parsed so far; if the third item
	 * lacks branch_id, just the first two are listed.
	 */
	private void parseCities(String json) {
		JSONObject response = null;
		JSONArray items = null;
		try {
			response = new JSONObject(json);
			items = response.getJSONArray("items");
			int length = items.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = items.getJSONObject(i);
				BankItem city = new BankItem();
				city.branchId = item.getInt("branch_id");
				city.isLeaf = item.getString("is_leaf");
				city.name = item.getString("name");
				city.optimistic = item.getInt("optimistic");
				city.parentCode = item.getString("parent_code");
				city.province = item.getString("province");
				city.code = item.getString("code");
				allCities.add(city);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Items are appended to filteredCities, so a second call would add each match again. The
	 * comparison uses region.getFirst() with exact String equality.
	 */
	private List<BankItem> filterByProvince() {
		for (int i = 0; i < allCities.size(); i++) {
			if (allCities.get(i).province.equals(region.getFirst())) {
				BankItem city = allCities.get(i);
				filteredCities.add(city);
			}
		}
		return filteredCities;
	}
	
	   //去除数组中重复项
    private List<BankItem> removeDuplicates() {
    	// The first occurrence of each name is kept. For names [A, B, A, C, B], the result is [A,
    	// B, C].
    	for (int i = 0; i < filteredCities.size(); i++) {
    		//因为每次删除后，数组长度会变小  所以从数组最后一个往前遍历
    		for (int j = filteredCities.size()-1; j > i; j--) {
    			if (filteredCities.get(j).name.equals(filteredCities.get(i).name)) {
    				filteredCities.remove(j);
    			}
    		}
		}
    	return filteredCities;
    }

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			TheCityListActivity.this.finish();
		} 
	}
	
	/**
	 * The adapter shares the caller's list rather than copying it. It reuses
	 * ProvinceActivity.ViewHolder and the merchant_list_item layout, hiding the POS number and
	 * radio views so each row shows only the name.
	 */
	public static final class CityAdapter extends BaseAdapter {
		
		List<BankItem> cities;
		LayoutInflater inflater;
		
		public CityAdapter(List<BankItem> cities, Context context) {
			this.cities = cities;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProvinceActivity.ViewHolder holder = null;
			// A recycled row already carries its holder as a tag, so views are looked up only when
			// a new row is inflated.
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
			
			holder.merchantNameView.setText(cities.get(position).name);
			holder.posNoView.setVisibility(View.GONE);
			holder.selectedRadio.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	public class receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TheCityListActivity.class.getName() + ".finish")) {
				TheCityListActivity.this.finish();
			}
		}
	}
	
	@Override
	public void onSuccess(BaseRequest response) {
		// The chosen BankItem goes out under the same "city" key that onCreate reads as a
		// StringPair from its own intent. putSerializable requires BankItem to be Serializable.
		if (response instanceof FindBankInfoRequest) {
			if (response.isSuccess()) {
				Bundle bundle = new Bundle();
				bundle.putString("province", provinceName);
				bundle.putSerializable("city", selectedCity);
				Intent intent = new Intent(this, BankOutletsActivity.class);
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			} else {
				// Codes "t", "n" and "u1" return with no dialog.
				if (response.getCode().equals("t") || response.getCode().equals("n") || response.getCode().equals("u1")) {
					return;
				}
				
				final SweetAlertDialog alertDialog = new SweetAlertDialog(this);
				alertDialog.setTitleText(getString(R.string.app_name));
				alertDialog.setContentText(response.getMsg(), 1);
				alertDialog.show();
				// Confirming sends the finish action named after CityActivity, then finishes this
				// activity.
				alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					
					@Override
					public void onClick(SweetAlertDialog dialog) {
						alertDialog.dismiss();
						Intent intent = new Intent(CityActivity.class.getName() + ".finish");
						sendBroadcast(intent);
						TheCityListActivity.this.finish();
					}
				}, "1");
			}
		}
	}
	
	@Override
	public void onFailure() {
		// A network failure also clears the static current user before the dialog is shown. The
		// screen stays open after the dialog is dismissed.
		AppSession.UserSession.currentUser = null;
		final SweetAlertDialog alertDialog = new SweetAlertDialog(this);
		alertDialog.setTitleText(getString(R.string.app_name));
		alertDialog.setContentText("网络异常，请稍候再试。", 1);
		alertDialog.show();
		alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				alertDialog.dismiss();
			}
		}, "1");
	}
	
	/**
	 * This is required by the response handler interface; a cancelled task needs no action here.
	 */
	@Override
	public void onCancel2() {
	}
}
