/*
 * Shows a Baidu map centred on a latitude and longitude given as string intent extras, at zoom 19
 * with a marker. onCreate initializes the SDK before inflating the layout that holds the MapView,
 * then builds a handler and sends it a what 1 message. Because sendMessage only queues the
 * message, the centring runs on the main thread after onCreate returns. The handler is also
 * exposed through a static field, which onDestroy clears only while it still points to this
 * instance's handler.
 */
package com.valvitix.pos.bundle.ui.trade;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.valvitix.pos.bundle.R;

/**
 * 百度地图类
 */
public class BaiDuMap extends Activity implements View.OnClickListener {
    //定义一个地图对象
    private MapView mapView;
    //定义一个百度地图对象
    private BaiduMap baiduMap;
    //声明纬度
    private double latitude;
    //声明经度
    private double longitude;
    //百度地图的这个Handler
    public static Handler handler;
    //本页面创建的Handler
    private Handler ownHandler;
    //声明一个线程对象
    private static Thread thread;
    /**
     * The left text works as the back button and is the only view given a click listener.
     */
    protected TextView leftText;
    /**
     * Raw "json" extra; it is null when the caller leaves it out.
     */
    private String json;
    protected TextView rightText;
    protected TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //不显示标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //初始化地图必须先调用这个方法：并传递参数
        SDKInitializer.initialize(getApplicationContext());
        //设置当前页面的布局
        setContentView(R.layout.baiud_map);
        //获取这个mapView
        mapView = (MapView) findViewById(R.id.bmapView);
        //获取这个Map,BaiduMap才是主要操作地图的类
        baiduMap = mapView.getMap();
        //设置为普通地图，还有卫星地图
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //获取要显示的纬度和经度
        final String latitudeText = getIntent().getStringExtra("latitude");
        // Both strings are parsed only when the message is handled; a missing extra makes
        // Double.valueOf throw NullPointerException, and non-numeric text makes it throw
        // NumberFormatException.
        final String longitudeText = getIntent().getStringExtra("longitude");
        //要显示的详情
        json = getIntent().getStringExtra("json");
        //获取返回上一页的布局
        leftText = (TextView) findViewById(R.id.tv_left);
        //要显示的布局
        rightText = (TextView) findViewById(R.id.tv_right);
        //要显示的标题
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("地图");
        //绑定点击事件
        leftText.setOnClickListener(this);

        //编写一个Handler
        handler = ownHandler = new Handler() {
            // Only what 1 moves the camera and adds the marker; any other value just reaches the
            // base handler.
            public void handleMessage(Message msg) {
                //如果是1
                if (msg.what == 1) {
                    //赋值
                    latitude = Double.valueOf(latitudeText);
                    //赋值
                    longitude = Double.valueOf(longitudeText);
                    //声明所在经纬度
                    LatLng ll = new LatLng(latitude, longitude);
                    //显示所在位置
                    MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(ll, 19.0f);
                    // Zoom is fixed at 19 whatever the location.
                    baiduMap.setMapStatus(status);
                    //构建Marker图标
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
                    //构建MarkerOption，用于在地图上添加Marker
                    MarkerOptions option = new MarkerOptions().position(ll).icon(bitmap);
                    //在地图上添加Marker，并显示
                    baiduMap.addOverlay(option);
                }
                super.handleMessage(msg);
            }

        };
        //编写一个Message
        Message messagerfgd = new Message();
        //赋值为1
        messagerfgd.what = 1;
        //发送到Handler
        handler.sendMessage(messagerfgd);
    }

    @Override
    protected void onDestroy() {

        // The field is static, so this interrupts whatever thread any instance last stored there.
        if (thread != null) {
            thread.interrupt();
        }

        if (ownHandler != null) {
            // Drops queued messages, including a what 1 that has not been handled yet, so nothing
            // touches the map after it is destroyed.
            ownHandler.removeCallbacksAndMessages(null);
            // A newer instance may already have overwritten the static field, and clearing it then
            // would cut that instance off.
            if (handler == ownHandler) {
                handler = null;
            }
            ownHandler = null;
        }

        super.onDestroy();
    }

    /**
     * 点击监听器
     */
    @Override
    public void onClick(View view) {
        //判断是否为返回上一页按钮
        if (view == leftText) {
            //返回
            this.finish();
        }
    }
}
