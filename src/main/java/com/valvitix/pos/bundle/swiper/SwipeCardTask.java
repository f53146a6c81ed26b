/*
 * Runs one card-reader operation off the UI thread through the Controler API, in a mode fixed at
 * construction. Mode 0 connects the Bluetooth reader if needed, reads its serial number and waits
 * for a card for a given amount, while mode 1 asks for a PIN. onPreExecute fires the matching
 * start callback, doInBackground makes the blocking reader calls, and onPostExecute hands the
 * result to the listener. A mode 1 task needs the card type from an earlier mode 0 read so it can
 * end an IC card's EMV session.
 */
package com.valvitix.pos.bundle.swiper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.util.HexUtil;

import java.math.BigDecimal;
import java.util.Hashtable;

public final class SwipeCardTask extends AsyncTask<Object, Integer, Object>{
	
	public int errorCode = 0;// 0 正常  1  取消 2 刷磁卡错误 3插IC卡错误 4 读取失败
	
	private  MfSwipeListener listener;
	
	private Context context;
	
	/** 0为获取卡信息 1为获取密码 */
	private int mode ;

	/**
	 * Set from ReadPosInfo in mode 0 and put into the result as ksn for magnetic cards or as
	 * icc_card_sn for IC cards.
	 */
	private  String serialNumber;

	/** 0为磁条卡 1为IC卡 */
	private int cardType;

	
	/**
	 * Any mode other than 0 or 1 does nothing: there is no start callback, the result is null and
	 * there is no final callback.
	 */
	public SwipeCardTask (Context context,int mode, MfSwipeListener listener){
		
		this.context = context;
		this.mode = mode;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mode == 0){
			listener.onInfoStart();
		}else if (mode == 1){
			listener.onPinStart();
		}
		
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		
		Object result = null;
		// 读卡器未连接时，先连接选定的蓝牙读卡器（其地址由 BondedDeviceListener 保存）
		String address = ((MyApplication) context.getApplicationContext()).bluetoothAddress;
		if (!Controler.posConnected() && address != null) {
			Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
			Controler.connectPos(address);
		}
		// Mode 0 expects params[0] to be the amount string. Mode 1 expects params[0] to be the
		// card number and params[1] to be the card type string.
		if (mode ==0){
			ReadPosInfoResult infoResult = Controler.ReadPosInfo();
			if (infoResult.commResult.equals(CommEnum.COMMRET.NOERROR)){
				
				serialNumber = infoResult.sn;
				String info = "sn号＝"+serialNumber;
				// params[0] is the amount as a decimal string, turned into cents. For example,
				// "12.50" becomes 1250; intValue drops any leftover fraction.
				int amount =  new BigDecimal((String)params[0]).movePointRight(2).intValue();
				result =  readCard(amount);
			}else{
				// When the serial number can't be read, the result stays null, so the listener
				// gets isOk false with errorCode 4.
				errorCode = 4;
			}
		}else if (mode == 1){
			// params[1] is "0" or "1" as reported by a mode 0 read; a non-numeric string throws
			// NumberFormatException.
			cardType = Integer.valueOf((String)params[1]);
			result = readPin((String)params[0]);
		}
        return result;
		
	}

	

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mode == 0){
			// isOk means only that a result exists. resultCode carries cardType, which stays 0 if
			// no card type was detected.
			boolean isOk = (null != result)? true:false;
			listener.onSwipeResult(isOk, cardType, errorCode, result);
		}else if (mode == 1){
			// A PIN confirmed without a pin block gives an empty string, which still counts as
			// isOk.
			boolean isOk = (null != result)? true:false;
			listener.onPinResult(isOk, errorCode, result );
		}
		
	}
	
	
	
	/**
     * 刷卡
     */
    @SuppressWarnings("deprecation")
	private Hashtable<String, String> readCard(int amount){
    	// Filled and returned on success; each failure branch replaces it with null and sets
    	// errorCode for onPostExecute.
    	Hashtable<String, String> serialNumberHe = new Hashtable<String, String>();
    	Controler.ResetPos();
        // Runs on the background thread, so the listener must not touch views directly from this
        // callback.
        listener.onCardStart();
        
        OpenCardReaderResult result =
                Controler.OpenCardReader("消费", amount, 60, CommEnum.OPENCARDTYPE.COMBINED, "");
        String value = "刷卡结束 result.commResult ＝ " + result.commResult;
        result.commResult.toDisplayName();
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            /*
             * 读出卡类型后面判断
             */
            result.cardType.toDisplayName();
            // cardType becomes 0 before the tracks are read, so onSwipeResult reports 0 even if
            // the read fails.
            if (result.cardType == CommEnum.SWIPECARDTYPE.MAGCARD) {
            	cardType = 0;
                ReadMagcardResult magresult =
                        Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED, CommEnum.PANMASK.NOMASK);
                magresult.commResult.toDisplayName();
                if (magresult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    String Mag_ResultTemp = "";
                    Mag_ResultTemp += "主账号:" + magresult.sPan + "\n";
                    Mag_ResultTemp += "卡有效期:" + magresult.sExpData + "\n";
                    Mag_ResultTemp += "服务码:";
                    String serviceCode = new String();
                    // Formats the first three service code bytes as two hex digits each, giving
                    // six characters; for example, bytes 2, 1, 0 give "020100".
                    for (int i = 0; i < 3; i++) {
                        serviceCode +=
                                String.format("%02x", magresult.serviceCode[i]);
                    }
                    Mag_ResultTemp += serviceCode + "\n";
                    Mag_ResultTemp += "磁道2:\n" + magresult.sTrack2 + "\n";
                    Mag_ResultTemp +=
                            "磁道3:\n" + magresult.sTrack3 + "\n";
                    String strRandomdata = HexUtil.toHex(magresult.randomdata);
                    Mag_ResultTemp +=
                            "随机数:\n" + strRandomdata;

                    // These are the keys returned for a magnetic card; ksn carries the reader
                    // serial number read at the start of doInBackground.
                    serialNumberHe.put("cardType", "0");
                    serialNumberHe.put("PAN", magresult.sPan);
                    serialNumberHe.put("encTrack2", magresult.sTrack2);
                    serialNumberHe.put("encTrack3", magresult.sTrack3);
                    serialNumberHe.put("randomNumber", strRandomdata);
                    serialNumberHe.put("ksn", serialNumber);

                } else {
                	errorCode = 2;
                    Log.e("tag", "刷卡错误");
                    serialNumberHe = null;
                }

            } else if (result.cardType == CommEnum.SWIPECARDTYPE.ICCARD) {
                // For an IC card an EMV session is opened next. It is closed with EndEmv here on
                // failure, or later in readPin.
                cardType = 1;
                result.commResult.toDisplayName();
                if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    result.cardType.toDisplayName();
                    StartEmvResult emvresult = Controler.StartEmv(amount, 0L, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT,CommEnum.EMVEXECTYPE.FULL,CommEnum.FORCEONLINE.YES);
                    String textview = "StartEmv " + emvresult.commResult.toDisplayName();

                    // A failed StartEmv ends the session and returns null at once, before any data
                    // is read.
                    if(!emvresult.commResult.equals(CommEnum.COMMRET.NOERROR)){
                        Controler.EndEmv();
                        Log.e("tag","出现异常"+ result.commResult.name());
                        serialNumberHe = null;
                        return serialNumberHe;
                    }
                    textview += "\n执行结果:" + emvresult.execResult.name();

                    // Only these three outcomes collect data. Any other outcome leaves the table
                    // empty but non-null, so the listener still receives isOk true.
                    if (emvresult.execResult.equals(CommEnum.STARTEMVRESULT.SUCC) || emvresult.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE) || emvresult.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {

                        GetEmvDataResult ResultEmv = Controler.GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE);

                        textview += "\nGetEmvData "
                                + ResultEmv.commResult.toDisplayName();
                        if (ResultEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                            textview += "\n读取到的数据:"+ HexUtil.toHex(ResultEmv.tlvData);
                            String strRandomdata = HexUtil.toHex(ResultEmv.randomdata);
                            textview += "\n随机数:" + strRandomdata;
                        }

                        // 获取PAN供参考
                        GetEmvICDataResult emvICDataResult = Controler.GetEmvICData();
                        if (emvICDataResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                            textview += "\nPANSNSN:" + HexUtil.toHex(emvICDataResult.PANSN_5F34);
                            textview += "\nPAN:" + HexUtil.toHex(emvICDataResult.PAN_5A);
                            textview += "\nTRACK2EQUDATA:" + HexUtil.toHex(emvICDataResult.TRACK2EQUDATA_57);
                            textview += "\nEXPIREDATE:" + HexUtil.toHex(emvICDataResult.APPEXPIREDATE_5F24);
                            // PAN comes from tag 5A as hex with every 'F' removed, so "1234F"
                            // becomes "1234". It is added only if GetEmvICData succeeds.
                            serialNumberHe.put("PAN", (HexUtil.toHex(emvICDataResult.PAN_5A)).replace("F","") );
                        }

                        String strRandomdata = HexUtil.toHex(ResultEmv.randomdata);
                        serialNumberHe.put("cardType", "1");
                        serialNumberHe.put("icc_card_data", HexUtil.toHex(ResultEmv.tlvData) );
                        serialNumberHe.put("randomNumber", strRandomdata);
                        serialNumberHe.put("icc_card_sn", serialNumber);
                    }
                } else {
                	errorCode = 3;
                    Log.e("tag", "插卡错误");
                    serialNumberHe = null;
                }

            } else {
            	// A card type other than magnetic or IC is reported like a cancel, with errorCode
            	// 1.
            	Log.e("tag", "用户取消");
            	if (result.cardType == CommEnum.SWIPECARDTYPE.ICCARD){
            		Controler.EndEmv();
            	}
            	errorCode = 1;
            	serialNumberHe = null;
            }

        } else {
        	// Any error from OpenCardReader is reported as a cancel, with errorCode 1.
        	Log.e("tag", "用户取消");
        	if (result.cardType == CommEnum.SWIPECARDTYPE.ICCARD){
        		Controler.EndEmv();
        	}
        	errorCode = 1;
        	serialNumberHe = null;
        }
        
        return serialNumberHe;
    }
    
    
    
    
    /**
     * 获取pin
     */
    @SuppressWarnings("deprecation")
	private String readPin(String cardNumber){

        // Returns the PIN block as hex, an empty string when the key was OK but no block came
        // back, or null otherwise. Every branch ends an IC card's EMV session before returning.
        String pinStr = null;

        InputPinResult inputPinResult =
                Controler.InputPin((byte)6, (byte)60, cardNumber);
        String textview = "input pin result = " + inputPinResult.commResult;
        if (inputPinResult.commResult == CommEnum.COMMRET.NOERROR) {

            if(inputPinResult.keyType.equals(CommEnum.POSKEYTYPE.OK)){
                if(inputPinResult.pinBlock != null){
                    pinStr = new String();
                    // Takes eight bytes of the pin block as two hex digits each, giving 16
                    // characters, so the block must hold at least eight bytes.
                    for (int i = 0; i < 8; i++) {
                        pinStr += String.format("%02x", inputPinResult.pinBlock[i]);
                    }

                    if (cardType == 1) {
                        Controler.EndEmv();
                    }

                    return pinStr;
                }else{
                	if (cardType == 1) {
                        Controler.EndEmv();
                    }
                	pinStr = "";
                }
            }else{
            	if (cardType == 1) {
                    Controler.EndEmv();
                }
            	// A key other than OK counts as a cancel: errorCode becomes 1 and the result is
            	// null.
            	errorCode = 1;
            }
        }else{
        	// A communication error gives a null result and leaves errorCode unchanged.
        	if (cardType == 1) {
                Controler.EndEmv();
            }
        }
        return pinStr;
        
	}

}
