/*
 * Fills the home-page device screen with three label and value rows, device type, connection type
 * and serial number, plus either a device icon or a placeholder icon. Each row runs its own copy
 * of the same if-else chain, so the chains must be changed together when a device is added. The
 * first matching rule wins, and a token that fails every rule shows "未绑定", except in the serial
 * row, which is left untouched when the token is null or empty.
 */
package com.valvitix.pos.bundle.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;

/**
 * 首页设备信息
 */
public final class DeviceInfoFragment extends BaseFragment {


    /**
     * Home-page device info. Type, connection and serial number are all derived from the prefix
     * and length of app.getSessionToken().
     */
    private ImageView deviceIcon;
    /**
     * Shown in place of deviceIcon when no rule matches.
     */
    private ImageView noDeviceIcon;

    public DeviceInfoFragment() {
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from a container are not applied to the
        // root view.
        View v = inflater.inflate(R.layout.home_page_device_info_fragment, null);
        initTitleBar(v);
        this.titleText.setText(R.string.home_page_device_info_title);
        deviceIcon = (ImageView) v.findViewById(R.id.icon_img);
        noDeviceIcon = (ImageView) v.findViewById(R.id.icon_img_no);
        // Read once for the serial row; the chains call app.getSessionToken() again at every test.
        final String serialNo = app.getSessionToken();

        /*设备类型*/
        final View vgDeviceType = v.findViewById(R.id.vg_device_type);
        final TextView tvText1 = (TextView) vgDeviceType.findViewById(R.id.tv_text1);
        tvText1.setText(R.string.device_info_device_type);
        final TextView tvText2 = (TextView) vgDeviceType.findViewById(R.id.tv_text2);

        // Rules in order: "201" with at least 14 characters, "350" or "650" with at least 16,
        // "041" with at least 12, "AC" with at least 10. A known prefix that is too short falls
        // through: a 13-character token starting "201" shows as unbound.
        if (app.getSessionToken() != null && app.getSessionToken().length() > 13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText2.setText("MI1210");
            deviceIcon.setVisibility(View.VISIBLE);
            noDeviceIcon.setVisibility(View.GONE);
            deviceIcon.setBackgroundResource(R.drawable.bbpos_divice_info);
        }  else if (app.getSessionToken() != null && app.getSessionToken().length() > 15 && "350".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText2.setText("JHLA60");
            deviceIcon.setVisibility(View.VISIBLE);
            noDeviceIcon.setVisibility(View.GONE);
            deviceIcon.setBackgroundResource(R.drawable.jhl_m60_divice_info);
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 15 && "650".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText2.setText("JHLM60");
            deviceIcon.setVisibility(View.VISIBLE);
            noDeviceIcon.setVisibility(View.GONE);
            deviceIcon.setBackgroundResource(R.drawable.jhl_a60_divice_info);
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 11 && "041".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText2.setText("MPOS-600");
            deviceIcon.setVisibility(View.VISIBLE);
            noDeviceIcon.setVisibility(View.GONE);
            deviceIcon.setBackgroundResource(R.drawable.guoweia_divice_info);
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 9 && "AC".equals(app.getSessionToken().subSequence(0, 2))) {
            tvText2.setText("I21B");
            deviceIcon.setVisibility(View.VISIBLE);
            noDeviceIcon.setVisibility(View.GONE);
            deviceIcon.setBackgroundResource(R.drawable.itron_icon);
        }else {
            // No rule matched, so the placeholder icon replaces the device icon.
            tvText2.setText("未绑定");
            deviceIcon.setVisibility(View.GONE);
            noDeviceIcon.setVisibility(View.VISIBLE);
            deviceIcon.setPadding(20, 20, 20, 20);
        }

        /*连接类型*/
        final View vgConnectType = v.findViewById(R.id.vg_connect_type);
        final TextView tvText3 = (TextView) vgConnectType.findViewById(R.id.tv_text1);
        tvText3.setText(R.string.device_info_connect_type);
        final TextView tvText4 = (TextView) vgConnectType.findViewById(R.id.tv_text2);

        // Same rules as the type row: the "201" device is audio, every other match Bluetooth.
        if (app.getSessionToken() != null && app.getSessionToken().length() > 13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText4.setText("音频");
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 15 && "350".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText4.setText("蓝牙");
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 15 && "650".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText4.setText("蓝牙");
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 11 && "041".equals(app.getSessionToken().subSequence(0, 3))) {
            tvText4.setText("蓝牙");
        } else if (app.getSessionToken() != null && app.getSessionToken().length() > 9 && "AC".equals(app.getSessionToken().subSequence(0, 2))) {
            tvText4.setText("蓝牙");
        } else {
            tvText4.setText("未绑定");
        }

        // The middle row's divider lines are hidden but still take up their space.
        final View tvTopLine2 = vgConnectType.findViewById(R.id.tv_top_line);
        tvTopLine2.setVisibility(View.INVISIBLE);
        final View tvBottomLine = vgConnectType.findViewById(R.id.tv_bottom_line);
        tvBottomLine.setVisibility(View.INVISIBLE);

        /*设备SN号*/
        final View vgSn = v.findViewById(R.id.vg_sn);
        final TextView tvText5 = (TextView) vgSn.findViewById(R.id.tv_text1);
        tvText5.setText(R.string.device_info_sn);

        final TextView tvText6 = (TextView) vgSn.findViewById(R.id.tv_text2);
        // A null or empty token leaves this value as the layout provides it; the check also keeps
        // the length calls below from running on null.
        if (serialNo != null && !"".equals(serialNo)) {
            if (app.getSessionToken().length() > 13 && "201".equals(app.getSessionToken().subSequence(0, 3))) {
                // Each branch keeps exactly the minimum length its rule requires (14, 16, 16, 10)
                // and drops the rest; a 20-character token starting "350" shows its first 16.
                tvText6.setText(serialNo.substring(0, 14));
            } else if (app.getSessionToken().length() > 15 && "350".equals(app.getSessionToken().subSequence(0, 3))) {
                tvText6.setText(serialNo.substring(0, 16));
            } else if (app.getSessionToken().length() > 15 && "650".equals(app.getSessionToken().subSequence(0, 3))) {
                tvText6.setText(serialNo.substring(0, 16));
            } else if (app.getSessionToken().length() > 9 && "AC".equals(app.getSessionToken().subSequence(0, 2))) {
                tvText6.setText(serialNo.substring(0, 10));
            }else {
                // This chain has no "041" branch, so a token matching the MPOS-600 rule above
                // shows "未绑定" as its serial.
                tvText6.setText("未绑定");
            }
        }

        return v;
    }

}
