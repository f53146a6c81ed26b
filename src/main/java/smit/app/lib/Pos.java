/*
 * Drives a card device over bluetooth, the audio jack or a serial port, and relays bytes between
 * it, the native library and up to two LibServer connections. The constructor reads a JSON config,
 * picks the transport, initialises the native library and creates each server whose address is
 * present. Device bytes reach handleMposResponse, server bytes are posted to the handler for
 * handleServerResponse, and exec starts a request. Each of these paths passes its bytes to the
 * native library and routes the returned frame by type: 4096 goes to the device, 4097 goes to a
 * server, and any other type goes to the listeners as a string.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import smit.server.LibServer;
import smit.server.Server;

import unnamed.BluetoothFactory;
import unnamed.BluetoothHelper;
import unnamed.DataListener;
import unnamed.FrameParser;
import unnamed.HeadsetManager;
import unnamed.ResponseData;
import unnamed.UartManager;

public class Pos {

	protected static final Class<?> TAG = Pos.class;

	/**认证设备*/
	public static final int ERROR_CODE_DEVICE_AUTH = 1;
	/**获取设备信息*/
	public static final int ERROR_CODE_GET_DEVICE_INFO = 0;
	public static final int ERROR_CODE_UPDATE_KEY_ONLINE = 2;
	/**刷卡*/
	public static final int ERROR_CODE_READ_CARD = 3;
	/**读取密码*/
	public static final int ERROR_CODE_READ_PIN = 4;
	/**交易撤销*/
	public static final int ERROR_CODE_CANCEL=5;
	/**音频耳机口没有插入异常*/
	public static final int ERROR_CODE_AUDIO_HEADSET_JACK_OFF = 6;
	/**音频未初始化异常*/
	public static final int ERROR_CODE_AUDIO_HAVE_NOT_INIT = 7;
	/**Error code: none*/
	public static final int ERROR_CODE_NONE = -1;

	/**通讯方式:蓝牙*/
	public static final int COMMUNICATION_MODE_BLUETOOTH = 0;
	/**通讯方式:音频*/
	public static final int COMMUNICATION_MODE_AUDIO = 1;
	/**通讯方式：串口*/
	public static final int COMMUNICATION_MODE_SERIAL_PORT = 2;


	/**
	 * Communication Mode: none
	 */
	public static final int COMMUNICATION_MODE_NONE = -1;



	private Context context;

	/**
	 * Holds the connected flag from the last bluetooth tick. Only onTick sets it.
	 */
	private boolean prepared = false;

	/**
	 * Selects the transport used by sendRequest, start and stop. The constructor sets it from
	 * protocol_type, and openUart and connectByAudio set it again.
	 */
	private int communicationMode = COMMUNICATION_MODE_NONE;

	private HeadsetManager audio;

	private BluetoothHelper bluetooth;

	private BluetoothDevice selectedDevice;

	/**
	 * This single listener from setOnPosListener is always notified before those in listeners.
	 */
	private OnPosListener listener;
	private List<OnPosListener> listeners;

	/**
	 * Stays 3 when the config gives no work_mode. It is passed to the native init and picks the
	 * first request in connectByAudio.
	 */
	private int workMode=3;
	/**
	 * Both servers stay null unless the config gives their address, and then sendToServer and
	 * sendToTms send nothing.
	 */
	private Server server;
	private Server tmsServer;

	private UartManager uart;

	/**
	 * Keys are read in order inside one try block, so a missing or mistyped key stops the reading
	 * there. Values read before it are kept, and the rest keep their defaults. For example, with
	 * no tmsip key, tmsport is never read and tmsServer is never created.
	 */
	public Pos(Context context,String config) {
		this.context = context;
		JSONObject configJson=null;
		int protocolType=0;
		int encryptType=1;
		String keyHex=null;
		String ip=null,tmsip=null;
		int port=7700,tmsport=8800;
		try {
			configJson = new JSONObject(config);
			protocolType=configJson.getInt("protocol_type");
			workMode=configJson.getInt("work_mode");
			JSONObject encryptJson=configJson.getJSONObject("encrypt_type");
			encryptType=encryptJson.getInt("type");
			keyHex=encryptJson.getString("key");
			ip=configJson.getString("ip");
			port=configJson.getInt("port");

			tmsip=configJson.getString("tmsip");
			tmsport=configJson.getInt("tmsport");


		}catch (Exception e){
			e.printStackTrace();
		}


		// protocol types 0 and 1 use bluetooth, 2 uses the serial port
		switch (protocolType){
			case 0:
			case 1:
				setCommunicationMode(COMMUNICATION_MODE_BLUETOOTH);
				bluetooth = BluetoothFactory.create(context, protocolType);
				bluetooth.setDebug(false);
				break;
			case 2:
				setCommunicationMode(COMMUNICATION_MODE_SERIAL_PORT);
				uart = new UartManager();
				// uartListener is already set here, because field initialisers run before the
				// constructor body. The same holds for responseListener below.
				uart.setListener(uartListener);
				break;
			default:
				break;
		}

		listeners    = new ArrayList<OnPosListener>();

		smitApp=new LibSmitApp();
		// The init JSON is built by hand from the work_mode, encrypt type and key read above.
		smitApp.init("{\"work_mode\":"+workMode+",\"encrypt_type\":{\"type\":"+encryptType+",\"key\":\""+keyHex+"\"}}");
		dataParser=new FrameParser();
		dataParser.setListener(responseListener);

		if(ip!=null){
			server=new Server();
			// Both servers report through serverListener, so replies from either one reach
			// handleServerResponse.
			server.setOnServerListener(serverListener);
			LibServer.initServer(server,"{\"ip\":\""+ip+"\",\"port\":"+port+"}");
		}

		if(tmsip!=null){
			tmsServer=new Server();
			tmsServer.setOnServerListener(serverListener);
			LibServer.initTMSServer(tmsServer,"{\"tmsip\":\""+tmsip+"\",\"tmsport\":"+tmsport+"}");
		}


	}


	UartManager.ManagerListener uartListener = new UartManager.ManagerListener() {
		@Override
		public void onData(String hubPort, int flag, byte[] buffer) {
			if (null != buffer) {
				String message = TypeConvert.bytesToHexString(buffer);
				Log.d(Pos.class.getSimpleName(), "uart: onRead:" + message);
				Log.d(Pos.class.getSimpleName(), "uart: buffer length: " + buffer.length);
			}
			// Serial input carries no device, so frames parsed from it reach handleMposResponse
			// with a null device.
			dataParser.onBytes(buffer, null);
		}
	};

	/**
	 * 打开uart
	 * @param hubPort
	 * @param baudrate
	 * @return true if the port was opened
	 */
	public boolean openUart(String hubPort, int baudrate){
		boolean result = false;
		// A null port or a baud rate of -1 returns false without touching uart.
		if (null != hubPort && baudrate != -1){
			boolean flag = uart.open(hubPort, baudrate);
			if (flag) {
				Log.i(Pos.class.getSimpleName(), "open uart success");
				setCommunicationMode(COMMUNICATION_MODE_SERIAL_PORT);
				result = true;

				if(listener!=null){
					// Only the single listener is told, with a null device. Listeners in the list
					// are not called.
					listener.onDeviceConnected(null);
				}

			} else {
				Log.e(Pos.class.getSimpleName(), "In openUart: open uart failed ");
			}
		}
		return result;
	}

	/**
	 * 关闭uart
	 * @param hubPort
	 * @return true if the port was closed
	 */
	public boolean closeUart(String hubPort) {
		boolean result = false;
		if (null != hubPort) {
			boolean flag = uart.close(hubPort);
			if (flag) {
				Log.i(Pos.class.getSimpleName(), "close uart success");
				result = true;

				// As in openUart, only the single listener is told. The communication mode is left
				// as it was.
				if(listener!=null){
					listener.onDeviceDisconnect(null);

				}

			} else {
				Log.e(Pos.class.getSimpleName(), "In closeUart: close uart failed ");
			}
		}
		return result;
	}

	/**
	 * Must run before connectByAudio, which otherwise returns ERROR_CODE_AUDIO_HAVE_NOT_INIT.
	 */
	public void initAudio() {
		audio = new HeadsetManager(context);
		audio.setListener(audioListener);
	}



	public BluetoothHelper getBluetooth() {
		return bluetooth;
	}

	public BluetoothDevice getSelectedDevice() {
		return selectedDevice;
	}

	public void setSelectedDevice(BluetoothDevice selectedDevice) {
		this.selectedDevice = selectedDevice;
	}

	/**
	 * Writes to the transport that the current mode selects. It returns true for any non-null
	 * input in every mode, because it gets no result back from the write.
	 */
	private boolean sendRequest(byte[] bytes) {
		boolean result = false;
		if (null != bytes) {
			Log.d(Pos.class.getSimpleName(), "request:"+TypeConvert.bytesToHexString(bytes));
			if (getCommunicationMode() == COMMUNICATION_MODE_AUDIO) {
				if (audio != null) {
					audio.write(bytes);
				}
			} else if (getCommunicationMode() == COMMUNICATION_MODE_BLUETOOTH) {
				// When no device is selected, the address passed is null.
				bluetooth.write(bytes, selectedDevice == null ? null : selectedDevice.getAddress());
			}else if (getCommunicationMode() == COMMUNICATION_MODE_SERIAL_PORT){
				uart.getCurrent().send(bytes);
			} else {
				Log.e(Pos.class.getSimpleName(), "error communicationMode" + getCommunicationMode());
			}
			result = true;
		}
		return result;
	}



	/**
	 * Sends only when the config produced a main server. sendToTms follows the same rule for the
	 * TMS server.
	 */
	private boolean sendToServer(byte[] bytes) {
		boolean result = false;

		if (null != bytes && server != null) {
			Log.d(Pos.class.getSimpleName(), "request:"+TypeConvert.bytesToHexString(bytes));
			LibServer.send(bytes);
			result = true;
		}
		return result;
	}

	private boolean sendToTms(byte[] bytes) {
		boolean result = false;

		if (null != bytes && tmsServer != null) {
			Log.d(Pos.class.getSimpleName(), "request:"+TypeConvert.bytesToHexString(bytes));
			LibServer.sendtms(bytes);
			result = true;
		} 
		return result;
	}

	
	private FrameParser dataParser;
	/**
	 * Receives each frame that dataParser assembles from bluetooth or serial bytes. obj is the
	 * device that was given to onBytes, which is null for serial input.
	 */
	private FrameParser.FrameListener responseListener=new FrameParser.FrameListener() {
		@Override
		public void onFrame(byte[] data, Object obj) {
			if(data!=null){
				String response = TypeConvert.bytesToHexString(data);
				Log.d(Pos.class.getSimpleName(),"response:"+response);
				handleMposResponse(data,(BluetoothDevice)obj);
			}
		}
	};

	private HeadsetManager.HeadsetListener audioListener = new HeadsetManager.HeadsetListener() {

		@Override
		public void onData(byte[] bytes) {
			// Audio bytes skip dataParser and go straight to the handler with no device.
			handleMposResponse(bytes,null);

		}

		@Override
		public void onHeadsetPlugged() {

			// Like every fan-out here, the single listener is called first and then each listener
			// in the list.
			if(listener != null){
				listener.onHeadsetJackOn();
			}

			if (listeners != null) {
				for (int i = 0, size = listeners.size(); i < size; i++) {
					OnPosListener listener = listeners.get(i);
					listener.onHeadsetJackOn();
				}
			}

		}

		@Override
		public void onBecomingNoisy() {

			if (listener != null) {
				listener.onHeadsetJackOff();
			}

			if (listeners != null) {
				for (int i = 0, size = listeners.size(); i < size; i++) {
					OnPosListener listener = listeners.get(i);
					listener.onHeadsetJackOff();
				}
			}
		}
	};

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * constructs this Pos. That thread must have a Looper, or construction throws.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// serverListener only ever posts what 0.
			case 0:
				handleServerResponse((byte[])msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posts server bytes to the handler instead of handling them on the calling thread, so
	 * handleServerResponse always runs on the handler's thread.
	 */
	private DataListener serverListener=new DataListener() {
		@Override
		public void onData(byte[] data) {
			Message message=handler.obtainMessage();
			message.what=0;
			message.obj=data;
			handler.sendMessage(message);

		}
	};
	/**
	 * Forwards helper events to the listeners. The helper calls it only after setOnPosListener or
	 * addOnPosListener has registered it.
	 */
	private BluetoothHelper.Listener bluetoothListener = new BluetoothHelper.Listener() {
		@Override
		public void onStarted() {
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onScanFinished(List<BluetoothDevice> devices) {
			if(listener != null){
				listener.onScanFinished(devices);
			}

			if (listeners.size() > 0) {
				for(OnPosListener listener : listeners){
					listener.onScanFinished(devices);
				}
			}
		}

		@Override
		public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device, int type, byte[] signal) {
			if(listener != null){
				listener.onFoundDevice(devices, device);
			}

			if (listeners.size() > 0) {
				for(OnPosListener listener :listeners){
					listener.onFoundDevice(devices, device);
				}
			}
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device) {
			if(listener != null){
				listener.onDeviceConnected(device);
			}

			if (listeners.size() > 0) {
				for(OnPosListener listener : listeners){
					listener.onDeviceConnected(device);
				}
			}
		}

		@Override
		public void onDeviceDisconnect(BluetoothDevice device) {
			if(listener != null){
				listener.onDeviceDisconnect(device);
			}

			if (listeners.size() > 0) {
				for(OnPosListener listener : listeners){
					listener.onDeviceDisconnect(device);
				}
			}
		}
		@Override
		public void onTick(int pollingInterval, boolean connected, boolean scanning, List<BluetoothDevice> devices) {

			// isPrepared returns this value.
			prepared = connected;

			if(listener != null){
				listener.onTick(pollingInterval, connected, scanning);
			}

			if (listeners.size() > 0) {
				for(OnPosListener listener : listeners){
					listener.onTick(pollingInterval, connected, scanning);
				}
			}
		}

		@Override
		public void onData(byte[] bytes, BluetoothDevice device) {
			if(null != bytes){
				String message = TypeConvert.bytesToHexString(bytes);
				Log.d(Pos.class.getSimpleName(), "onRead:" + message);
			}
			// Raw bluetooth chunks go through dataParser, which later calls responseListener with
			// this device.
			dataParser.onBytes(bytes,device);
		}
	};

	public void setOnPosListener(OnPosListener listener) {

		// The helper listener is attached only in bluetooth mode. The new listener replaces any
		// earlier one.
		if (COMMUNICATION_MODE_BLUETOOTH == getCommunicationMode()){
			bluetooth.setListener(bluetoothListener);
		}
		this.listener = listener;
	}

	/**
	 * Registers bluetoothListener with the helper on every call and appends to the list. A
	 * listener added twice therefore gets each event twice.
	 */
	public void addOnPosListener(OnPosListener listener) {
		
		bluetooth.addListener(bluetoothListener);
		this.listeners.add(listener);
	}

	public void removeOnCommunicationListener(OnPosListener listener) {
		bluetooth.removeListener(bluetoothListener);
		// ArrayList.remove drops only the first occurrence of the listener.
		this.listeners.remove(listener);
	}

	public interface OnPosListener {

		public void onHeadsetJackOn();

		public void onHeadsetJackOff();

		public void onError(int errorCode, String message);

		public void onResponse(int type, Object response, BluetoothDevice device);

		public void onTick(int interval, boolean connected, boolean scanning);

		public void onDeviceConnected(BluetoothDevice device);

		public void onDeviceDisconnect(BluetoothDevice device);

		public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device);

		public void onScanFinished(List<BluetoothDevice> devices);

	}

	public ResponseData getResponseData(byte[] data) {

		ResponseData responseData = null;

		// The layout is: byte 0 is 0x2 or 0x3, bytes 2-3 give the message length, the message
		// starts at offset 4, and the last byte is 0x40. Inside the message, bytes 0-2 are device
		// type, hardware version and software version, bytes 3-4 give the data length, and data
		// starts at offset 5. For example, a 14-byte input with length 7 and data length 2 takes
		// its data from input offsets 9 and 10. Any failed check returns null.
		if(null != data && data.length >= 6){
			//消息头
			int head = TypeConvert.byteToInt(data[0]);
			//消息尾
			int tail = TypeConvert.byteToInt(data[data.length - 1]);
			if((head == 0x2 || head == 0x3) && tail == 0x40){
				//信息长度
				byte[] lengthClipBytes = new byte[2];
				System.arraycopy(data, 2, lengthClipBytes, 0, 2);
				int lengthInt = TypeConvert.bytesToInt(lengthClipBytes);
				// Keeps the message copy inside data starting from offset 4, and guarantees the
				// five header bytes read below exist.
				if(lengthInt >= 5 && lengthInt <= data.length - 4){
					byte[] messageClipBytes = new byte[lengthInt];
					System.arraycopy(data, 4, messageClipBytes, 0, lengthInt);
					//设备类型
					int deivceType = TypeConvert.byteToInt(messageClipBytes[0]);
					//硬件版本
					int hwVersion = TypeConvert.byteToInt(messageClipBytes[1]);
					//软件版本
					int swVersion = TypeConvert.byteToInt(messageClipBytes[2]);
					//信息码
					int responseCode = TypeConvert.bytesToInt(new byte[]{messageClipBytes[3],messageClipBytes[4]});

					// A data length of 0 gives an empty payload. A length running past the message
					// end gives null.
					if(responseCode >= 0 && responseCode <= lengthInt - 5){
						byte[] responseDataClipBytes = new byte[responseCode];
						System.arraycopy(messageClipBytes, 5, responseDataClipBytes, 0, responseCode);
						responseData = new ResponseData(deivceType, hwVersion, swVersion, responseDataClipBytes);
					}
				}
			}
		}

		return responseData;
	}

	private void notifyResponse(int type, Object object, BluetoothDevice device) {
		if (listener != null) {
			listener.onResponse(type, object, device);
		}
		if (listeners != null) {
			for (int i = 0, size = listeners.size(); i < size; i++) {
				OnPosListener listener = listeners.get(i);
				listener.onResponse(type, object, device);
			}
		}
	}

	/**
	 * Runs on the handler thread. If the native library returns no frame, meaning null or under 8
	 * bytes, nothing happens.
	 */
	private void handleServerResponse(byte[] data) {
		if(null != data){
			Log.d(Pos.class.getSimpleName(), "response from server:" + TypeConvert.bytesToHexString(data));
		}
		byte[] response = smitApp.responseServer(data);
		LibSmitApp.Packet packet= smitApp.parseFrame(response);
		if(packet!=null){
			int type=packet.getType();
			switch (type){
				// 4096: payload goes to the device, 4097: payload goes to the server
				case 4096:
					sendRequest(packet.getPayload());
					break;
				case 4097:
					// Sends straight through LibServer without the logging in sendToServer, and is
					// still skipped when there is no server.
					if(server!=null){
						LibServer.send(packet.getPayload());
					}
					break;

				default:
					// The payload is decoded with the platform default charset. An exception from
					// a listener is printed and swallowed, but it ends the loop in notifyResponse,
					// so later listeners in the list miss that response.
					try{
						notifyResponse(type, new String(packet.getPayload()), null);
					}catch (Exception e){
						e.printStackTrace();
					}
					break;
			}
		}
	}


	/**
	 * Mirrors handleServerResponse, but it runs on whatever thread delivered the device bytes,
	 * passes the device on to listeners, and sends type 4097 through sendToServer.
	 */
	private void handleMposResponse(byte[] data, BluetoothDevice device) {

		if(null != data){
			Log.d(Pos.class.getSimpleName(), "response:" + TypeConvert.bytesToHexString(data));
		}
		byte[] response = smitApp.responseMpos(data);
		LibSmitApp.Packet packet= smitApp.parseFrame(response);
		if(packet!=null){
			int type=packet.getType();
			switch (type){
				case 4096:
					sendRequest(packet.getPayload());
					break;
				case 4097:
					sendToServer(packet.getPayload());
					break;

				default:
					try{
						notifyResponse(type, new String(packet.getPayload()), device);
					}catch (Exception e){
						e.printStackTrace();
					}
					break;
			}

		}

	}




	public void start(String address,String ip,String tmsip,String userId) {
		// Only bluetooth mode acts, passing all arguments to the helper. Serial mode does nothing
		// here because its port is opened by openUart, and other modes only log.
		if (COMMUNICATION_MODE_BLUETOOTH==getCommunicationMode()){
			//蓝牙
			bluetooth.start(address,ip,tmsip,userId);
		}else if(COMMUNICATION_MODE_SERIAL_PORT==getCommunicationMode()){

		}else {
			Log.e(Pos.class.getSimpleName(), "In start: unknown communicationMode: "+getCommunicationMode());
		}
	}

	public void stop() {

		// Each mode shuts down its own transport: the bluetooth helper, every uart port, or the
		// audio manager if it was created.
		switch (getCommunicationMode()) {
			case COMMUNICATION_MODE_BLUETOOTH:
				bluetooth.stop();
				break;
			case COMMUNICATION_MODE_SERIAL_PORT:
				uart.allClosed();
				break;
			case COMMUNICATION_MODE_AUDIO:
				if (audio != null) {
					audio.stop();
				}
				break;
			default:
				Log.e(Pos.class.getSimpleName(), "In stop: error communicationMode: " + getCommunicationMode());
				break;
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * These calls delegate to the bluetooth helper, which the constructor creates only for
	 * protocol_type 0 or 1.
	 */
	public void scan() {
		bluetooth.scan();
	}

	public void cancelScan(){
		bluetooth.cancelScan();
	}

	public boolean connect(BluetoothDevice device) {
		return bluetooth.connect(device);
	}

	public void disconnect(String mac) {
		bluetooth.disconnect(mac);
	}

	private LibSmitApp smitApp;

	/**
	 * Only stores the mode. It neither opens nor closes any transport.
	 */
	public void setCommunicationMode(int mode) {
		communicationMode = mode;
	}

	public int getCommunicationMode() {
		return communicationMode;
	}

	public HeadsetManager getAudio() {
		return audio;
	}

	public int connectByAudio() {

		if (getAudio() == null) {
			return ERROR_CODE_AUDIO_HAVE_NOT_INIT;
		}

		// The mode switches to audio before the jack is checked. A missing headset still leaves
		// the mode at audio and returns ERROR_CODE_AUDIO_HEADSET_JACK_OFF.
		setCommunicationMode(Pos.COMMUNICATION_MODE_AUDIO);

		if (getAudio().isHeadsetPlugged()) {
			getAudio().start();

			// The first request depends on workMode: 16385 for modes 1 and 3, 8194 for mode 6, and
			// none for any other mode. ERROR_CODE_NONE is returned either way.
			switch(workMode){
				case 1:
					exec(16385,null);
					break;
				case 3:
					exec(16385,null);
					break;
				case 6:
					exec(8194,null);
					break;
				default:
					break;
			}
			
		} else {
			return ERROR_CODE_AUDIO_HEADSET_JACK_OFF;
		}
		return ERROR_CODE_NONE;
	}

	/**
	 * @param reqCode request code
	 * @param obj request object: byte[] for request code 16400, otherwise a string
	 * @return the payload returned by the library as a string, or "" if there is none
	 */ 
	public String exec(int reqCode,Object obj){
		byte[] payloadBytes=null;
		// Request 16400 takes obj as raw bytes. Every other code needs a String, so any other type
		// throws ClassCastException, and a null obj sends a null payload.
		if(reqCode==16400){
			payloadBytes=(byte[])obj;
		}else{
			if(obj!=null) {
				String payloadStr = (String) obj;
				payloadBytes = payloadStr.getBytes();
			}

		}
		// The native library answers at once with a frame, and its payload is both routed and
		// returned.
		byte[] response=smitApp.request(reqCode,payloadBytes);
		byte[] payloadOutngBytes=null;
		LibSmitApp.Packet packet= smitApp.parseFrame(response);
		if(packet!=null){
			payloadOutngBytes=packet.getPayload();
			int type=packet.getType();
			switch (type){
				case 4096:
					sendRequest(payloadOutngBytes);
					break;
				case 4097:
					// For 4097, the request code picks the server. The first group and any
					// unlisted code go to the main server, and the second group goes to the TMS
					// server.
					switch (reqCode){
					case 12289:
					case 12290:
					case 12297:
					case 12298:
					case 16384:
					case 16385:
					case 16386:
					case 16387:
					case 16388:
					case 16389:
					case 16390:
					case 16391:
					case 16392:
					case 16393:
					case 16394:
					case 16395:
					case 16396:
					case 16397:
					case 16398:
						sendToServer(payloadOutngBytes);
						break;
					// these request codes go to the TMS server
					case 12301:
					case 12302:
					case 12303:
					case 12304:
					case 12305:
					case 12306:
					case 12307:
					case 12308:
					case 12309:
					case 12310:
					case 12311:
					case 12312:
					case 12313:
					case 12314:
					case 12315:
					case 12319:
					case 12320:
					case 12321:
						sendToTms(payloadOutngBytes);
						break;
					default:
						sendToServer(payloadOutngBytes);
						break;
					}

					break;
				default:
					break;
			}
		}

		// An empty string comes back only when no frame was parsed. Otherwise the payload string
		// is returned whatever the type, so a 4096 payload is both sent to the device and
		// returned.
		if(payloadOutngBytes==null){
			return "";
		}
		return new String(payloadOutngBytes);
	}

}
