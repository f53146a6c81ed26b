/*
 * Shows a province picker built from the bundled asset json.txt. onCreate reads the asset, parses
 * its "items" array into BankItem records, keeps one record per province, turns each into a
 * StringPair of province name and index letter, sorts them with IndexSortComparator and pins
 * Beijing to the top. Tapping a row starts TheCityListActivity with the incoming province and the
 * chosen pair. The screen closes on the back text, on a broadcast of its ".finish" action or on a
 * message with code 2 to the static handler. The static jsonText and handler are exposed so other
 * classes can read the raw data or drive this screen.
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

import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.utils.IndexSortComparator;
import com.valvitix.pos.bundle.utils.PinyinHelper;
import com.valvitix.pos.bundle.utils.StatusBarHelper;
import com.valvitix.pos.bundle.utils.StringPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends Activity implements View.OnClickListener {

    protected TextView leftText;
    protected TextView rightText;
    protected TextView titleText;

    private ListView cityList;
    private List<StringPair> cityItems;
    /**
     * After onCreate this is the same list object as cities, so removing duplicates also shrinks
     * cities.
     */
    private List<BankItem> uniqueCities;
    /**
     * Filled only when the handler receives message code 1; nothing in onCreate reads it.
     */
    private List<String> names;
    private String province;
    private LinearLayout hintLayout;
    private TextView selectHintText;
    private TextView bankNameText;
    private CityAdapter cityAdapter;
    private PinyinHelper pinyinHelper;
    private ProgressDialog progressDialog;

    private IndexSortComparator comparator;

    /**
     * Holds the raw text of json.txt after onCreate runs; it stays "" until then, and a later
     * instance overwrites it.
     */
    public static String jsonText = "";
    private List<BankItem> cities;
    /**
     * Reassigned on every onCreate, so messages always go to the most recently created instance.
     */
    public static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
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

        cityList = (ListView) this.findViewById(R.id.lv_provice);

        cities = new ArrayList<>();
        uniqueCities = new ArrayList<BankItem>();

        // Read as a plain string extra, unlike the "bundle" extra BankOutletsActivity expects; if
        // absent it is null and the hint shows nothing.
        province = getIntent().getStringExtra("province");
        hintLayout = (LinearLayout) this.findViewById(R.id.hint_layout);
        hintLayout.setVisibility(View.VISIBLE);
        bankNameText = (TextView) this.findViewById(R.id.hint_bank_name);
        bankNameText.setText(province);
        selectHintText = (TextView) this.findViewById(R.id.hint_select_name);
        selectHintText.setText("请选择收款账户所在省份");

        leftText = (TextView) this.findViewById(R.id.tv_left);
        rightText = (TextView) this.findViewById(R.id.tv_right);
        titleText = (TextView) this.findViewById(R.id.tv_title);

        rightText.setVisibility(View.INVISIBLE);
        titleText.setText("收款银行");
        leftText.setOnClickListener(this);

        // Lets BankOutletsActivity close this screen by broadcasting CityActivity's class name
        // plus ".finish" once a branch is chosen.
        IntentFilter intentFilter = new IntentFilter(CityActivity.class.getName() + ".finish");
        registerReceiver(new receiver(), intentFilter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("正在获取城市列表...");
        progressDialog.setCanceledOnTouchOutside(false);

        // If the asset is missing, readAssetFile returns an empty string, parseCities then fails
        // on it, and the list stays empty apart from the pinned Beijing row.
        jsonText = readAssetFile("json.txt");

        parseCities(jsonText);

        // Plain assignment, not a copy: both fields then refer to the parsed list.
        uniqueCities = cities;

        // keep a single entry per province
        for (int i = 0; i < uniqueCities.size() - 1; i++) {
            for (int j = uniqueCities.size() - 1; j > i; j--) {
                if (uniqueCities.get(j).province.equals(uniqueCities.get(i).province)) {
                    uniqueCities.remove(j);
                }
            }
        }

        pinyinHelper = PinyinHelper.getInstance();
        comparator = new IndexSortComparator();

        cityItems = new ArrayList<StringPair>();
        // Each pair holds a province name and its index letter, which IndexSortComparator uses for
        // ordering.
        cityItems = buildLetterIndex(uniqueCities);

        Collections.sort(cityItems, comparator);

        // move Beijing to the top of the list
        for (int i = 0; i < cityItems.size(); i++) {
            if (cityItems.get(i).getFirst().equals("北京")) {
                cityItems.remove(i);
            }
        }
        StringPair newItems = new StringPair();
        newItems.setFirst("北京");
        newItems.setSecond("B");

        cityItems.add(0, newItems);

        cityAdapter = new CityAdapter(cityItems, this);

        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // cityItems is the list the adapter displays, including the pinned row, so the
                // clicked position selects the pair shown.
                StringPair city = cityItems.get(position);

                Bundle bundle = new Bundle();
                bundle.putString("province", province);
                // putSerializable requires StringPair to be Serializable; the pair carries both
                // the province name and its index letter.
                bundle.putSerializable("city", city);

                Intent intent = new Intent(CityActivity.this, TheCityListActivity.class);
                intent.putExtra("bundle", bundle);

                startActivity(intent);
            }
        });

        // Code 1 dismisses the progress dialog and stores a list of names from msg.obj; code 2
        // closes the screen; any other code is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    progressDialog.dismiss();
                    names = (List<String>) msg.obj;
                } else if (msg.what == 2) {
                    CityActivity.this.finish();
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v == leftText)
            finish();
    }

    /**
     * Shows only the first element of each pair; the index letter is used for sorting but is not
     * displayed.
     */
    public final static class CityAdapter extends BaseAdapter {

        List<StringPair> items;
        LayoutInflater inflater;

        public CityAdapter(List<StringPair> items, Context context) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder = null;
            if (convertView == null) {
                holder = new CityViewHolder();
                convertView = inflater.inflate(R.layout.merchant_list_item, null);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.tv_merchant_name);
                holder.posNoText = (TextView) convertView
                        .findViewById(R.id.tv_pos_no);
                holder.selectedRadio = (RadioButton) convertView
                        .findViewById(R.id.rb_selected);
                convertView.setTag(holder);
            } else {
                holder = (CityViewHolder) convertView.getTag();
            }
            holder.nameText.setText(this.items.get(position).getFirst());
            holder.posNoText.setVisibility(View.GONE);
            holder.selectedRadio.setVisibility(View.GONE);

            return convertView;
        }

    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    public final static class CityViewHolder {
        TextView nameText;
        TextView posNoText;
        RadioButton selectedRadio;

    }

    /**
     * Concatenates the lines with no separator, which is harmless for JSON between tokens; on an
     * IOException it prints the trace and returns whatever had been read, possibly "".
     */
    private String readAssetFile(String fileName) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    getAssets().open(fileName)));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();

    }

    /**
     * Appends one BankItem per element of "items"; a missing key or a malformed element stops the
     * parse at that point, leaving the records already added in place.
     */
    private void parseCities(String jsonText) {
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                BankItem city = new BankItem();
                city.branchId = o.getInt("branch_id");
                city.isLeaf = o.getString("is_leaf");
                city.name = o.getString("name");
                city.optimistic = o.getInt("optimistic");
                city.parentCode = o.getString("parent_code");
                city.province = o.getString("province");
                cities.add(city);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each record to (province, letter), where the letter is the uppercased first pinyin
     * character, or "#" when that character is not A–Z.
     */
    private List<StringPair> buildLetterIndex(List<BankItem> cities) {
        List<StringPair> list = new ArrayList<StringPair>();

        StringPair sp = null;
        for (int i = 0; i < cities.size(); i++) {
            sp = new StringPair();
            sp.first = cities.get(i).province;
            // Assumes getPinyin returns a non-empty string; substring(0, 1) on an empty result
            // would throw StringIndexOutOfBoundsException.
            String py = pinyinHelper.getPinyin(cities.get(i).province).substring(0, 1).toUpperCase();
            if (py.matches("[A-Z]")) {
                // 重庆市 is always filed under "C", whatever its pinyin lookup yields.
                if (!cities.get(i).province.equals("重庆市")) {
                    sp.second = py.toUpperCase();
                } else {
                    sp.second = "C";
                }
            } else {
                sp.second = "#";
            }
            list.add(sp);
        }

        return list;
    }

    /**
     * Non-static inner class, so it can finish the exact instance that registered it.
     */
    public class receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    CityActivity.class.getName() + ".finish")) {
                CityActivity.this.finish();
            }
        }
    }

}
