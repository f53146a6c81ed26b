/*
 * Builds the About screen and runs an on-demand app-update check from it. Each row reuses one row
 * layout: a label in tv_text1, a value in tv_text2 and an arrow in iv_arrow. The rows show the
 * version, two contact values, a link to the service agreement and an update entry. Tapping the
 * update row or the update button sends an AppUpdateRequest through NetAsyncTask, with this
 * fragment as the callback. The canUpdate flag and the disabled button block a second check until
 * a result dialog is answered or onFailure runs.
 */
package com.valvitix.pos.bundle.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;
import com.valvitix.pos.bundle.net.NetAsyncTask;
import com.valvitix.pos.bundle.net.request.AppUpdateRequest;
import com.valvitix.pos.bundle.net.request.BaseRequest;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog;
import com.valvitix.pos.bundle.ui.views.SweetAlertDialog.OnSweetClickListener;
import com.valvitix.pos.bundle.utils.AppUpdater;

/**
 * 
 * 关于 页面
 *
 */
public final class AboutFragment extends BaseFragment
{
	/**
	 * Cleared when a check starts. Set back to true only in the dialog button handlers or in
	 * onFailure, so only one check is in flight at a time.
	 */
	private boolean canUpdate = true;
	private Button updateButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.home_page_about_fragment, null);
		this.initTitleBar(view);
		titleText.setText(R.string.about);
		String versionName = getVersionName();
		
		// Every row has the same child ids, so each lookup is scoped to its row view; searching
		// from the root would always return the first row's children.
		View v1 = view.findViewById(R.id.vg_version);
		TextView tv = (TextView)v1.findViewById(R.id.tv_text1);
		tv.setText(R.string.about_version);
		
		ImageView imgArrow = (ImageView)v1.findViewById(R.id.iv_arrow);
		imgArrow.setVisibility(View.GONE);
		
		tv = (TextView)v1.findViewById(R.id.tv_text2);
		// setPadding takes pixels, so this 10 px gap does not scale with screen density.
		tv.setPadding(10, 0, 0, 0);
		tv.setText(versionName);
		
		View v2 = view.findViewById(R.id.vg_webchat);
		tv = (TextView)v2.findViewById(R.id.tv_text1);
		tv.setText(R.string.webchat1);
		
		TextView tv2 = (TextView)v2.findViewById(R.id.tv_text2);
		tv2.setVisibility(View.VISIBLE);
		imgArrow = (ImageView)v2.findViewById(R.id.iv_arrow);
		imgArrow.setVisibility(View.GONE);
		tv2.setText(R.string.wei_xin_hao);
		
		View v3 = view.findViewById(R.id.vg_service);
		tv = (TextView)v3.findViewById(R.id.tv_text1);
		tv.setText(R.string.service1);
		
		tv2 = (TextView)v3.findViewById(R.id.tv_text2);
		tv2.setVisibility(View.VISIBLE);
		imgArrow = (ImageView)v3.findViewById(R.id.iv_arrow);
		imgArrow.setVisibility(View.GONE);
		tv2.setText(R.string.phone);
		
		View vg_protocol = view.findViewById(R.id.vg_protocol);
		tv = (TextView)vg_protocol.findViewById(R.id.tv_text1);
		tv.setText("服 务  协 议");
		tv = (TextView)vg_protocol.findViewById(R.id.tv_text2);
		// INVISIBLE rather than GONE keeps the value slot's space, so this row lines up with the
		// rows that show a value.
		tv.setVisibility(View.INVISIBLE);
		vg_protocol.setOnClickListener(this);
		
		View vg_update = view.findViewById(R.id.vg_update);
		tv = (TextView)vg_update.findViewById(R.id.tv_text1);
		tv.setText(R.string.about_update);
		tv2 = (TextView)vg_update.findViewById(R.id.tv_text2);
		tv2.setVisibility(View.INVISIBLE);
		vg_update.setOnClickListener(this);
		
		updateButton = (Button)view.findViewById(R.id.btn_update);
		updateButton.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// The update row and btn_update start the same check, and both are guarded by the same
		// flag.
		if (v.getId() == R.id.vg_update)
		{
			if(canUpdate)
			{
				// The flag is cleared before the task starts, so taps made while the request is
				// running are ignored.
				canUpdate = false;
				updateButton.setEnabled(false);
				AppUpdateRequest request = new AppUpdateRequest(getActivity(), getVersionName());
				// The task reports back through onSuccess or onFailure on this fragment and shows
				// the waiting string while it runs. It is kept in the inherited asyncTask field.
				this.asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
				asyncTask.startTask();
			}
		}
		else if (v.getId() == R.id.vg_protocol)
		{
			((HomePageActivity)getActivity()).showWebFragment("服务协议", "http://help.example/consult.html");
		}
		else if(v.getId() == R.id.btn_update)
		{
			if(canUpdate)
			{
				canUpdate = false;
				updateButton.setEnabled(false);
				AppUpdateRequest request = new AppUpdateRequest(getActivity(), getVersionName());
				this.asyncTask = new NetAsyncTask(getActivity(), request, this, true, "", getString(R.string.waiting));
				asyncTask.startTask();
			}
		}
	}
	
	@Override
	public void onSuccess(final BaseRequest request)
	{
		// isSuccess() is read as "a newer version exists": that branch offers a download, and the
		// other branch reports that the app is already up to date.
		if(request.isSuccess())
		{
			final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
			alertDialog.setContentText(((AppUpdateRequest)request).advance, 1);
			alertDialog.show();
			alertDialog.setConfirmClickListener(new OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog)
				{
					alertDialog.dismiss();
					// The check is re-enabled before the download is handed to AppUpdater, so the
					// user can check again at once.
					canUpdate = true;
					updateButton.setEnabled(true);
					// The APK address comes from the url field that the request filled in from the
					// server response.
					AppUpdater.getInstance(getActivity()).downloadApk(((AppUpdateRequest)request).url, 0);
				}
			}, "1");
			alertDialog.setCancelClickListener(new OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog)
				{
					alertDialog.dismiss();
					canUpdate = true;
					updateButton.setEnabled(true);
				}
			});
		}
		else
		{
			final SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity());
			alertDialog.setTitleText(getString(R.string.app_name));
			alertDialog.setContentText("当前已经是最新版本", 2);
			alertDialog.show();
			alertDialog.setConfirmClickListener(new OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog)
				{
					alertDialog.dismiss();
					canUpdate = true;
					updateButton.setEnabled(true);
				}
			}, "1");
		}
	}
	
	/**
	 * A failed request never shows a dialog, so the flag and the button are restored here to allow
	 * a retry.
	 */
	@Override
	public void onFailure()
	{
		canUpdate = true;
		updateButton.setEnabled(true);
	}
}
