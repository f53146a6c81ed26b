/*
 * Smit wraps a Pos object and turns its callbacks into a simpler connect-and-respond API for the
 * caller's OnSmitListener and OnSmitAudioListener. Each constructor hands a device-settings JSON
 * string to initialize, which reads the work mode from it and builds Pos from the same string. A
 * connect call sets taskState, and Pos then reports the link through posListener. In the encrypted
 * modes the device info reply triggers deviceAuth, the auth reply triggers syncWorkKey, and the
 * sync reply sets connected and notifies the listener. The fields taskState, workMode, deviceSn,
 * connectedDevice and connected hold the progress of that chain between callbacks, and exec resets
 * taskState so later replies go straight to the listener.
 */
package smit.app.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BluetoothHelper;

public class Smit {
    /**
     * Communication modes are handed to Pos through setCommunicationMode; connect always switches
     * to COMMUNICATION_MODE_BLUETOOTH before linking.
     */
    public static final int COMMUNICATION_MODE_NONE = -1;
    public static final int COMMUNICATION_MODE_BLUETOOTH = 0;
    public static final int COMMUNICATION_MODE_AUDIO = 1;
    public static final int COMMUNICATION_MODE_SERIAL_PORT = 2;
    /**
     * The built-in constructors write the literal 0 as protocol_type, which equals
     * PROTOCOL_TYPE_SPP.
     */
    public static final int PROTOCOL_TYPE_SPP = 0;
    public static final int PROTOCOL_TYPE_GATT = 1;
    public static final int PROTOCOL_TYPE_AUTO = 2;
    /**
     * The work mode is read from the "work_mode" key of the settings JSON and decides which
     * handshake onDeviceConnected and connect start; the built-in constructors write 3, which is
     * WORK_MODE_ALL_ENCRYPT.
     */
    public static final int WORK_MODE_ALL = 1;
    public static final int WORK_MODE_BBPOS = 2;
    public static final int WORK_MODE_ALL_ENCRYPT = 3;
    public static final int WORK_MODE_EX_MPOS = 4;
    public static final int TEST_MODE_EX_MPOS = 5;
    public static final int WORK_MODE_ONLY_MPOS = 6;
    public static final int WORK_MODE_ONLY_SERVER = 7;
    public static final int WORK_MODE_XLCARD = 8;
    /**
     * The first two constructors write this value into encrypt_type.type of the settings JSON.
     */
    public static final int ENCRYPT_TYPE_NONE = 0;
    public static final int ENCRYPT_TYPE_FIXED_KEY = 1;
    public static final int ENCRYPT_TYPE_DYNAMIC_KEY = 2;
    public static final int ENCRYPT_MODE_PLAIN = 0;
    public static final int ENCRYPT_MODE_FIXED = 1;
    public static final int ENCRYPT_MODE_DYNAMIC = 2;
    /**
     * taskState holds one of these values, and onResponse uses it to decide whether device info,
     * auth and sync replies drive the connect handshake or go to the listener unchanged.
     */
    public static final int TASK_NONE = -1;
    public static final int TASK_CONNECT = 4;
    public static final int TASK_CONNECT_BY_AUDIO = 8;
    public static final int TASK_CONNECT_BY_SERIAL_UART = 9;
    /**
     * Result codes: connectByAudio returns SMIT_FAIL, SMIT_NO_ERROR or
     * SMIT_ERROR_AUDIO_HEADSET_JACK_OFF, and onError maps Pos error codes onto the SMIT_ERROR_*
     * values.
     */
    public static final int SMIT_SUCCESS = 1;
    public static final int SMIT_FAIL = 2;
    public static final int SMIT_TIMEOUT = 3;
    public static final int SMIT_CANCELED = 4;
    public static final int SMIT_NOT_CONNECTED = 5;
    public static final int SMIT_NO_ERROR = 6;
    public static final int SMIT_ERROR_PARAM = 7;
    public static final int SMIT_ERROR_CONNECT = 8;
    public static final int SMIT_ERROR_READ_CARD_DATA = 9;
    public static final int SMIT_ERROR_READ_PIN = 10;
    public static final int SMIT_ERROR_AUDIO_HEADSET_JACK_OFF = 11;
    /**
     * Message type codes are passed to exec and come back as msgType in onResponse; the codes are
     * grouped by their high byte into families.
     */
    public static final int MSG_TYPE_LOGIN = 0x4000;
    public static final int MSG_TYPE_DEVICE_INFO = 0x4001;
    public static final int MSG_TYPE_EXTERNAL_AUTH = 0x4002;
    public static final int MSG_TYPE_SYNC_WKEY = 0x4004;
    public static final int MSG_TYPE_READ_MAG = 0x4005;
    public static final int MSG_TYPE_DEVICE_AUTH = 0x4003;
    public static final int MSG_TYPE_GET_PIN_INFO = 0x4006;
    public static final int MSG_TYPE_READ_IC = 0x4007;
    public static final int MSG_TYPE_GET_IC_PIN = 0x4008;
    public static final int MSG_TYPE_CONSUME_ONLINE = 0x4009;
    public static final int MSG_TYPE_CONSUME_SIGNATURE = 0x400A;
    public static final int MSG_TYPE_CANCEL_TRADE = 0x400B;
    public static final int MSG_TYPE_TRADE_TIMEOUT = 0x400C;
    public static final int MSG_TYPE_TRADE_ERROR = 0x400D;
    public static final int MSG_TYPE_IC_BACK_DATA = 0x400E;
    public static final int MSG_TYPE_FIRMWARE_INFO = 0x400F;
    public static final int MSG_TYPE_UPDATE_FIRMWARE = 0x4010;
    public static final int MSG_TYPE_BBPOS_DEVICE_INFO = 0x5000;
    public static final int MSG_TYPE_BBPOS_AUTH = 0x5001;
    public static final int MSG_TYPE_BBPOS_CHECK_CARD = 0x5002;
    public static final int MSG_TYPE_BBPOS_START_EMV = 0x5003;
    public static final int MSG_TYPE_BBPOS_SET_AMOUNT = 0x5004;
    public static final int MSG_TYPE_BBPOS_CANCEL_SET_AMOUNT = 0x5005;
    public static final int MSG_TYPE_BBPOS_CANCEL_SELECT_APPLICATION = 0x5006;
    public static final int MSG_TYPE_BBPOS_START_PIN_ENTRY = 0x5007;
    public static final int MSG_TYPE_BBPOS_BYPASS_PIN_ENTRY = 0x5008;
    public static final int MSG_TYPE_BBPOS_SEND_PIN_ENTRY = 0x5009;
    public static final int MSG_TYPE_BBPOS_CANCEL_PIN_ENTRY = 0x5010;
    public static final int MSG_TYPE_BBPOS_SEND_FINAL_CONFIRM_RESULT = 0x5011;
    public static final int MSG_TYPE_BBPOS_CANCEL_CHECK_CARD = 0x5012;
    public static final int MSG_TYPE_BBPOS_SET_READ_CARD_MODE = 0x5013;
    public static final int MSG_TYPE_MPOS = 0x1000;
    public static final int MSG_TYPE_MPOS_GET_RAND = 0x2000;
    public static final int MSG_TYPE_MPOS_EXTERNAL_AUTH = 0x2001;
    public static final int MSG_TYPE_MPOS_DEVICE_INFO = 0x2002;
    public static final int MSG_TYPE_MPOS_FIRMWARE_INFO = 0x2003;
    public static final int MSG_TYPE_MPOS_FIRMWARE_STM32_INFO = 0x2004;
    public static final int MSG_TYPE_MPOS_FIRMWARE_THK88_INFO = 0x2005;
    public static final int MSG_TYPE_MPOS_READ_MAG = 0x2006;
    public static final int MSG_TYPE_MPOS_SYNC_WKEY = 0x2007;
    public static final int MSG_TYPE_MPOS_GET_PIN_INFO = 0x2008;
    public static final int MSG_TYPE_MPOS_READ_IC = 0x2009;
    public static final int MSG_TYPE_MPOS_READ_BLUETOOTH_VERSION = 0x200A;
    public static final int MSG_TYPE_MPOS_CANCEL_TRADE = 0x200B;
    public static final int MSG_TYPE_MPOS_READ_MAG_IC = 0x200C;
    public static final int MSG_TYPE_MPOS_READ_MAG_TIMEOUT = 0x200D;
    public static final int MSG_TYPE_MPOS_READ_MAG_ERROR = 0x200E;
    public static final int MSG_TYPE_MPOS_READ_IC_ERROR = 0x200F;
    public static final int MSG_TYPE_SERVER = 0x1001;
    public static final int MSG_TYPE_SERVER_LOGIN = 0x3000;
    public static final int MSG_TYPE_SERVER_REGISTER = 0x3001;
    public static final int MSG_TYPE_SERVER_FIND_PASSWORD = 0x3002;
    /**
     * deviceAuth sends this code instead of MSG_TYPE_DEVICE_AUTH when workMode is
     * WORK_MODE_ONLY_SERVER.
     */
    public static final int MSG_TYPE_SERVER_DEVICE_AUTH = 0X3003;
    public static final int MSG_TYPE_SERVER_GET_RANDOM = 0x3004;
    public static final int MSG_TYPE_SERVER_EXTERNAL_AUTH = 0x3005;
    /**
     * syncWorkKey sends this code instead of MSG_TYPE_SYNC_WKEY when workMode is
     * WORK_MODE_ONLY_MPOS or WORK_MODE_ONLY_SERVER.
     */
    public static final int MSG_TYPE_SERVER_UPDATE_KEY_ONLINE = 0x3006;
    public static final int MSG_TYPE_SERVER_GET_PLATFORM_NUMBER = 0x3007;
    public static final int MSG_TYPE_SERVER_CARD_CONSUME = 0x3008;
    public static final int MSG_TYPE_SERVER_GET_RECORD_LIST = 0x3009;
    public static final int MSG_TYPE_SERVER_GET_RECORD_DETAIL = 0x300A;
    public static final int MSG_TYPE_SERVER_SIGNATURE = 0x300B;
    public static final int MSG_TYPE_SERVER_RETURN_ICDATA = 0x300C;
    public static final int MSG_TYPE_SERVER_GET_MSG_INFO = 0x300D;
    public static final int MSG_TYPE_SERVER_GET_MSG_LIST = 0x300E;
    public static final int MSG_TYPE_SERVER_MSG_MARK_AS_READ = 0x300F;
    public static final int MSG_TYPE_SERVER_GET_UPDATE_STATUS = 0X3010;
    public static final int MSG_TYPE_SERVER_UPDATE_FIRMWARE = 0x3011;
    public static final int MSG_TYPE_SERVER_COMMODITY_ADD = 0x3012;
    public static final int MSG_TYPE_SERVER_COMMODITY_DELETE = 0x3013;
    public static final int MSG_TYPE_SERVER_COMMODITY_MODIFY = 0x3014;
    public static final int MSG_TYPE_SERVER_COMMODITY_SEARCH = 0x3015;
    public static final int MSG_TYPE_SERVER_COMMODITY_GET_ALL = 0x3016;
    public static final int MSG_TYPE_SERVER_COMMODITY_INFO = 0x3017;
    public static final int MSG_TYPE_SERVER_UPLOAD = 0x3018;
    public static final int MSG_TYPE_SERVER_UPLOAD_FINISH = 0x3019;
    public static final int MSG_TYPE_SERVER_DOWNLOAD_REQUEST = 0x301A;
    public static final int MSG_TYPE_SERVER_DOWNLOAD = 0x301B;
    public static final int MSG_TYPE_SERVER_VERIFY_CODE = 0x301C;
    public static final int MSG_TYPE_SERVER_AMOUNTS_AND_RATES = 0x301D;
    public static final int MSG_TYPE_SERVER_DELETE_FILE = 0x301F;
    public static final int MSG_TYPE_SERVER_UPDATE_PASSWORD = 0x301E;
    public static final int MSG_TYPE_SERVER_GET_HELP = 0x3020;
    public static final int MSG_TYPE_SERVER_GET_LINK = 0x3021;
    public static final int MSG_TYPE_SERVER_GET_MY_INFO = 0x3022;
    public static final int MSG_TYPE_SERVER_UPDATE_PHOTO = 0x3023;
    public static final int MSG_TYPE_SERVER_DEVICE_AUTH_COMMON = 0x3024;
    public static final int MSG_TYPE_SERVER_GET_DEVICES = 0x3025;
    public static final int MSG_TYPE_SERVER_BIND_DEVICE = 0x3026;
    public static final int MSG_TYPE_SERVER_UNBIND_DEVICE = 0x3027;
    public static final int MSG_TYPE_EX_DP_CLEAR_SCREEN = 0x2200;
    public static final int MSG_TYPE_EX_DP_SET_DISPLAY_MODE = 0x2201;
    public static final int MSG_TYPE_EX_DP_SET_REFRESH_MODE = 0x2202;
    public static final int MSG_TYPE_EX_DP_SET_CURSOR_POSITION = 0x2203;
    public static final int MSG_TYPE_EX_DP_GET_CURSOR_POSITION = 0x2204;
    public static final int MSG_TYPE_EX_DP_GET_LCD_ATTRIBUTE = 0x2205;
    public static final int MSG_TYPE_EX_DP_DISPLAY_BITMAP = 0x2206;
    public static final int MSG_TYPE_EX_DP_DRAW_STRAIGHT_LINE = 0x2207;
    public static final int MSG_TYPE_EX_DP_DRAW_RECTANGLE = 0x2208;
    public static final int MSG_TYPE_EX_DP_REFRESH = 0x2209;
    public static final int MSG_TYPE_EX_DP_SET_BACKLIGHT = 0x220A;
    public static final int MSG_TYPE_EX_DP_GET_FONT_SIZE = 0x220B;
    public static final int MSG_TYPE_EX_DP_SET_FONT_COLOUR = 0x220C;
    public static final int MSG_TYPE_EX_DP_DISPLAY_STRING = 0x220D;
    public static final int MSG_TYPE_EX_KEY_VALUE_WITHOUT_TIMEOUT = 0x220E;
    public static final int MSG_TYPE_EX_KEY_VALUE_WITH_TIMEOUT = 0x220F;
    public static final int MSG_TYPE_EX_KEY_INPUT_STRING = 0x2210;
    public static final int MSG_TYPE_EX_FILE_OPEN = 0x2211;
    public static final int MSG_TYPE_EX_FILE_CLOSE = 0x2212;
    public static final int MSG_TYPE_EX_FILE_READ = 0x2213;
    public static final int MSG_TYPE_EX_FILE_WRITE = 0x2214;
    public static final int MSG_TYPE_EX_FILE_MOVE_RECORD_POINTER = 0x2215;
    public static final int MSG_TYPE_EX_FILE_GET_LENGTH = 0x2216;
    public static final int MSG_TYPE_EX_FILE_DELETE = 0x2217;
    public static final int MSG_TYPE_EX_FILE_WHETHER_EXIST = 0x2218;
    public static final int MSG_TYPE_EX_FILE_RENAME = 0x2219;
    public static final int MSG_TYPE_EX_FILE_GET_RECORD_POSITION = 0x221A;
    public static final int MSG_TYPE_EX_FILE_GET_USAGE_STATE = 0x221B;
    public static final int MSG_TYPE_EX_MAG_OPEN = 0x221C;
    public static final int MSG_TYPE_EX_MAG_CLOSE = 0x221E;
    public static final int MSG_TYPE_EX_MAG_READ_ASYMMETRIC = 0x221F;
    public static final int MSG_TYPE_EX_MAG_READ_AUTHENTICATION = 0x2220;
    public static final int MSG_TYPE_EX_MAG_READ_SYMMETRIC = 0x2221;
    public static final int MSG_TYPE_EX_IC_SET_TYPE = 0x2222;
    public static final int MSG_TYPE_EX_IC_CHECK = 0x2223;
    public static final int MSG_TYPE_EX_IC_POWER_ON = 0x2224;
    public static final int MSG_TYPE_EX_IC_POWER_OFF = 0x2225;
    public static final int MSG_TYPE_EX_IC_COMMUNICATION = 0x2226;
    public static final int MSG_TYPE_EX_NFC_SET_TYPE = 0x2227;
    public static final int MSG_TYPE_EX_NFC_POWER_ON = 0x2228;
    public static final int MSG_TYPE_EX_NFC_POWER_OFF = 0x2229;
    public static final int MSG_TYPE_EX_NFC_COMMUNICATION = 0x222A;
    public static final int MSG_TYPE_EX_SR_READ_DEVICE_INFO = 0x222B;
    public static final int MSG_TYPE_EX_SR_GET_RANDOM = 0x222C;
    public static final int MSG_TYPE_EX_SR_DEVICE_AUTH = 0x222D;
    public static final int MSG_TYPE_EX_SR_UPDATE_KEY_ONLINE = 0x222E;
    public static final int MSG_TYPE_EX_SR_EXTERNAL_AUTH = 0x222F;
    public static final int MSG_TYPE_EX_SR_UPDATE_SECRET_KEY = 0x2230;
    public static final int MSG_TYPE_EX_SR_FILL_PUBLIC_KEY = 0x2231;
    public static final int MSG_TYPE_EX_SR_CREATE_SECRET_KEY = 0x2232;
    public static final int MSG_TYPE_EX_SR_WRITE_DEVICE_INFO = 0x2233;
    public static final int MSG_TYPE_EX_PW_INPUT_SYMMETRIC = 0x2234;
    public static final int MSG_TYPE_EX_PW_LOAD_MAIN_KEY = 0x2235;
    public static final int MSG_TYPE_EX_PW_ENCRYPT_DECRYPT = 0x2236;
    public static final int MSG_TYPE_EX_PW_CALCULATE_MAC = 0x2237;
    public static final int MSG_TYPE_EX_PW_LOAD_WORK_KEY = 0x2238;
    public static final int MSG_TYPE_EX_PW_INPUT_RSA = 0x2239;
    public static final int MSG_TYPE_EX_PW_INPUT_TWO_CLASS = 0x223A;
    public static final int MSG_TYPE_EX_PRINT_INITIALIZATION = 0x223B;
    public static final int MSG_TYPE_EX_PRINT_GET_STATUS = 0x223C;
    public static final int MSG_TYPE_EX_PRINT_PAPER_FEED = 0x223D;
    public static final int MSG_TYPE_EX_PRINT_SET_FONT_LIBRARY = 0x223E;
    public static final int MSG_TYPE_EX_PRINT_SET_LINE_SPACING = 0x223F;
    public static final int MSG_TYPE_EX_PRINT_SET_CONCENTRATION = 0x2240;
    public static final int MSG_TYPE_EX_PRINT_SET_FONT = 0x2241;
    public static final int MSG_TYPE_EX_PRINT = 0x2242;
    public static final int MSG_TYPE_EX_PBOC_SET_PUBLIC_KEY = 0x2243;
    public static final int MSG_TYPE_EX_PBOC_SET_AID = 0x2244;
    public static final int MSG_TYPE_EX_PBOC_SET_TRADE_ATTRIBUTE = 0x2245;
    public static final int MSG_TYPE_EX_PBOC_SET_SIMPLE_PROCESS = 0x2246;
    public static final int MSG_TYPE_EX_PBOC_SET_STANDARD_PROCESS = 0x2247;
    public static final int MSG_TYPE_EX_PBOC_SET_SECOND_AUTH = 0x2248;
    public static final int MSG_TYPE_EX_PBOC_QPBOC_PROCESS = 0x2249;
    public static final int MSG_TYPE_EX_TM_BEEPER = 0x224A;
    public static final int MSG_TYPE_EX_TM_LED_FLASHING = 0x224B;
    public static final int MSG_TYPE_EX_TM_SCAN = 0x224C;
    public static final int MSG_TYPE_EX_TM_GET_TIME_DATE = 0x224E;
    public static final int MSG_TYPE_EX_TM_SET_TIME_DATE = 0x224D;
    public static final int MSG_TYPE_EX_TM_CANCEL_RESET = 0x2251;
    public static final int MSG_TYPE_EX_TM_GET_PARAMETER = 0x2250;
    public static final int MSG_TYPE_EX_TM_SET_PARAMETER = 0x224F;
    public static final int MSG_TYPE_XLCARD_EXTERNAL_AUTH = 0x6000;
    public static final int MSG_TYPE_XLCARD_DEVICE_AUTH = 0x6001;
    public static final int MSG_TYPE_XLCARD_GET_TSK = 0x6002;
    public static final int MSG_TYPE_XLCARD_UPDATE_FIRMWARE = 0X6003;
    public static final int MSG_TYPE_XLCARD_READ_GAS_CARD = 0x6004;
    public static final int MSG_TYPE_XLCARD_WRITE_GAS_CARD = 0x6005;
    public static final int MSG_TYPE_XLCARD_VERIFY_GAS_CARD = 0x6006;
    /**
     * The context builds Pos and is used to show the headset toasts.
     */
    private Context context;
    /**
     * pos is created once in initialize; almost every public method delegates to it.
     */
    private Pos pos;
    /**
     * taskState is set by connect, connectByAudio and openUart, and exec resets it to TASK_NONE.
     */
    private int taskState = TASK_NONE;
    /**
     * listener may be null; every forwarding site checks it first, so events are dropped until
     * setOnSmitListener is called.
     */
    private OnSmitListener listener;
    private OnSmitAudioListener audioListener;
    /**
     * connected becomes true on a sync reply or an XLCARD link, and false on disconnect or a
     * failed ALL_ENCRYPT sync.
     */
    private boolean connected = false;
    /**
     * deviceSn is filled from the device info reply during a connect and reused by both deviceAuth
     * and syncWorkKey.
     */
    private String deviceSn;
    /**
     * workMode keeps this default when the settings JSON fails to parse or lacks "work_mode",
     * because initialize swallows the JSONException.
     */
    private int workMode = WORK_MODE_ALL_ENCRYPT;
    /**
     * connectedDevice remembers the device in ALL_ENCRYPT mode so that the sync reply, which
     * carries no device, can report it to the listener.
     */
    private BluetoothDevice connectedDevice = null;
    /**
     * posListener is the single adapter registered on Pos; it filters and reshapes Pos events
     * before they reach the caller's listeners.
     */
    private Pos.OnPosListener posListener = new Pos.OnPosListener() {
        @Override
        public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) {
            if (listener != null)
                listener.onFoundDevice(devices, device);
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // This blocks the callback thread for 150 ms before the device is selected and the
            // first command is sent.
            SystemClock.sleep(150);
            // Selecting the device first makes the pos.exec calls below go to the device that just
            // connected.
            pos.setSelectedDevice(device);
            // Only WORK_MODE_ALL and WORK_MODE_XLCARD report the connection at once, and ALL does
            // so without setting connected. ALL_ENCRYPT and ONLY_MPOS first request device info
            // and finish in onResponse. Any other mode starts nothing here.
            switch (workMode) {
                case Smit.WORK_MODE_ALL:
                    if (listener != null)
                        listener.onDeviceConnected(device);
                    break;
                case Smit.WORK_MODE_ALL_ENCRYPT:
                    // The reply comes back through onResponse and continues the handshake only
                    // while taskState is a connect task; after a plain exec it is just forwarded.
                    pos.exec(MSG_TYPE_DEVICE_INFO, null);
                    connectedDevice = device;
                    break;
                case Smit.WORK_MODE_ONLY_MPOS:
                    pos.exec(MSG_TYPE_MPOS_DEVICE_INFO, null);
                    break;
                case Smit.WORK_MODE_XLCARD:
                    // XLCARD mode skips auth and key sync, so the link alone counts as connected.
                    connected = true;
                    if (listener != null)
                        listener.onDeviceConnected(device);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDeviceDisconnect(BluetoothDevice device) {
            if (listener != null)
                listener.onDeviceDisconnect(device);
            // connected is cleared after the listener runs, so isConnected still returns true
            // inside onDeviceDisconnect.
            connected = false;
        }

        @Override
        public void onError(int errorCode, String message) {
            // Pos codes 0, 1 and 2 all become SMIT_ERROR_CONNECT, 3 becomes
            // SMIT_ERROR_READ_CARD_DATA and 4 becomes SMIT_ERROR_READ_PIN. Any other code is
            // dropped, and the message from Pos is always replaced by a fixed text.
            switch (errorCode) {
                case 0:
                case 1:
                case 2:
                    if (listener != null)
                        listener.onError(SMIT_ERROR_CONNECT, "Connect failed");
                    break;
                case 3:
                    if (listener != null)
                        listener.onError(SMIT_ERROR_READ_CARD_DATA, "Read card data failed");
                    break;
                case 4:
                    if (listener != null)
                        listener.onError(SMIT_ERROR_READ_PIN, "Read PIN data failed");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onHeadsetJackOn() {
            // Headset events only show a toast and are not forwarded to either listener;
            // Toast.makeText needs a thread with a Looper.
            Toast.makeText(context, "onHeadsetJackOn", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onHeadsetJackOff() {
            Toast.makeText(context, "onHeadsetJackOff", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResponse(int msgType, Object data, BluetoothDevice device) {
            // Every reply type is logged before dispatch, including those forwarded unchanged.
            Log.i("Smit", "msgType: " + msgType);
            JSONObject jsonObject;
            // Only the device info, auth and sync replies are intercepted for the handshake; all
            // other types fall to the default branch and go to the listener as they are.
            switch (msgType) {
                case MSG_TYPE_DEVICE_INFO:
                case MSG_TYPE_MPOS_DEVICE_INFO:
                    // During a connect task the device info starts the auth / key sync handshake
                    if (taskState == TASK_CONNECT || taskState == TASK_CONNECT_BY_AUDIO) {
                        try {
                            // data must be a JSON string with a "device_sn" key. A non-string
                            // value or a missing key is caught below, only the stack trace is
                            // printed, and no auth request is sent, so the handshake stops
                            // silently.
                            jsonObject = new JSONObject((String) data);
                            deviceSn = jsonObject.getString("device_sn");
                            Log.i(Smit.class.getSimpleName(), "Device sn:" + deviceSn);
                            // The serial number is stored in the field first because syncWorkKey,
                            // one step later, reads it from there.
                            deviceAuth(deviceSn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (listener != null)
                        listener.onResponse(msgType, data);
                    break;
                case MSG_TYPE_DEVICE_AUTH:
                    if (taskState == TASK_CONNECT || taskState == TASK_CONNECT_BY_AUDIO) {
                        try {
                            jsonObject = new JSONObject((String) data);
                            // Only the status "00" continues to key sync. Any other status is
                            // delivered to the listener as a MSG_TYPE_SYNC_WKEY reply carrying the
                            // auth data, so the caller sees a failed auth as a failed sync.
                            if (jsonObject.getString("status").equals("00")) {
                                Log.i(Smit.class.getSimpleName(), "Device auth success");
                                syncWorkKey();
                            } else {
                                if (listener != null)
                                    listener.onResponse(MSG_TYPE_SYNC_WKEY, data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (listener != null)
                        listener.onResponse(msgType, data);
                    break;
                case MSG_TYPE_SYNC_WKEY:
                    // This is set on every sync reply. A failed sync during an ALL_ENCRYPT connect
                    // clears it again below.
                    connected = true;
                    // During a Bluetooth connect, only WORK_MODE_ALL_ENCRYPT checks the status and
                    // reports the device. In other modes the reply sets connected but nothing is
                    // forwarded.
                    if (taskState == TASK_CONNECT) {
                        if (workMode == WORK_MODE_ALL_ENCRYPT) {
                            try {
                                jsonObject = new JSONObject((String) data);
                                // With status "00" the device stored in onDeviceConnected or
                                // connect is reported; if that path never ran, connectedDevice is
                                // still null.
                                if (jsonObject.getString("status").equals("00")) {
                                    if (listener != null) {
                                        listener.onDeviceConnected(connectedDevice);
                                    }
                                    Log.i(Smit.class.getSimpleName(), "Sync Wkey success");
                                } else {
                                    connected = false;
                                    Log.e(Smit.class.getSimpleName(), "Sync Wkey failed");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (taskState == TASK_CONNECT_BY_AUDIO) {
                        // The audio connect path calls onAudioConnected without reading the status
                        // in the reply.
                        if (audioListener != null)
                            audioListener.onAudioConnected();
                    } else {
                        // Outside a connect task, a sync reply is forwarded like any other
                        // response, but it still sets connected above.
                        if (listener != null)
                            listener.onResponse(msgType, data);
                    }
                    break;
                default:
                    if (listener != null)
                        listener.onResponse(msgType, data);
                    break;
            }
        }

        @Override
        public void onScanFinished(List<BluetoothDevice> devices) {
            if (listener != null)
                listener.onScanFinished(devices);
        }

        // Tick events from Pos are ignored and have no counterpart on OnSmitListener.
        @Override
        public void onTick(int second, boolean swipe, boolean ready) {

        }
    };

    /**
     * The callbacks the caller implements. Apart from the handshake replies that Smit consumes,
     * onResponse receives the raw data object from Pos for each reply type.
     */
    public interface OnSmitListener {
        void onScanFinished(List<BluetoothDevice> devices);

        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnect(BluetoothDevice device);

        void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device);

        void onResponse(int msgType, Object response);

        void onError(int code, String message);
    }

    /**
     * Callbacks for the audio connect path, set separately from OnSmitListener.
     */
    public interface OnSmitAudioListener {
        void onAudioConnected();

        void onAudioDisconnected();
    }

    /**
     * This constructor builds the settings JSON by concatenation with SPP protocol and ALL_ENCRYPT
     * work mode. For example, encryptType 1 and key "ABC" give
     * {"protocol_type":0,"work_mode":3,"encrypt_type":{"type":1,"key":"ABC"}}. The key is inserted
     * without escaping, so it must not contain quotes or backslashes.
     */
    public Smit(Context context, int encryptType, String key) {
        String deviceSetJson = "{\"protocol_type\":" + 0 +
                ",\"work_mode\":" + 3 +
                ",\"encrypt_type\":{\"type\":" + encryptType +
                ",\"key\":\"" + key +
                "\"}}";
        initialize(context, deviceSetJson);
    }

    public Smit(Context context) {
        // Concatenating null writes the four characters null inside the quotes, so Pos receives
        // the string "null" as the key together with ENCRYPT_TYPE_NONE.
        String deviceSetJson = "{\"protocol_type\":" + 0 +
                ",\"work_mode\":" + 3 +
                ",\"encrypt_type\":{\"type\":" + ENCRYPT_TYPE_NONE +
                ",\"key\":\"" + null +
                "\"}}";
        initialize(context, deviceSetJson);
    }

    /**
     * The caller's JSON is passed through unchanged; only its "work_mode" is read here, and the
     * rest is interpreted by Pos.
     */
    public Smit(Context context, String deviceSetJson) {
        initialize(context, deviceSetJson);
    }

    /**
     * workMode is parsed before Pos is built, and posListener is attached at once, so Pos events
     * reach the adapter even before setOnSmitListener; they are simply dropped while listener is
     * null.
     */
    private void initialize(Context context, String deviceSetJson) {
        this.context = context;
        try {
            JSONObject jsonObject = new JSONObject(deviceSetJson);
            // A parse failure leaves workMode at WORK_MODE_ALL_ENCRYPT, but Pos is still
            // constructed from the same string below.
            workMode = jsonObject.getInt("work_mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pos = new Pos(context, deviceSetJson);
        pos.setOnPosListener(posListener);
    }

    /**
     * The headset state is read from the audio component inside Pos.
     */
    public boolean isHeadsetJackOn() {
        return pos.getAudio().isHeadsetPlugged();
    }

    public int getCommunicationMode() {
        return pos.getCommunicationMode();
    }

    public void setCommunicationMode(int communicationMode) {
        pos.setCommunicationMode(communicationMode);
    }

    public boolean isConnected() {
        return connected;
    }

    public Pos getPos() {
        return pos;
    }

    public BluetoothHelper getBluetooth() {
        return pos.getBluetooth();
    }

    /**
     * Passing four nulls leaves the choice of GATT service and characteristic UUIDs to Pos.
     */
    public void start() {
        pos.start(null, null, null, null);
    }

    public void start(String serviceUuid, String writeCharacteristicUuid, String readCharacteristicUuid, String notifyCharacteristicUuid) {
        pos.start(serviceUuid, writeCharacteristicUuid, readCharacteristicUuid, notifyCharacteristicUuid);
    }

    /**
     * The port is opened only for a non-null parameter and a timeout of zero or more; otherwise
     * false is returned and taskState is left unchanged. The UART task state is not a connect
     * state, so replies on this link reach the listener directly.
     */
    public boolean openUart(String parameter, int timeout) {
        boolean result = false;
        if (parameter != null && timeout >= 0) {
            taskState = TASK_CONNECT_BY_SERIAL_UART;
            result = pos.openUart(parameter, timeout);
        }
        return result;
    }

    public boolean closeUart(String usb_name) {
        return pos.closeUart(usb_name);
    }

    public void stop() {
        pos.stop();
    }

    /**
     * Pos is stopped before restarting with the new UUIDs, so the new values take effect on a
     * fresh start.
     */
    public void changUUID(String serviceUuid, String writeCharacteristicUuid, String readCharacteristicUuid, String notifyCharacteristicUuid) {
        pos.stop();
        pos.start(serviceUuid, writeCharacteristicUuid, readCharacteristicUuid, notifyCharacteristicUuid);
    }

    /**
     * Scanning starts only when Pos reports it is prepared. Results arrive later through
     * onFoundDevice and onScanFinished, so true means only that the scan was started.
     */
    public boolean scan() {
        boolean result;
        if (pos.isPrepared()) {
            pos.scan();
            result = true;
        } else
            result = false;
        return result;
    }

    public void cancelScan() {
        pos.cancelScan();
    }

    /**
     * Setting taskState first makes the device info, auth and sync replies that follow drive the
     * handshake instead of going to the listener.
     */
    public void connect(BluetoothDevice device) {
        taskState = TASK_CONNECT;
        setCommunicationMode(COMMUNICATION_MODE_BLUETOOTH);
        pos.setSelectedDevice(device);
        // Already connected: skip the link setup and go straight to the device info request
        if (pos.getBluetooth().isConnected(device.getAddress())) {
            // If the link is already up, ALL_ENCRYPT and ONLY_MPOS restart the handshake from
            // device info. Other modes send nothing, so no onDeviceConnected follows in that case.
            switch (workMode) {
                case WORK_MODE_ALL_ENCRYPT:
                    connectedDevice = device;
                    pos.exec(MSG_TYPE_DEVICE_INFO, null);
                    break;
                case WORK_MODE_ONLY_MPOS:
                    pos.exec(MSG_TYPE_MPOS_DEVICE_INFO, null);
                    break;
                default:
                    break;
            }
        } else {
            // For a new link, the handshake resumes in posListener.onDeviceConnected once Pos
            // reports the connection.
            pos.connect(device);
        }
    }

    public void disconnect(String macAddress) {
        pos.disconnect(macAddress);
    }

    /**
     * Passing null leaves it to Pos which connection to close.
     */
    public void disconnect() {
        pos.disconnect(null);
    }

    /**
     * The Pos result is mapped so that -1 gives SMIT_NO_ERROR, 6 gives
     * SMIT_ERROR_AUDIO_HEADSET_JACK_OFF and any other value gives SMIT_FAIL. taskState is set
     * before the call so that the replies it triggers are handled as an audio connect.
     */
    public int connectByAudio() {
        int result = SMIT_FAIL;
        taskState = TASK_CONNECT_BY_AUDIO;
        switch (pos.connectByAudio()) {
            case -1:
                result = SMIT_NO_ERROR;
                break;
            case 6:
                result = SMIT_ERROR_AUDIO_HEADSET_JACK_OFF;
                break;
        }
        return result;
    }

    /**
     * Resetting taskState means a call made while a connect handshake is still running causes the
     * remaining auth and sync replies to go straight to the listener. The string returned by Pos
     * is passed back unchanged.
     */
    public String exec(int type, Object data) {
        taskState = TASK_NONE;
        return pos.exec(type, data);
    }

    /**
     * The request JSON carries a random_num field and the serial number, inserted without
     * escaping. The message type switches only for WORK_MODE_ONLY_SERVER.
     */
    private void deviceAuth(String sn) {
        int msgType = MSG_TYPE_DEVICE_AUTH;
        switch (workMode) {
            case WORK_MODE_ONLY_SERVER:
                msgType = MSG_TYPE_SERVER_DEVICE_AUTH;
                break;
        }
        pos.exec(msgType, "{\"random_num\":8,\"device_sn\":\"" + sn + "\"}");
    }

    /**
     * The request asks for PIN, MAC and encryption keys for the stored deviceSn. ONLY_MPOS and
     * ONLY_SERVER modes send it as a server key update instead of MSG_TYPE_SYNC_WKEY.
     */
    private void syncWorkKey() {
        int msgType = MSG_TYPE_SYNC_WKEY;
        String sWkeyRequest = "{\"pin_key_request\":17,\"mac_key_request\":18,\"encrypt_key_request\":19," +
                "\"device_sn\":\"" + deviceSn + "\"}";
        switch (workMode) {
            case WORK_MODE_ONLY_MPOS:
            case WORK_MODE_ONLY_SERVER:
                msgType = MSG_TYPE_SERVER_UPDATE_KEY_ONLINE;
                break;
        }
        pos.exec(msgType, sWkeyRequest);
    }

    /**
     * posListener is registered again, which is the same object initialize already set. Passing
     * null stops forwarding, because each callback checks listener.
     */
    public void setOnSmitListener(OnSmitListener listener) {
        pos.setOnPosListener(posListener);
        this.listener = listener;
    }

    /**
     * Only the audio connect path uses this listener; it may stay null.
     */
    public void setOnSmitAudioListener(OnSmitAudioListener audioListener) {
        this.audioListener = audioListener;
    }
}
