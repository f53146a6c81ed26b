/*
 * Applies a tap in the category popup grid. The position becomes the fragment's product name and
 * selected index, which is stored in the app and shown in a toast, and then the popup closes.
 */
package com.valvitix.pos.bundle.ui.home;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * "产品类型列表项"的点击监听类
 *
 */
final class CategoryItemClickListener implements AdapterView.OnItemClickListener{
	final QuickPayHomeFragment fragment;
	
	CategoryItemClickListener(QuickPayHomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//根据产品类型列表，设置产品类型信息
		fragment.name = fragment.categoryName[position];
		fragment.app.setProductName(fragment.name);
		fragment.selectedCategory = position;
		//刷新产品类型列表
		fragment.categoryAdapter.notifyDataSetChanged();
		Toast.makeText(fragment.getActivity(), fragment.name, Toast.LENGTH_SHORT).show();
		if (fragment.shoppingPopup!=null) {
			fragment.shoppingPopup.dismiss();
		}
	}
	
}
