/*
 * Provides a static command layer over MessageComm for a card-reading POS device. Nearly every
 * device operation follows the same steps: it packs fields into a MessageSend, makes one blocking
 * MessageComm.blue_comm_prc call (some calls pass an explicit timeout), copies the reply's comm
 * status into a result object, and reads the reply fields in fixed order only when that status is
 * NOERROR. Init must set up MessageComm before connectPos, and connectPos also pushes the phone
 * clock to the device. The static manufacturer id set by Init is shared state and is sent with
 * every date-time update. testemv shows an EMV transaction (StartEmv, GetEmvData,
 * EmvDealOnlineRsp, EndEmv), and UpdatePos(IUpdatePosProc) streams firmware as BEGIN, UPDATEING
 * chunks, then END.
 */
package com.mf.mpos.pub;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.ICAIDACTION;
import com.mf.mpos.pub.CommEnum.ICPUBLICKEYACTION;
import com.mf.mpos.pub.CommEnum.KEKTYPE;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.MACALG;
import com.mf.mpos.pub.CommEnum.MAINKEYENCRYPT;
import com.mf.mpos.pub.CommEnum.MAINKEYTYPE;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.POWERACTION;
import com.mf.mpos.pub.CommEnum.UPDATERESCODE;
import com.mf.mpos.pub.CommEnum.UPDATESTATUS;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.result.BeepResult;
import com.mf.mpos.pub.result.CalDataResult;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CommTestResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.EndEmvResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.GetMTCodeResult;
import com.mf.mpos.pub.result.GetRandomResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadKekResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.PoweroffResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.ResetPosResult;
import com.mf.mpos.pub.result.SetDateTimeResult;
import com.mf.mpos.pub.result.SetKeyIndexResult;
import com.mf.mpos.pub.result.SetMTCodeResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 外部SDK主类 包涵大部分方法
 * 
 */
public class Controler {
	/**
	 * Log tag used by the Log calls in GetEmvData, UpdatePos, connectPos and disconnectPos.
	 */
	private static String TAG = "Controler";

	//厂商ID 默认值 0
	static byte s_nManufacturerID = 0;

	/**
	 * Controler 初始化方法
	 * 
	 * @param cxt
	 *            Context
	 * @param mode
	 *            通讯模式枚举
	 */
	public static void Init(Context cxt, CONNECTMODE mode) {
		// Passes along whatever manufacturer id is already stored, so after Init(cxt, mode, 5) a
		// later two-argument Init keeps 5, and before any three-argument call it stays 0.
		Init(cxt, mode, s_nManufacturerID);
	}

	public static void Init(Context cxt, CONNECTMODE mode, int nManuID) {
		// The id is narrowed to one byte, so only the low 8 bits survive; for example 300 is
		// stored as 44. SetDatetime sends this byte to the device on every call, including the
		// clock sync inside connectPos.
		s_nManufacturerID = (byte) nManuID;
		MessageComm.init(cxt, mode);
	}

	/**
	 * 清理 参数
	 * 
	 */
	public static void Destory() {
		// Hands teardown entirely to MessageComm; this class keeps no per-connection state of its
		// own, so nothing else is reset here.
		MessageComm.destory();
	}

	/**
	 * 获取SDk当前模式
	 * 
	 * @return 通讯模式枚举
	 */
	public static CommEnum.CONNECTMODE GetMode() {
		// connectPos relies on this mode to decide whether to send the audio leading-count command
		// and to record the audio bps base.
		return MessageComm.getmode();
	}

	/**
	 * 打开读卡器
	 * 
	 * @param sCardNo
	 *            卡号
	 * @param lAmount
	 *            金额 单位：分
	 * @param nWaitSec
	 *            等待时间 指刷卡最多等待时间 为0时使用60
	 * @param opencardtype
	 *            打开读卡器类型 OPENCARDTYPE
	 * @param sData
	 *            附加包
	 * @return OpenCardReaderResult
	 */
	public static OpenCardReaderResult OpenCardReader(String sCardNo,
			long lAmount, int nWaitSec, OPENCARDTYPE opencardtype, String sData) {
		// Field order is card type, wait seconds, a constant 1, then three length-prefixed
		// strings; the device parses positionally, so the order must not change. A zero wait is
		// replaced by 60 before it is narrowed to a byte.
		MessageSend msend = new MessageSend(53537);
		msend.Add(opencardtype.toByte());
		msend.Add((byte) (nWaitSec == 0 ? 60 : nWaitSec));
		msend.Add((byte) 1);
		msend.AddLL(sCardNo);
		// A zero amount goes out as an empty field rather than "0"; any other amount is sent as
		// its decimal string of cents, for example 1500 becomes "1500".
		msend.AddLL(lAmount == 0 ? "" : String.valueOf(lAmount));
		msend.AddLL(sData);
		// Uses the long timeout variant because the call blocks while the user presents a card.
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, 100000);

		OpenCardReaderResult opencardreaderresult = new OpenCardReaderResult();
		opencardreaderresult.commResult = mrecv.getCommRet();

		if (opencardreaderresult.commResult == CommEnum.COMMRET.NOERROR) {
			byte bt = mrecv.readByte();
			// TIMEOVER is preset so that a reply byte with no matching SWIPECARDTYPE ordinal keeps
			// it. A negative or too-large byte makes values()[bt] throw, the catch only prints the
			// trace, and the preset stays.
			opencardreaderresult.cardType = CommEnum.SWIPECARDTYPE.TIMEOVER;
			try {
				opencardreaderresult.cardType = CommEnum.SWIPECARDTYPE
						.values()[bt];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return opencardreaderresult;
	}

	/**
	 * 读取磁道数据
	 */
	public static ReadMagcardResult ReadMagcard(
			CommEnum.READCARDTRACK readcardtrack, CommEnum.PANMASK panmask) {
		// Sends the requested track selection and PAN mask; the mask is copied into the result so
		// callers know how the returned PAN was masked.
		MessageSend msend = new MessageSend(53538);
		msend.Add(readcardtrack.toByte());
		msend.Add(panmask.toByte());
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		ReadMagcardResult readmagcardresult = new ReadMagcardResult();
		readmagcardresult.commResult = mrecv.getCommRet();
		if (readmagcardresult.commResult == CommEnum.COMMRET.NOERROR) {

			byte readFalg = mrecv.readByte();
			// A zero status byte means the read succeeded; any other value leaves every track
			// field unset.
			readmagcardresult.readResult = (readFalg == (byte) 0x00);
			if (readmagcardresult.readResult) {
				readmagcardresult.panMask = panmask;
				// The reply layout is fixed: LL PAN, 2 hex bytes of expiry turned into text, 3 raw
				// service-code bytes, two skipped bytes, LL track 2, LL track 3, then 8 random
				// bytes. Dropping either skip would shift every later field.
				readmagcardresult.sPan = mrecv.readLLString(false);
				readmagcardresult.sExpData = mrecv.readhex2asc(2);
				readmagcardresult.serviceCode = mrecv.readBytes(3);
				mrecv.readByte(); // 跳过 1 字节
				mrecv.readByte(); // 跳过 1 字节
				readmagcardresult.sTrack2 = mrecv.readLLString(true);
				readmagcardresult.sTrack3 = mrecv.readLLString(true);
				readmagcardresult.randomdata = mrecv.readBytes(8);
			}
		}
		return readmagcardresult;
	}

	/**
	 * 计算PIN值 电子密钥
	 * 
	 * @param pindata
	 *            密码
	 * @param sPan
	 *            卡号
	 * @return CalPinResult
	 */
	public static CalPinResult CalPin(byte[] pindata, String sPan) {
		// Sends the PIN bytes and the PAN as two length-prefixed fields; the reply on NOERROR is
		// exactly 8 bytes of PIN block.
		MessageSend msend = new MessageSend(6691);
		msend.AddLL(pindata);
		msend.AddLL(sPan);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		CalPinResult calpinresult = new CalPinResult();
		calpinresult.commResult = mrecv.getCommRet();
		if (calpinresult.commResult == CommEnum.COMMRET.NOERROR) {
			calpinresult.pinBlock = mrecv.readBytes(8);
		}
		return calpinresult;
	}

	/***
	 * 计算PIN值 选择密钥
	 * 
	 * @param pindata
	 *            密码 模式为1时会被原地异或
	 * @param nKeyIndex
	 *            密钥索引
	 * @param pExtendData
	 *            工作密钥
	 * @param sPan
	 *            扩展数据
	 * @param mode
	 *            模式
	 * @return CalPinResult
	 */
	public static CalPinResult CalPin(byte[] pindata, int nKeyIndex,
			byte[] pExtendData, String sPan, int mode) {
		// Mode and key index each go out as one byte, so values above 255 lose their high bits.
		MessageSend msend = new MessageSend(6692);
		msend.Add((byte) mode);
		msend.Add((byte) nKeyIndex);
		// Only mode 1 changes the data: each caller byte is XORed in place with tuiPin, whose
		// index wraps every 8 bytes, so the caller's own array is altered, not a copy.
		if (mode == 0x01) {
			char tuiPin[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			int i = 0, j = 0;
			for (i = 0; i < pindata.length; i++) {
				pindata[i] = (byte) (pindata[i] ^ tuiPin[j]);
				j = (++j) % tuiPin.length;
			}
		}
		// The PIN data goes out after any mode-1 XOR, followed by the extend data and the PAN,
		// each length-prefixed.
		msend.AddLL(pindata);
		msend.AddLL(pExtendData);
		msend.AddLL(sPan);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		CalPinResult calpinresult = new CalPinResult();
		calpinresult.commResult = mrecv.getCommRet();
		if (calpinresult.commResult == CommEnum.COMMRET.NOERROR) {
			calpinresult.pinBlock = mrecv.readBytes(8);
		}
		return calpinresult;
	}

	/**
	 * 计算PIN值 模式3
	 * 
	 * @param pindata
	 *            密码
	 * @param nKeyIndex
	 *            密钥索引
	 * @param sPan
	 *            卡号
	 * @param pExtendData
	 *            封装内容
	 * @return CalPinResult
	 */
	public static CalPinResult CalPin_GTXY(String pindata, int nKeyIndex,
			String sPan, String pExtendData) {
		// Turns both strings into bytes with the platform default charset and calls the
		// selectable-key CalPin in mode 3, so the mode-1 XOR never runs on this path.
		return CalPin(pindata.getBytes(), nKeyIndex, pExtendData.getBytes(),
				sPan, 3);
	}

	public static CalDataResult CalData(byte[] byRandom, byte[] dataBlock) {
		// The random bytes are appended raw with no length prefix, so the device must know their
		// size; the data block is length-prefixed and the processed block comes back
		// length-prefixed.
		MessageSend msend = new MessageSend(32769);
		msend.Add(byRandom);
		msend.AddLL(dataBlock);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		CalDataResult calDataResult = new CalDataResult();
		calDataResult.commResult = mrecv.getCommRet();
		if (calDataResult.commResult == CommEnum.COMMRET.NOERROR) {
			calDataResult.dataBlock = mrecv.readLLByte();
		}
		return calDataResult;
	}

	/**
	 * 请求用户输入pin码(选择密钥)
	 * 
	 * @param minlen
	 *            密码 最小值
	 * @param maxlen
	 *            密码 最大值
	 * @param cardno
	 *            卡号
	 * @return InputPinResult
	 */
	public static InputPinResult InputPin(byte minlen, byte maxlen,
			String cardno) {

		// The two length bounds go out as single bytes ahead of the card number; the longer
		// timeout covers the time the user spends typing on the device keypad.
		MessageSend msend = new MessageSend(6689);
		msend.Add(minlen);
		msend.Add(maxlen);
		msend.AddLL(cardno);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, 100000);
		InputPinResult inputpinresult = new InputPinResult();
		inputpinresult.commResult = mrecv.getCommRet();
		if (inputpinresult.commResult == CommEnum.COMMRET.NOERROR) {
			byte b = mrecv.readByte();
			// Any status byte other than 0 is treated as CANCEL, and in that case the length and
			// PIN block are not read, so they stay unset.
			inputpinresult.keyType = (b == 0x00) ? CommEnum.POSKEYTYPE.OK
					: CommEnum.POSKEYTYPE.CANCEL;
			if (inputpinresult.keyType.equals(CommEnum.POSKEYTYPE.OK)) {
				// The reply gives the entered PIN length as one byte, followed by an 8-byte PIN
				// block.
				inputpinresult.pwdLen = mrecv.readByte();
				inputpinresult.pinBlock = mrecv.readBytes(8);
			}
		}
		return inputpinresult;
	}

	/**
	 * 计算Mac值 pos密钥计算MAC
	 * 
	 * @param eMacAlg
	 *            MAC算法
	 * @param macdata
	 *            需要计算的Mac 数据
	 * @param len
	 *            需要计算的Mac 数据 长度
	 * @return CalMacResult
	 */
	public static CalMacResult CalMac(MACALG eMacAlg, byte[] macdata, int len) {
		// len is passed with the array to AddLL so the caller can send just a prefix of a larger
		// buffer; testemv sends 15 bytes out of a 512-byte array.
		MessageSend msend = new MessageSend(6690);
		msend.Add(eMacAlg.toByte());
		msend.AddLL(macdata, len);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		CalMacResult calmacresult = new CalMacResult();
		calmacresult.commResult = mrecv.getCommRet();
		if (calmacresult.commResult == CommEnum.COMMRET.NOERROR) {
			calmacresult.macvalue = mrecv.readBytes(8);
		}
		return calmacresult;
	}

	/**
	 * 装载主密钥加密密钥
	 * 
	 * @param kektype
	 *            密钥类型 KEKTYPE
	 * @param mainKey1
	 *            主密钥
	 * @param mainKeyCheck1
	 *            主密钥校验值
	 * @param manKey2
	 *            主密钥2 备用
	 * @return LoadKekResult
	 */
	public static LoadKekResult LoadKek(KEKTYPE kektype, byte[] mainKey1,
			byte[] mainKeyCheck1, byte[] manKey2) {
		// The three key arrays go out raw with no length prefixes, so their sizes must match what
		// the device expects for the chosen KEK type. A reply byte of 0 means the load was
		// accepted.
		MessageSend msend = new MessageSend(14881);
		msend.Add(kektype.toByte());
		msend.Add(mainKey1);
		msend.Add(mainKeyCheck1);
		msend.Add(manKey2);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		LoadKekResult loadkekresult = new LoadKekResult();
		loadkekresult.commResult = mrecv.getCommRet();
		if (loadkekresult.commResult == CommEnum.COMMRET.NOERROR) {
			loadkekresult.loadResult = (mrecv.readByte() == 0x00);
		}
		return loadkekresult;
	}

	/***
	 * 装载主密钥
	 * 
	 * @param mainkeyEncrype
	 *            加密类型 MAINKEYENCRYPT
	 * @param KeyIndex
	 *            密钥索引 KEYINDEX
	 * @param KeyType
	 *            密钥类型 MAINKEYTYPE
	 * @param mainKey
	 *            主密钥
	 * @param mainKeyCheck
	 *            主密钥校验
	 * @param manKey2
	 *            主密钥2 备用
	 * @return LoadMainKeyResult
	 */
	public static LoadMainKeyResult LoadMainKey(
			MAINKEYENCRYPT mainkeyEncrype, KEYINDEX KeyIndex,
			MAINKEYTYPE KeyType, byte[] mainKey, byte[] mainKeyCheck,
			byte[] manKey2) {
		// The three enum bytes come first, then the key, check value and spare key as raw fields;
		// loadResult is true only when the device answers 0.
		MessageSend msend = new MessageSend(14882);
		msend.Add(mainkeyEncrype.toByte());
		msend.Add(KeyIndex.toByte());
		msend.Add(KeyType.toByte());
		msend.Add(mainKey);
		msend.Add(mainKeyCheck);
		msend.Add(manKey2);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		LoadMainKeyResult loadmainkeyresult = new LoadMainKeyResult();
		loadmainkeyresult.commResult = mrecv.getCommRet();
		if (loadmainkeyresult.commResult == CommEnum.COMMRET.NOERROR) {
			loadmainkeyresult.loadResult = (mrecv.readByte() == 0x00);
		}
		return loadmainkeyresult;
	}

	/***
	 * 装载工作密钥
	 * 
	 * @param keyIndex
	 *            密钥索引 KEYINDEX
	 * @param keytype
	 *            加密类型 WORKKEYTYPE
	 * @param keydata
	 *            密钥数据
	 * @param keylen
	 *            密钥数据长度
	 * @return LoadWorkKeyResult
	 */
	public static LoadWorkKeyResult LoadWorkKey(KEYINDEX keyIndex,
			WORKKEYTYPE keytype, byte[] keydata, int keylen) {
		// Splits one flat buffer into PIN, MAC and track key parts, each 8 key bytes, 8
		// second-half bytes and 4 check bytes. All parts are always sent, and unused ones are
		// zero-filled. keytypedata tells the device single (1) or double (2) length.
		MessageSend msend = new MessageSend(14883);
		int keytypedata = 1;
		LoadWorkKeyResult loadworkkeyresult = new LoadWorkKeyResult();
		byte byPINKey[] = new byte[8];
		byte byPINKeyCrc[] = new byte[8];
		byte byPINKeyCheck[] = new byte[4];
		byte byMACKey[] = new byte[8];
		byte byMACKeyCrc[] = new byte[8];
		byte byMACKeyCheck[] = new byte[4];
		byte byTRACKKey[] = new byte[8];
		byte byTRACKKeyCrc[] = new byte[8];
		byte byTRACKKeyCheck[] = new byte[4];

		// A keytype outside the three cases leaves every part array at its new-array zeros and
		// keytypedata at 1, and the request is still sent.
		switch (keytype) {
		case SIGNALE: {
			// A length mismatch returns PARAMSERR without talking to the device. The check uses
			// keylen, not keydata.length.
			if ((keylen != 24)) // 长度不正确
			{
				loadworkkeyresult.commResult = COMMRET.PARAMSERR;
				return loadworkkeyresult;
			}
			keytypedata = 1;
			Misc.memcpy(byPINKey, 0, keydata, 0, 8);
			// Single-length layout, 24 bytes: PIN key 0-7, PIN check 8-11, MAC key 12-19, MAC
			// check 20-23. Both second halves and the whole track part are zeroed.
			Misc.memset(byPINKeyCrc, (byte) 0, (byte) 0x00, byPINKeyCrc.length);
			Misc.memcpy(byPINKeyCheck, 0, keydata, 8, 4);

			Misc.memcpy(byMACKey, 0, keydata, 12, 8);
			Misc.memset(byMACKeyCrc, (byte) 0, (byte) 0x00, byMACKeyCrc.length);
			Misc.memcpy(byMACKeyCheck, 0, keydata, 20, 4);

			Misc.memset(byTRACKKey, (byte) 0, (byte) 0x00, byTRACKKey.length);
			Misc.memset(byTRACKKeyCrc, (byte) 0, (byte) 0x00,
					byTRACKKeyCrc.length);
			Misc.memset(byTRACKKeyCheck, (byte) 0, (byte) 0x00,
					byTRACKKeyCheck.length);
		}
			break;
		// Double-length layout, 40 bytes: each of PIN and MAC takes 8 key bytes, 8 second-half
		// bytes and 4 check bytes (PIN at 0, MAC at 20). The track part stays zero.
		case DOUBLE: {
			if ((keylen != 40)) // 长度不正确
			{
				loadworkkeyresult.commResult = COMMRET.PARAMSERR;
				return loadworkkeyresult;
			}
			keytypedata = 2;
			Misc.memcpy(byPINKey, 0, keydata, 0, 8);
			Misc.memcpy(byPINKeyCrc, 0, keydata, 8, 8);
			Misc.memcpy(byPINKeyCheck, 0, keydata, 16, 4);

			Misc.memcpy(byMACKey, 0, keydata, 20, 8);
			Misc.memcpy(byMACKeyCrc, 0, keydata, 28, 8);
			Misc.memcpy(byMACKeyCheck, 0, keydata, 36, 4);

			Misc.memset(byTRACKKey, (byte) 0, (byte) 0x00, byTRACKKey.length);
			Misc.memset(byTRACKKeyCrc, (byte) 0, (byte) 0x00,
					byTRACKKeyCrc.length);
			Misc.memset(byTRACKKeyCheck, (byte) 0, (byte) 0x00,
					byTRACKKeyCheck.length);
		}
			break;
		// Adds a third 20-byte group for the track key at offsets 40-59, which gives the required
		// 60 bytes.
		case DOUBLEMAG: {
			if ((keylen != 60)) // 长度不正确
			{
				loadworkkeyresult.commResult = COMMRET.PARAMSERR;
				return loadworkkeyresult;
			}
			keytypedata = 2;
			Misc.memcpy(byPINKey, 0, keydata, 0, 8);
			Misc.memcpy(byPINKeyCrc, 0, keydata, 8, 8);
			Misc.memcpy(byPINKeyCheck, 0, keydata, 16, 4);

			Misc.memcpy(byMACKey, 0, keydata, 20, 8);
			Misc.memcpy(byMACKeyCrc, 0, keydata, 28, 8);
			Misc.memcpy(byMACKeyCheck, 0, keydata, 36, 4);

			Misc.memcpy(byTRACKKey, 0, keydata, 40, 8);
			Misc.memcpy(byTRACKKeyCrc, 0, keydata, 48, 8);
			Misc.memcpy(byTRACKKeyCheck, 0, keydata, 56, 4);
		}
			break;

		}

		// The order on the wire is index, length type, then PIN, MAC and track groups, each as
		// key, second half, check. That makes 2 + 3 × 20 = 62 bytes after the header, whichever
		// case ran.
		msend.Add(keyIndex.toByte());
		msend.Add((byte) keytypedata);
		msend.Add(byPINKey);
		msend.Add(byPINKeyCrc);
		msend.Add(byPINKeyCheck);

		msend.Add(byMACKey);
		msend.Add(byMACKeyCrc);
		msend.Add(byMACKeyCheck);

		msend.Add(byTRACKKey);
		msend.Add(byTRACKKeyCrc);
		msend.Add(byTRACKKeyCheck);

		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		loadworkkeyresult.commResult = mrecv.getCommRet();
		if (loadworkkeyresult.commResult == CommEnum.COMMRET.NOERROR) {
			loadworkkeyresult.loadResult = (mrecv.readByte() == 0x00);
		}
		return loadworkkeyresult;
	}

	/**
	 * 设置密钥索引
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @return SetKeyIndexResult
	 */
	public static SetKeyIndexResult SetKeyIndex(KEYINDEX keyIndex) {
		// Selects which stored key set later key operations use; setResult is true only for a
		// reply byte of 0.
		MessageSend msend = new MessageSend(14884);
		msend.Add(keyIndex.toByte());
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		SetKeyIndexResult setKeyIndexResult = new SetKeyIndexResult();
		setKeyIndexResult.commResult = mrecv.getCommRet();
		if (setKeyIndexResult.commResult == CommEnum.COMMRET.NOERROR) {
			setKeyIndexResult.setResult = mrecv.readByte() == 0x00;
		}
		return setKeyIndexResult;
	}

	/**
	 * EMV 公钥管理
	 * 
	 * @param emvpublickeyaction
	 *            公钥动作
	 * @param capublickey
	 *            公钥数据
	 * @return ICPublicKeyResult
	 */
	public static ICPublicKeyResult ICPublicKeyManage(
			ICPUBLICKEYACTION emvpublickeyaction, byte[] capublickey) {
		// Sends the action byte and a length-prefixed key record; the CLEAR call in testcapk
		// passes null here.
		MessageSend msend = new MessageSend(7169);
		msend.Add(emvpublickeyaction.toByte());
		msend.AddLL(capublickey);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		ICPublicKeyResult icPublicKeyResult = new ICPublicKeyResult();
		icPublicKeyResult.commResult = mrecv.getCommRet();
		if (icPublicKeyResult.commResult == CommEnum.COMMRET.NOERROR) {
			// The device returns a length-prefixed key record; a null read is reported as length 0
			// instead of being left for callers to dereference.
			icPublicKeyResult.publicKey = mrecv.readLLByte();
			if (icPublicKeyResult.publicKey != null) {
				icPublicKeyResult.publicKeyLen = icPublicKeyResult.publicKey.length;
			} else {
				icPublicKeyResult.publicKeyLen = 0;
			}
		}
		return icPublicKeyResult;
	}

	/**
	 * EMV AID管理
	 * 
	 * @param emvaidaction
	 *            AID动作
	 * @param aid
	 *            AID
	 * @return ICAidResult
	 */
	public static ICAidResult ICAidManage(ICAIDACTION emvaidaction, byte[] aid) {
		// Works like ICPublicKeyManage but on AID records, with the same null-to-zero-length
		// handling of the reply.
		MessageSend msend = new MessageSend(7170);

		msend.Add(emvaidaction.toByte());
		msend.AddLL(aid);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		ICAidResult icAidResult = new ICAidResult();
		icAidResult.commResult = mrecv.getCommRet();
		if (icAidResult.commResult == CommEnum.COMMRET.NOERROR) {
			icAidResult.aid = mrecv.readLLByte();
			if (icAidResult.aid != null) {
				icAidResult.aidLen = icAidResult.aid.length;
			} else {
				icAidResult.aidLen = 0;
			}
		}
		return icAidResult;
	}

	/***
	 * 开始EMV
	 * 
	 * @param nAmount
	 *            金额
	 * @param nCashBackAmt
	 *            返现金额
	 * @param transtype
	 *            交易类型
	 * @param ecashpermit
	 *            电子现金开关
	 * @param emvexectype
	 *            交易流程
	 * @param forceonline
	 *            是否强制联机
	 * @return StartEmvResult
	 */
	public static StartEmvResult StartEmv(long nAmount, long nCashBackAmt,
			CommEnum.TRANSTYPE transtype, ECASHPERMIT ecashpermit,
			EMVEXECTYPE emvexectype, FORCEONLINE forceonline) {
		// Only FULL execution sends amounts. Every other type sends an empty length-prefixed field
		// so the three trailing flag bytes stay at the same offsets.
		MessageSend msend = new MessageSend(7173);
		if (emvexectype.equals(EMVEXECTYPE.FULL)) // 完整流程需要传送金额信息
		{
			// The TLV buffer holds amount, other amount and transaction type; pos moves forward by
			// each packTlv return value and ends as the number of bytes actually used.
			byte[] tlvbuf = new byte[256];
			int pos = 0;
			// Both amounts become 12-character strings filled with "0" by Misc.fillstr and are
			// then packed with Misc.asc2hex, so an amount longer than 12 digits cannot be carried
			// as given.
			String tststr = Misc.fillstr(String.valueOf(nAmount), "0", 12, 0);
			byte ttag[] = null;
			byte[] tagvalue = Misc.asc2hex(tststr, 0, 12, 0);
			ttag = EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN;
			pos += Misc.packTlv(tlvbuf, pos, ttag, ttag.length, tagvalue,
					tagvalue.length);
			tststr = Misc.fillstr(String.valueOf(nCashBackAmt), "0", 12, 0);
			tagvalue = Misc.asc2hex(tststr, 0, 12, 0);
			ttag = EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN;
			pos += Misc.packTlv(tlvbuf, pos, ttag, ttag.length, tagvalue,
					tagvalue.length);

			tagvalue = new byte[1];
			tagvalue[0] = UpayPub.get_emv_trans_type(transtype);
			ttag = EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE;
			pos += Misc.packTlv(tlvbuf, pos, ttag, ttag.length, tagvalue,
					tagvalue.length);
			// Only the first pos bytes of the 256-byte buffer are sent.
			msend.AddLL(tlvbuf, pos);
		} else {
			msend.AddLL("");
		}
		msend.Add(ecashpermit.toByte());
		msend.Add(emvexectype.toByte());
		msend.Add(forceonline.toByte());
		// Uses a 20000 timeout, longer than the default path, because the device runs card
		// processing before it answers.
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, 20000);

		StartEmvResult startemvresult = new StartEmvResult();
		startemvresult.commResult = mrecv.getCommRet();
		if (startemvresult.commResult == CommEnum.COMMRET.NOERROR) {
			byte b = mrecv.readByte();
			// The first reply byte is mapped through UpayPub; the second is read as true only when
			// it equals 1, and tells the caller whether an online PIN must be collected.
			startemvresult.execResult = UpayPub.convertStartEmvResult(b);
			startemvresult.onlinePinInput = (mrecv.readByte() == 0x01);
		}
		return startemvresult;
	}

	/**
	 * 获取EMV 信息 默认不进行二次解析
	 * 
	 * @param taglist
	 *            tag 列表
	 * @return GetEmvDataResult
	 */
	public static GetEmvDataResult GetEmvData(List<byte[]> taglist) {
		// Default form with no second request for card fields.
		return GetEmvData(taglist, false);
	}

	/**
	 * 获取EMV 信息
	 * 
	 * @param taglist
	 *            tag 列表
	 * @param bSecond
	 *            是否进行二次解析
	 * @return GetEmvDataResult
	 */
	public static GetEmvDataResult GetEmvData(List<byte[]> taglist,
			boolean bSecond) {
		// Joins all tag byte arrays into one buffer with no separators or lengths. For example, a
		// 2-byte tag followed by a 1-byte tag gives 3 bytes with the second tag at offset 2. The
		// device splits them by tag encoding.
		int nLen = 0;
		for (byte[] b : taglist) // 计算 全部长度
		{
			nLen += b.length;
		}
		byte[] data = new byte[nLen]; // 准备数组
		int nPos = 0;
		for (byte[] b : taglist) // 复制
		{
			System.arraycopy(b, 0, data, nPos, b.length);
			nPos += b.length;
		}
		MessageSend msend = new MessageSend(7172);
		msend.AddLL(data);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		GetEmvDataResult qemvdataresult = new GetEmvDataResult();
		qemvdataresult.commResult = mrecv.getCommRet();
		// On a comm failure the result carries only the status; no fields are read.
		if (qemvdataresult.commResult != CommEnum.COMMRET.NOERROR) {
			return qemvdataresult;
		}
		// Reply layout: length-prefixed TLV data, a short length, then 8 random bytes. nDatalen is
		// later used to bound TLV parsing.
		qemvdataresult.tlvData = mrecv.readLLByte();
		qemvdataresult.nDatalen = mrecv.readshort();
		qemvdataresult.randomdata = mrecv.readBytes(8); // 8Bytes随机数

		// The second pass sends a separate request for four card tags through the one-argument
		// overload. That overload passes false, so the recursion stops after one level.
		if (bSecond) // 需要进行二次解析
		{
			List<byte[]> list = new ArrayList<byte[]>();
			list.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN); // 5F34
													// PAN序列号
			list.add(EmvTagDef.EMV_TAG_5A_IC_PAN); // 5A
													// 应用主帐号
			list.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA); // 57
																// 二磁道等效数据
			list.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE); // 5F24
																// 应用失效日期

			GetEmvDataResult tqemvdataresult = GetEmvData(list);

			// The status of the second request replaces the first, so a successful first read
			// followed by a failed second read is reported as a failure even though tlvData is
			// already filled.
			qemvdataresult.commResult = tqemvdataresult.commResult;
			if (qemvdataresult.commResult == CommEnum.COMMRET.NOERROR) {
				try {
					Vector<EmvTlvData> vTemvTlvs = new Vector<EmvTlvData>();
					// Each recognised tag's value is turned into hex text and put in its named
					// field; tags not in the list are ignored, and a field whose tag is missing
					// from the reply stays null.
					Misc.unPackTlv(vTemvTlvs, tqemvdataresult.tlvData,
							tqemvdataresult.nDatalen);
					for (EmvTlvData tlvData : vTemvTlvs) {
						if (tlvData.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN)) {
							qemvdataresult.pansn = tlvData.datahex2asc();
						} else if (tlvData.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN)) {
							qemvdataresult.pan = tlvData.datahex2asc();
						} else if (tlvData
								.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE)) {
							qemvdataresult.expiredate = tlvData.datahex2asc();
						} else if (tlvData
								.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA)) {
							qemvdataresult.track2 = tlvData.datahex2asc();
						}
					}

				} catch (Exception e) {
					// A parse exception is only logged, so any fields set before the failure stay
					// set and the rest stay null, while commResult still reads NOERROR.
					Log.v(TAG, "parse  icinfo.tlvData error   s_nManufacturerID = "
							+ s_nManufacturerID);
				}
			}
		}

		return qemvdataresult;
	}

	/**
	 * 获取 EMV数据 默认不进行二次解析
	 * 
	 * @param tranType
	 *            交易类型
	 * @return GetEmvDataResult
	 */
	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE tranType) {
		// Default form with no second request for card fields.
		return GetEmvData(tranType, false);
	}

	/**
	 * 获取EMV 信息
	 * 
	 * @param tranType
	 *            交易类型
	 * @param bSecond
	 *            是否进行二次解析
	 * @return GetEmvDataResult
	 */
	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE tranType,
			boolean bSecond) {

		byte[] ttag = null;
		List<byte[]> taglist = new ArrayList<byte[]>();
		// Chooses a fixed tag list for each transaction group. A type not in any case adds no
		// tags, so an empty data field is sent.
		switch (tranType) {
		case FUNC_SALE: // 消费
		case FUNC_BALANCE: // 查询
		case FUNC_PREAUTH: // 预授权
		case FUNC_INSTALMENT: // 分期
		case FUNC_BONUS_IIS_SALE: // 发卡行积分
		case FUNC_BONUS_ALLIANCE: // 联盟积分
		case FUNC_QPBOC: // 快速PBOC
		case FUNC_EC_LOAD: // 电子现金圈存
		case FUNC_EC_LOAD_CASH: // 电子现金圈存
		case FUNC_EC_NOT_BIND_IN: // 脱机圈存
		case FUNC_EC_PURCHASE: // 电子现金消费
		case FUNC_EC_VOID_LOAD_CASH: // 电子现金圈存撤销请求
		{
			ttag = EmvTagDef.EMV_TAG_9F26_IC_AC; // 应用密文
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F27_IC_CID; // CID
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA; // 发卡行应用数据
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F37_TM_UNPNUM; // 不可预知数
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F36_IC_ATC; // 应用交易计数器
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_95_TM_TVR; // 终端验证结果
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9A_TM_TRANSDATE; // 交易日期
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE; // 交易类型
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN; // 授权金额
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_5F2A_TM_CURCODE; // 交易货币代码
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_82_IC_AIP; // 应用交互特征
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE; // 终端国家代码
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN; // 其他金额
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F33_TM_CAP; // 终端性能
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT; // CVM结果
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE; // 终端类型
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_84_IC_DFNAME; // 专用文件名称
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR; // 传输顺序计数器
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F09_TM_APPVERNO; // 终端应用版本号
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F1E_TM_IFDSN; // IFD序列号
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F63_TM_BIN; // 卡产品标识
			taglist.add(ttag);
		}
			break;
		// Reversal needs only the verification, serial, issuer data, counter and script-result
		// tags.
		case FUNC_REVERSAL: // 冲正
		{
			ttag = EmvTagDef.EMV_TAG_95_TM_TVR; // 终端验证结果
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F1E_TM_IFDSN; // TM IFD序列号
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA; // 发卡行应用数据
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F36_IC_ATC; // 应用交易计数器
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_DF31_IC_IISSCRIRES; // 发卡行脚本结果
			taglist.add(ttag);
		}
			break;
		// The script-advice list mixes terminal and card tags and adds the script-result tag that
		// the sale group does not request.
		case FUNC_EMV_SCRIPE: // 脚本通知
		{

			ttag = EmvTagDef.EMV_TAG_9F33_TM_CAP; // 终端性能
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_95_TM_TVR; // 终端验证结果
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F37_TM_UNPNUM; // 不可预知数
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F1E_TM_IFDSN; // TM IFD序列号
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA; // 发卡行应用数据
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F26_IC_AC; // 应用密文
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F36_IC_ATC; // 应用交易计数器
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_82_IC_AIP; // IC 应用交互特征
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_DF31_IC_IISSCRIRES; // 发卡行脚本结果
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE; // 终端国家代码
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9A_TM_TRANSDATE; // 交易日期
			taglist.add(ttag);

		}
			break;

		// Uses the same tags as the sale group, minus the transmission sequence counter.
		case FUNC_TC: // TC交易
		{
			ttag = EmvTagDef.EMV_TAG_9F26_IC_AC; // 应用密文
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F27_IC_CID; // CID
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA; // 发卡行应用数据
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F37_TM_UNPNUM; // 不可预知数
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F36_IC_ATC; // 应用交易计数器
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_95_TM_TVR; // 终端验证结果
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9A_TM_TRANSDATE; // 交易日期
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE; // 交易类型
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN; // 授权金额
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_5F2A_TM_CURCODE; // 交易货币代码
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_82_IC_AIP; // 应用交互特征
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE; // 终端国家代码
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN; // 其他金额
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F33_TM_CAP; // 终端性能
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT; // CVM结果
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE; // 终端类型
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_84_IC_DFNAME; // 专用文件名称
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F09_TM_APPVERNO; // 终端应用版本号
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F1E_TM_IFDSN; // IFD序列号
			taglist.add(ttag);

			ttag = EmvTagDef.EMV_TAG_9F63_TM_BIN; // 卡产品标识
			taglist.add(ttag);

		}
			break;

		}

		// Passes the built list and the second-pass flag to the list-based overload, which does
		// the transfer and parsing.
		return GetEmvData(taglist, bSecond);
	}

	/**
	 * 获取EMV IC卡数据信息
	 * 
	 * @return GetEmvICDataResult
	 */
	public static GetEmvICDataResult GetEmvICData() {
		// Takes no parameters; the device returns four length-prefixed card fields in the order
		// PAN sequence, PAN, track-2 equivalent, then expiry date.
		MessageSend msend = new MessageSend(32772);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		GetEmvICDataResult qemvicdataresult = new GetEmvICDataResult();
		qemvicdataresult.commResult = mrecv.getCommRet();
		if (qemvicdataresult.commResult == CommEnum.COMMRET.NOERROR) {

			qemvicdataresult.PANSN_5F34 = mrecv.readLLByte();
			qemvicdataresult.PAN_5A = mrecv.readLLByte();
			qemvicdataresult.TRACK2EQUDATA_57 = mrecv.readLLByte();
			qemvicdataresult.APPEXPIREDATE_5F24 = mrecv.readLLByte();

		}
		return qemvicdataresult;
	}

	/**
	 * EMV 联机请求返回
	 * 
	 * @param bOnlineOk
	 *            是否联机成功
	 * @param emvtlvdata
	 *            EMV 数据
	 * @param datalen
	 *            EMV 数据长度
	 * @return EmvDealOnlineRspResult
	 */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean bOnlineOk,
			byte[] emvtlvdata, int datalen) {
		MessageSend msend = new MessageSend(7174);
		// The flag is inverted on the wire: an online success sends 0 and a failure sends 1.
		msend.Add((byte) (bOnlineOk ? 0 : 1));
		msend.AddLL(emvtlvdata, datalen);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, 20000);

		EmvDealOnlineRspResult emvdealonlinersp = new EmvDealOnlineRspResult();
		emvdealonlinersp.commResult = mrecv.getCommRet();
		// Any comm failure is reported as FAIL, so callers can check authResult alone.
		if (emvdealonlinersp.commResult != CommEnum.COMMRET.NOERROR) {
			emvdealonlinersp.authResult = CommEnum.EMVDEALONLINERSP.FAIL;
			return emvdealonlinersp;
		}
		// Reply byte 0x01 maps to SUCC, 0x04 to REJECT and 0xFF to FAIL.
		byte b = mrecv.readByte();
		switch (b) {
		case 0x01: // 联机批准
		{
			emvdealonlinersp.authResult = CommEnum.EMVDEALONLINERSP.SUCC;
		}
			break;
		case 0x04: // 拒绝
		{
			emvdealonlinersp.authResult = CommEnum.EMVDEALONLINERSP.REJECT;
		}
			break;
		case (byte) 0xFF: // 失败
			emvdealonlinersp.authResult = CommEnum.EMVDEALONLINERSP.FAIL;
			break;
		// Any other byte leaves authResult as this method found it, so callers must treat it as
		// none of the three outcomes.
		default:
			break;
		}

		return emvdealonlinersp;
	}

	/**
	 * 结束 Emv 过程
	 * 
	 * @return EndEmvResult
	 */
	public static EndEmvResult EndEmv() {
		// Closes the device's EMV session; only the comm status is returned. testemv calls it on
		// each failure exit after the data request.
		MessageSend msend = new MessageSend(7175);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		EndEmvResult endemvresult = new EndEmvResult();
		endemvresult.commResult = mrecv.getCommRet();
		return endemvresult;
	}

	/**
	 * 获取pos 设备信息
	 * 
	 * @return ReadPosInfoResult
	 */
	public static ReadPosInfoResult ReadPosInfo() {
		// Reply layout: 15-character serial, trimmed of padding, one status byte converted by
		// UpayPub, one type byte, then three length-prefixed strings: firmware version, data
		// version and custom info.
		MessageSend msend = new MessageSend(61697);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		ReadPosInfoResult readPosinfoResult = new ReadPosInfoResult();
		readPosinfoResult.commResult = mrecv.getCommRet();
		if (readPosinfoResult.commResult == CommEnum.COMMRET.NOERROR) {
			readPosinfoResult.sn = mrecv.readString(15).trim(); // SN
			readPosinfoResult.initStatus = UpayPub.convertPosStatus(mrecv
					.readByte());
			readPosinfoResult.btype = mrecv.readByte();
			readPosinfoResult.posVer = mrecv.readLLString(false);
			readPosinfoResult.dataVer = mrecv.readLLString(false);
			readPosinfoResult.customInfo = mrecv.readLLString(false);
		}

		return readPosinfoResult;
	}

	/**
	 * 获取随机数 8 byte
	 * 
	 * @return GetRandomResult
	 */
	public static GetRandomResult GetRandomNum() {
		// The device returns exactly 8 bytes on success.
		MessageSend msend = new MessageSend(61698);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		GetRandomResult getRandomResult = new GetRandomResult();
		getRandomResult.commResult = mrecv.getCommRet();
		if (getRandomResult.commResult == CommEnum.COMMRET.NOERROR) {
			getRandomResult.randomNum = mrecv.readBytes(8); // 8Bytes随机数
		}
		return getRandomResult;
	}

	/**
	 * 设置商户号/终端号
	 * 
	 * @return SetMTCodeResult
	 */
	public static SetMTCodeResult SetMTCode(String mcode, String tcode) {
		// Both codes are added with the fixed-field Add, not AddLL, so their lengths must match
		// what the device expects. GetMTCode reads them back as 15 and 8 characters.
		MessageSend msend = new MessageSend(61953);
		msend.Add(mcode);
		msend.Add(tcode);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		SetMTCodeResult setmtcoderesult = new SetMTCodeResult();
		setmtcoderesult.commResult = mrecv.getCommRet();
		// Success here means only that the exchange completed; the reply body is not read.
		if (setmtcoderesult.commResult == CommEnum.COMMRET.NOERROR) {
		}

		return setmtcoderesult;
	}

	/**
	 * 获取商户号/终端号
	 * 
	 * @return GetMTCodeResult
	 */
	public static GetMTCodeResult GetMTCode() {
		// Reads the merchant code as 15 characters, then the terminal code as 8 characters, in the
		// same order SetMTCode writes them.
		MessageSend msend = new MessageSend(61954);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		GetMTCodeResult getmtcoderesult = new GetMTCodeResult();
		getmtcoderesult.commResult = mrecv.getCommRet();
		if (getmtcoderesult.commResult == CommEnum.COMMRET.NOERROR) {
			getmtcoderesult.mcode = mrecv.readString(15);
			getmtcoderesult.tcode = mrecv.readString(8);
		}

		return getmtcoderesult;

	}

	/**
	 * POS 蜂鸣器 蜂鸣
	 * 
	 * @param ntype
	 *            蜂鸣方式
	 * @param nSound
	 *            声音播放时长
	 * @param ngap1
	 * @param ngap2
	 * @return BeepResult
	 */
	public static BeepResult Beep(int ntype, int nSound, int ngap1, int ngap2) {
		// Each of the four values is packed by AddInt2, so each must fit in the field that AddInt2
		// writes.
		MessageSend msend = new MessageSend(7425);
		msend.AddInt2(ntype);
		msend.AddInt2(nSound);
		msend.AddInt2(ngap1);
		msend.AddInt2(ngap2);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);

		BeepResult beepResult = new BeepResult();
		beepResult.commResult = mrecv.getCommRet();
		return beepResult;
	}

	/**
	 * 设置系统时间
	 * 
	 * @param strDatetime
	 *            YYYYMMDDHHMMSS
	 * @return SetDateTimeResult
	 */
	public static SetDateTimeResult SetDatetime(String strDatetime) {
		// The default overload uses the long 100000 timeout; connectPos uses the two-argument form
		// with 2000 so a silent device is noticed quickly.
		return SetDatetime(strDatetime, 100000);
	}

	public static SetDateTimeResult SetDatetime(String strDatetime, int nOverTime) {
		// Sends the date-time text followed by the one-byte manufacturer id taken from Init;
		// connectPos formats the text as yyyyMMddHHmmss.
		MessageSend msend = new MessageSend(7428);
		msend.Add(strDatetime);
		// 厂商标识
		msend.Add(s_nManufacturerID);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, nOverTime);
		SetDateTimeResult setdatetimeresult = new SetDateTimeResult();
		setdatetimeresult.commResult = mrecv.getCommRet();
		return setdatetimeresult;
	}

	/**
	 * 获取pos 设备系统时间
	 * 
	 * @return GetDateTimeResult
	 */
	public static GetDateTimeResult GetDatetime() {
		// The device's clock comes back as a 15-character string taken directly from the reply.
		MessageSend msend = new MessageSend(7429);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		GetDateTimeResult getdatetimeresult = new GetDateTimeResult();
		getdatetimeresult.commResult = mrecv.getCommRet();
		if (getdatetimeresult.commResult == CommEnum.COMMRET.NOERROR) {
			getdatetimeresult.datetime = mrecv.readString(15);
		}
		return getdatetimeresult;
	}

	/**
	 * 使用底层通道 传送数据
	 * 
	 * @param msend
	 * @return MessageRecv
	 */
	public static MessageRecv Trans(MessageSend msend) {
		// Sends a caller-built message through the default timeout path and returns the raw reply.
		// Reading fields and checking getCommRet are left to the caller.
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		return mrecv;
	}

	/**
	 * POS 设备重启
	 * 
	 * @return ResetPosResult
	 */
	public static ResetPosResult ResetPos() {
		MessageSend msend = new MessageSend(7432);
		// Uses a short 1500 timeout; resetStatus is true only for a reply byte of 0.
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, 1500);

		ResetPosResult resetPosResult = new ResetPosResult();
		resetPosResult.commResult = mrecv.getCommRet();
		if (resetPosResult.commResult == CommEnum.COMMRET.NOERROR) {
			resetPosResult.resetStatus = (mrecv.readByte() == 0x00);
		}
		return resetPosResult;
	}

	/**
	 * 测试通讯方法 通信测试
	 * 
	 * @param datablock
	 *            测试数据
	 * @param len
	 *            数据块的长度
	 * @param noverTime
	 *            超时时间
	 * @return CommTestResult
	 */
	public static CommTestResult CommTest(byte[] datablock, int len,
			int noverTime) {
		// The first len bytes go out length-prefixed and the device's length-prefixed reply is
		// stored in testdata, so callers can compare the two.
		MessageSend msend = new MessageSend(7434);
		msend.AddLL(datablock, len);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, noverTime);
		CommTestResult commtestresult = new CommTestResult();
		commtestresult.commResult = mrecv.getCommRet();
		if (commtestresult.commResult == CommEnum.COMMRET.NOERROR) {
			commtestresult.testdata = mrecv.readLLByte();
		}
		return commtestresult;
	}

	/**
	 * POS 关机或重启
	 * 
	 * @param poweraction
	 *            关机或重启
	 * @return PoweroffResult
	 */
	public static PoweroffResult PoweroffPos(POWERACTION poweraction) {
		// Sends one action byte; only the comm status is reported and any reply body is ignored.
		MessageSend msend = new MessageSend(7435);
		msend.Add(poweraction.toByte());
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend);
		PoweroffResult poweroffresult = new PoweroffResult();
		poweroffresult.commResult = mrecv.getCommRet();
		if (poweroffresult.commResult == CommEnum.COMMRET.NOERROR) {
		}
		return poweroffresult;
	}

	/**
	 * POS 设备在线更新
	 * 
	 * @param updatestatus
	 *            版本更新 UPDATESTATUS
	 * @param noffset
	 *            偏移量
	 * @param data
	 *            更新版本包
	 * @param len
	 *            数据长度
	 * @return UpdatePosResult
	 */
	public static UpdatePosResult UpdatePos(UPDATESTATUS updatestatus,
			int noffset, byte[] data, int len) {
		// One firmware-update step: the status byte, the offset and the length-prefixed chunk.
		// Every reply carries a status byte, a 2-character result code and a 20-byte digest.
		MessageSend msend = new MessageSend(7433);
		msend.Add(updatestatus.toByte());
		msend.Add(noffset);
		msend.AddLL(data, len);
		MessageRecv mrecv = MessageComm.blue_comm_prc(msend, 10000); // 更新
		UpdatePosResult updateposresult = new UpdatePosResult();
		updateposresult.commResult = mrecv.getCommRet();
		if (updateposresult.commResult == CommEnum.COMMRET.NOERROR) {
			// The echoed status and 2-character code are converted by their enums' helpers;
			// UpdatePos(IUpdatePosProc) continues only while the code is SUCC.
			updateposresult.resstatus = UPDATESTATUS.frombyte(mrecv.readByte());
			updateposresult.rescode = UPDATERESCODE
					.fromString(mrecv.readString(2));
			// The 20 bytes are the device's digest of what it received; for a data step they are
			// compared below with a local SHA-1 of the same chunk.
			updateposresult.info = mrecv.readBytes(20); // Sha1摘要运算

			// Only a data step with a non-empty chunk is checked. BEGIN, END and empty chunks are
			// marked successful without comparison.
			if (updatestatus == UPDATESTATUS.UPDATEING && len > 0) {
				MessageDigest alg = null;
				try {
					// "SHA" selects SHA-1 in the standard Java providers, which gives a 20-byte
					// digest to match info.
					alg = MessageDigest.getInstance("SHA");
					alg.update(data, 0, len);
					byte[] sha1data = alg.digest();

					// 判断SHA1摘要是否相等
					if (Misc.memcmp(sha1data, updateposresult.info,
							sha1data.length) == 0) {
						updateposresult.bUpdateSucc = true;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					updateposresult.bUpdateSucc = false;
				}
			} else {
				// Covers BEGIN, END and empty chunks. A data step whose digests differ keeps
				// bUpdateSucc at the value the result class starts with.
				updateposresult.bUpdateSucc = true;
			}

		}

		return updateposresult;
	}

	/**
	 * 工具方法：更新POS固件
	 * 
	 * @param upd
	 *            更新数据来源
	 * @return 更新返回信息
	 */
	public static UpdatePosResult UpdatePos(IUpdatePosProc upd) {
		// Runs the full update protocol. BEGIN carries the total size in the offset field;
		// 1024-byte chunks follow at increasing offsets; END carries the SHA-1 of all chunks. Any
		// non-NOERROR status or non-SUCC code stops the sequence.
		UpdatePosResult updateposresult = new UpdatePosResult();
		try {
			byte[] bUpdate = new byte[1024];
			int nCurpos = 0;
			int uplen = 0;
			// This digest is separate from the per-chunk check in the other overload and builds up
			// over the whole image for the final END message.
			MessageDigest alg = MessageDigest.getInstance("SHA");
			int ntotalsize = upd.totalsize();
			// BEGIN sends no data; if the device rejects it, the loop never runs and the method
			// ends in the logging branch.
			updateposresult = UpdatePos(UPDATESTATUS.BEGIN, ntotalsize, null, 0);
			// For a 2500-byte image whose read fills the buffer each time, chunks go at offsets 0,
			// 1024 and 2048 with lengths 1024, 1024 and 452, and nCurpos reaches 2500.
			while (nCurpos < ntotalsize
					&& updateposresult.commResult == CommEnum.COMMRET.NOERROR
					&& updateposresult.rescode == UPDATERESCODE.SUCC) {
				upd.UpdateProcess(nCurpos, ntotalsize);
				// The chunk length is whatever read returns, which may be less than 1024; nCurpos
				// moves by that amount, so short reads still give correct offsets.
				uplen = upd.read(bUpdate, 0, bUpdate.length);

				// The running digest is updated before the chunk is sent, so it covers every chunk
				// that was sent, in order.
				alg.update(bUpdate, 0, uplen);

				// Each reply replaces the previous result, so the loop condition always tests the
				// latest step.
				updateposresult = UpdatePos(UPDATESTATUS.UPDATEING, nCurpos,
						bUpdate, uplen);
				nCurpos += uplen;
			}

			// END is sent only after every chunk succeeded; otherwise the last failing result is
			// logged and returned.
			if (updateposresult.commResult == CommEnum.COMMRET.NOERROR
					&& updateposresult.rescode == UPDATERESCODE.SUCC) {
				// digest() ends the running hash, giving 20 bytes that END sends as its data.
				byte[] sha1data = alg.digest(); // SHA1校验
				updateposresult = UpdatePos(UPDATESTATUS.END, 0, sha1data,
						sha1data.length); // 执行更新

				if (updateposresult.commResult == CommEnum.COMMRET.NOERROR
						&& updateposresult.rescode == UPDATERESCODE.SUCC) {
				}
			} else {
				// getErrorMsg describes the last failing step; no END is sent on this path.
				Log.v(TAG, "UpdatePos " + updateposresult.getErrorMsg());
			}
		} catch (IOException e) {
			// An IOException from read ends the update as failed, and a NoSuchAlgorithmException
			// ends it with the last result received; neither sends END.
			e.printStackTrace();
			updateposresult.commResult = COMMRET.PARAMSERR;
			updateposresult.bUpdateSucc = false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return updateposresult;
	}

	/************************************************************************************************
	 * / 辅助方法
	 ************************************************************************************************/

	/***
	 * 连接设备
	 * 
	 * @param devicestr
	 *            设备连接字符串
	 * @return ConnectPosResult
	 */
	public static ConnectPosResult connectPos(String devicestr) {
		// A failed transport connect skips the audio and clock steps, and the result reports not
		// connected.
		ConnectPosResult connectPosResult = new ConnectPosResult();
		connectPosResult.bConnected = MessageComm.connect(devicestr);

		if (connectPosResult.bConnected) {
			// In audio mode the connection string may carry a leadingnumber option; if it is
			// present, it is parsed as an int, narrowed to a short and sent to the device, with a
			// 1000 timeout.
			if (GetMode() == CONNECTMODE.AUDIO) {

				Map<String, String> ret = CommAudio.connectparse(devicestr);
				if (ret.containsKey("leadingnumber")) {
					// 设置 异步回应包中引导字个数
					String strLeadNumber = ret.get("leadingnumber");
					// A non-numeric leadingnumber makes parseInt throw; nothing here catches it.
					int tint = Integer.parseInt(strLeadNumber);
					short nLeadingNumber = (short) tint;
					MessageSend msend = new MessageSend(7594);
					msend.Add(nLeadingNumber);
					// The reply to the leading-count message is ignored, so a failure here does
					// not stop the connection.
					MessageComm.blue_comm_prc(msend, 1000);
				}
			}
			// 校准时间
			Date date = new Date();
			// The format yields 14 digits, such as 20240131235959, which is the YYYYMMDDHHMMSS
			// form that SetDatetime documents.
			DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			// The clock sync doubles as a liveness check; a failed first try is retried once with
			// a fresh timestamp so the clock set is not stale.
			SetDateTimeResult dateresult = SetDatetime(sdf.format(date), 2000);
			if (dateresult.commResult != CommEnum.COMMRET.NOERROR) {
				date = new Date();
				dateresult = SetDatetime(sdf.format(date), 2000);
			}

			// The connection counts as good only if the device accepted the time; otherwise the
			// open link is closed so no half-connected state is left.
			connectPosResult.bConnected = (dateresult.commResult == CommEnum.COMMRET.NOERROR);
			//如果连接成功，但是设置同步时间失败，则主动断开
			if(!connectPosResult.bConnected){
				disconnectPos();
			}
		}

		// Runs whether or not the connection succeeded, so audio callers always receive the bps
		// base that MfAudioRecord has at that moment.
		if (GetMode() == CONNECTMODE.AUDIO) {
			// audio 模式 记录 bpsBase
			connectPosResult.audioBpsBase = MfAudioRecord.getBpsBase();
		}
		Log.i(TAG, "connectPos  " + connectPosResult.bConnected);
		return connectPosResult;
	}

	/**
	 * 断开设备连接
	 */
	public static void disconnectPos() {
		// Delegates to MessageComm and logs the call; it runs even when no link is open.
		MessageComm.disconnect();
		Log.i(TAG, "disconnectPos  ");
	}

	/**
	 * 获取当前设备连接状态
	 * 
	 * @return 是否连接
	 */
	public static boolean posConnected() {
		// Reports MessageComm's connection flag; nothing is sent to the device.
		return MessageComm.isConnected();
	}

	/**
	 * 取消当前通讯方法
	 * 
	 */
	public static void CancelComm() {
		// Only sets MessageComm's cancel flag; what happens to a call already waiting in
		// blue_comm_prc is decided inside MessageComm.
		MessageComm.setcancel(true);
	}

	/**
	 * 获取 SDK 版本
	 * 
	 * @return SDK 版本字符串
	 */
	public static String SDKVer() {
		// Returns a fixed string built into the code; nothing is asked of the device.
		return "MPOS_Andriod_SDK_2015052701";
	}

	// //////////////////////////////////////////////////
	// test
	// /////////////////////////////////////////////
	/***
	 * 打印指定变量 byte[] 以十六进制输出 最多100字节
	 * 
	 * @param args
	 *            参数
	 */
	static void testlog(Object... args) {
		// Joins arguments with spaces. A null prints "null", a byte array prints as hex of at most
		// its first 100 bytes, and anything else uses toString.
		int size = args.length;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; ++i) {
			if (args[i] == null) {
				sb.append("null");
			} else {
				// Arrays are detected by canonical name; only byte[] matches, so other array types
				// fall through to toString.
				if (args[i].getClass().getCanonicalName().equals("byte[]")) {
					byte[] data = (byte[]) args[i];
					// Limits hex output to 100 bytes; a 30-byte array prints all 30 and a 256-byte
					// array prints the first 100.
					int nsize = 100;
					if (data.length <= nsize) {
						nsize = data.length;
					}
					sb.append(MFUtils.printHex(data, nsize));
				} else {
					sb.append(args[i].toString());
				}
			}
			sb.append(" ");
		}
		Log.v("testlog", sb.toString());
	}

	/**
	 * Demo that clears the AID list and then adds each hard-coded record, logging the result of
	 * every call.
	 */
	static void testaid() {
		// CLEAR is sent with a null record, which ICAidManage passes directly to AddLL.
		ICAidResult emvaidresult = ICAidManage(ICAIDACTION.CLEAR, null);

		testlog("ICAidManage", emvaidresult.commResult, emvaidresult.aidLen,
				emvaidresult.aid);

		String[] sca = new String[] {
				"9F0608A000000333010101DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
				"9F0608A000000333010102DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500500000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
				"9F0608A000000333010103DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
				"9F0608A000000333010106DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160120DF170110DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000", };

		// Each hex string is turned into bytes with Integer.decode, two characters at a time, and
		// then sent as an ADD.
		for (String aid : sca) {
			int length = aid.length();

			// Rounds up for odd lengths; a "0" is appended in that case so the last pair is
			// complete, for example 5 characters give 3 bytes.
			int bodyLength = (length + 1) / 2;
			String xx = aid;
			if (length % 2 == 1) {
				xx += "0";
				bodyLength = (length + 1) / 2;
			}

			byte[] byteArray = new byte[bodyLength];
			// A pair that does not decode is logged and leaves its byte as 0, and the loop goes
			// on.
			for (int i = 0; i < length; i += 2) {
				try {
					byteArray[i / 2] = (byte) (Integer.decode("0x"
							+ xx.substring(i, i + 2)).intValue() & 0xFF);
				} catch (Exception ev) {
					Log.v("error", "asc2hex error");
				}
			}
			// Records are added one at a time, and each reply is logged with its status, returned
			// length and data.
			emvaidresult = ICAidManage(ICAIDACTION.ADD, byteArray);
			testlog("ICAidManage", emvaidresult.commResult, emvaidresult.aidLen,
					emvaidresult.aid);
		}
	}

	/**
	 * Copies datalen bytes from dataoffset into a new array and packs them as one TLV at npos; it
	 * returns packTlv's result, which StartEmv uses as the number of bytes written.
	 */
	static int packtlv(byte[] buf, int npos, byte[] tag, byte[] data,
			int dataoffset, int datalen) {
		byte[] subdata = Misc.getByteArray(data, dataoffset, datalen);
		return Misc.packTlv(buf, npos, tag, tag.length, subdata, datalen);
	}

	/**
	 * Works like testaid but on CA public key records: it clears the device list with a null
	 * record, then adds each hex-decoded key.
	 */
	static void testcapk() {
		ICPublicKeyResult capkresult = ICPublicKeyManage(
				ICPUBLICKEYACTION.CLEAR, null);

		testlog("ICPublicKeyManage", capkresult.commResult,
				capkresult.publicKeyLen, capkresult.publicKey);

		String[] scapk = new String[] {
				"9F0605A0000003339F220108DF05083230333031323330DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A",
				"9F0605A0000003339F220109DF05083230333031323330DF060101DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527",
				"9F0605A0000003339F22010ADF05083230333031323330DF060101DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EFDF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3",
				"9F0605A0000003339F22010BDF05083230333031323330DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C", };

		// The hex-to-byte conversion is the same as in testaid, so odd lengths are padded and bad
		// pairs become 0.
		for (String capk : scapk) {
			int length = capk.length();

			int bodyLength = (length + 1) / 2;
			String xx = capk;
			if (length % 2 == 1) {
				xx += "0";
			}

			byte[] byteArray = new byte[bodyLength];
			for (int i = 0; i < length; i += 2) {
				try {
					byteArray[i / 2] = (byte) (Integer.decode("0x"
							+ xx.substring(i, i + 2)).intValue() & 0xFF);
				} catch (Exception ev) {
					Log.v("error", "asc2hex error");
				}
			}
			capkresult = ICPublicKeyManage(ICPUBLICKEYACTION.ADD, byteArray);
			testlog("ICPublicKeyManage", capkresult.commResult,
					capkresult.publicKeyLen, capkresult.publicKey);
		}
	}

	/**
	 * Sample EMV run: start a full sale of 1000 with no cashback and forced online, collect a PIN
	 * if requested, read four tags, compute a MAC, report an online approval, and finish with
	 * EndEmv.
	 */
	static void testemv() {
		// 开始EMV流程
		StartEmvResult startemvresult = StartEmv(1000, 0,
				CommEnum.TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
				EMVEXECTYPE.FULL, FORCEONLINE.YES);

		// Continues only if the comm succeeded and the start result is neither REJECT nor FAIL.
		if (startemvresult.commResult.equals(CommEnum.COMMRET.NOERROR)
				&& !startemvresult.execResult
						.equals(CommEnum.STARTEMVRESULT.REJECT)
				&& !startemvresult.execResult
						.equals(CommEnum.STARTEMVRESULT.FAIL)) // 不是拒绝并且不是流程失败
		{
			// 支持联机输密 发送卡号和密码
			if (startemvresult.onlinePinInput) {
				// The PIN step runs only when StartEmv reported that an online PIN is needed; a
				// failure here returns at once.
				CalPinResult calpinresult = CalPin("12345678".getBytes(),
						"123456789012345678");
				if (!calpinresult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					return;
				}
			}

			// Requests the cryptogram, CID, issuer data and unpredictable-number tags through the
			// default overload, without the second pass.
			List<byte[]> taglist = new ArrayList<byte[]>();
			byte[] ttag = EmvTagDef.EMV_TAG_9F26_IC_AC; // 应用密文
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F27_IC_CID; // CID
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA; // 发卡行应用数据
			taglist.add(ttag);
			ttag = EmvTagDef.EMV_TAG_9F37_TM_UNPNUM; // 不可预知数
			taglist.add(ttag);

			GetEmvDataResult getemvdataresult = GetEmvData(taglist);

			if (getemvdataresult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				// A 512-byte buffer whose first 15 bytes are 0 to 14 is used; only those 15 bytes
				// are MACed.
				byte tesdata[] = new byte[512]; // 产生与终端交互的数据

				for (int i = 0; i < 15; ++i) {
					tesdata[i] = (byte) i;
				}
				// A MAC failure ends the EMV session before returning, like every later failure
				// branch.
				CalMacResult calmacResult = CalMac(MACALG.EBC, tesdata,
						15);
				if (calmacResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				} else {
					EndEmv();
					return;
				}
				// 模拟联机应答码和应答EMV数据
				String resposeCode = "00"; // "00" 表示联机成功
				byte[] emvtlvdata = new byte[256];

				// Response code "00" becomes true, so 0 is sent as the online flag. The response
				// TLV is given length 0, so none of the 256-byte buffer is sent.
				EmvDealOnlineRspResult emvdealonlinersp = EmvDealOnlineRsp(
						resposeCode.equals("00") ? true : false, emvtlvdata, 0);
				if (emvdealonlinersp.commResult
						.equals(CommEnum.COMMRET.NOERROR)
						&& emvdealonlinersp.authResult
								.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
				} else {
					EndEmv();
					return;
				}

			} else {
				EndEmv();
				return;
			}

			EndEmv();
		}

	}

	/**
	 * Selects key index 0 and then loads a single-length work key built from two 12-byte zero
	 * arrays, logging both results.
	 */
	static void testloadwork() {
		SetKeyIndexResult setkeyindex = SetKeyIndex(KEYINDEX.INDEX0);
		testlog("SetKeyIndex", setkeyindex.commResult, setkeyindex.setResult);

		byte[] keydata = new byte[12];
		byte[] keydata1 = new byte[12];

		// The two 12-byte halves concatenate to 24 bytes, which is the only length LoadWorkKey
		// accepts for SIGNALE.
		byte[] key = new byte[keydata.length + keydata1.length];
		System.arraycopy(keydata, 0, key, 0, keydata.length);
		System.arraycopy(keydata1, 0, key, 0 + keydata.length, keydata1.length);

		LoadWorkKeyResult loadworkkey = LoadWorkKey(KEYINDEX.INDEX0,
				WORKKEYTYPE.SIGNALE, key, key.length);
		testlog("LoadWorkKey", loadworkkey.commResult, loadworkkey.loadResult);

	}

	/**
	 * Local TLV unpacking check first, then a connect to the given device; if the connection
	 * succeeds, a CalData call with fixed 16-byte inputs follows.
	 */
	public static void test(Context cxt, String sBluetoothMac) {

		// TLV 解包测试
		byte[] data = new byte[48];
		int npos = 0;
		data[npos++] = (byte) 0xD0;
		data[npos++] = (byte) 0x32;
		data[npos++] = (byte) 0x6A;
		data[npos++] = (byte) 0x8B;
		data[npos++] = (byte) 0x32;
		data[npos++] = (byte) 0xEE;
		data[npos++] = (byte) 0x26;
		data[npos++] = (byte) 0xD3;
		data[npos++] = (byte) 0xED;
		data[npos++] = (byte) 0x44;
		data[npos++] = (byte) 0xF5;
		data[npos++] = (byte) 0xDE;
		data[npos++] = (byte) 0x0E;
		data[npos++] = (byte) 0x4F;
		data[npos++] = (byte) 0xD3;
		data[npos++] = (byte) 0x01;

		data[npos++] = (byte) 0xCC;
		data[npos++] = (byte) 0x6F;
		data[npos++] = (byte) 0xF6;
		data[npos++] = (byte) 0xEF;
		data[npos++] = (byte) 0x98;
		data[npos++] = (byte) 0x8D;
		data[npos++] = (byte) 0x52;
		data[npos++] = (byte) 0xAC;
		data[npos++] = (byte) 0xD7;
		data[npos++] = (byte) 0xCF;
		data[npos++] = (byte) 0x26;
		// Skips one position, which stays 0 from array creation; the 48 bytes are filled as 16 +
		// 11 + 1 + 16 + 4.
		npos++;

		data[npos++] = (byte) 0x96;
		data[npos++] = (byte) 0xE4;
		data[npos++] = (byte) 0xAA;
		data[npos++] = (byte) 0x92;
		data[npos++] = (byte) 0x60;
		data[npos++] = (byte) 0xDA;
		data[npos++] = (byte) 0x07;
		data[npos++] = (byte) 0xB2;
		data[npos++] = (byte) 0x67;
		data[npos++] = (byte) 0x27;
		data[npos++] = (byte) 0xF9;
		data[npos++] = (byte) 0xA8;
		data[npos++] = (byte) 0x6C;
		data[npos++] = (byte) 0x81;
		data[npos++] = (byte) 0xD3;
		data[npos++] = (byte) 0xA1;

		data[npos++] = (byte) 0x4B;
		data[npos++] = (byte) 0x05;
		data[npos++] = (byte) 0x9E;
		data[npos++] = (byte) 0x27;
		Vector<EmvTlvData> TS = new Vector<EmvTlvData>();
		// Unpacks the first npos bytes, here all 48, into TS, which is not read again.
		Misc.unPackTlv(TS, data, npos);

		// 建立连接
		ConnectPosResult conresult = connectPos(sBluetoothMac);
		testlog("connectPos", conresult.bConnected);

		// CalData runs only after connectPos has connected and synchronized the clock; its result
		// is discarded.
		if (conresult.bConnected) {
			byte[] byRandom = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3,
					4, 5, 6, 7 };
			byte[] dataBlock = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2,
					3, 4, 5, 6, 7 };
			CalData(byRandom, dataBlock);
		}
	}

}
