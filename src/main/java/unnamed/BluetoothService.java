/*
 * Keeps a Bluetooth link to one remote device and relays its data and status to listeners. The
 * object is an Android Handler bound to the thread that builds it. It is also the Runnable of a
 * poll thread that wakes every pollInterval ms, re-enables the adapter when needed, tracks adapter
 * on/off changes and sends itself a heartbeat. handleMessage re-checks the connector on every
 * message and turns state (1), read (2) and write (3) messages into listener calls. A pairing
 * receiver, registered by start() and removed by stop(), bonds incoming requests through
 * PairingHelper and then connects.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

public final class BluetoothService extends Handler implements Runnable {
    /**
     * Set only by connect(BluetoothDevice) once checkBluetoothAddress passes; the poll loop and
     * the delayed pairing retry read it.
     */
    private String deviceAddress;
    private Thread pollThread;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * enableRetries counts polls with the adapter off; every maxEnableRetries-th such poll calls
     * enable(), so with 1000 ms polls that is about once every 5 s.
     */
    private int enableRetries = 0;
    private int maxEnableRetries = 5;
    private int bondTimeout = 15;
    private String pin = "";

    private boolean adapterOn = false;
    private boolean bondPending = false;
    private boolean autoEnable = true;
    private boolean running = true;
    private boolean connected = false;

    private int pollInterval = 1000;
    private int pendingCount = 0;

    private BluetoothConnector connector;
    private DataListener dataListener;
    private StatusListener statusListener;
    private ConnectionListener connectionListener;
    private PairingListener pairingListener;

    private Context context;

    /**
     * Static, so shared by every instance: adapterEnabled holds the adapter state seen on the
     * previous poll and drives the on/off callbacks, and pairingActive mirrors whether the adapter
     * is on.
     */
    public static boolean pairingActive = false;
    public static boolean adapterEnabled = false;
        
    public BluetoothService(Context context) {
        this.context = context;
        this.pollThread = new Thread(this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();        
        this.connector = new BluetoothConnector(context, this);
    }

    public static void ensureReady() {
    }

    public static void ensureIdle() {
    }

    /**
     * Starts the poll loop, the connector's accept side and the pairing receiver once until the
     * next stop(); a new poll thread takes over from a stopped one. It also asks the adapter to
     * enable if it is off.
     */
    public final void start() {
        // start thread
        if(!this.pollThread.isAlive() || !this.running) {
            this.running = true;
            this.pollThread = new Thread(this);
            this.pollThread.start(); 
            this.startAcceptThread();            
            this.context.registerReceiver(this.pairingReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        }
        if(this.bluetoothAdapter != null && !this.bluetoothAdapter.isEnabled()) {
            // BluetoothAdapter.enable() is asynchronous; the poll loop sees the outcome on a later
            // pass.
            this.bluetoothAdapter.enable(); 
        }
    }

    /**
     * The poll thread exits after its current sleep, and the pairing receiver is unregistered.
     * Clearing the address stops both the bonded-then-connect step and the delayed pairing retry.
     */
    public final void stop() {
        this.deviceAddress = null;
        this.connector.stop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // happens only while the poll thread started together with the registration is still
        // running.
        if (this.running && this.pollThread.isAlive()) {
            this.context.unregisterReceiver(this.pairingReceiver);
        }
        this.running = false;
    }

    public final void run() {
        // The identity check lets start() hand over to a new thread: an older thread exits at its
        // next check once pollThread points elsewhere.
        while (this.running == true && this.pollThread == Thread.currentThread()) {           
            try {
                // An interrupt only ends this sleep early; the loop goes on.
                Thread.sleep(this.pollInterval);
            } catch(Exception e) {

            }

            Message state = obtainMessage();
            // what 0 is a plain heartbeat, and it becomes 1 when the adapter is off and
            // auto-enable is on. Because arg1 stays 0, handleMessage then takes it as a state-none
            // change and marks the link down.
            state.what = 0;

            if(bluetoothAdapter != null) {
                if(!bluetoothAdapter.isEnabled()) {
                    // enable adapter
                    if(!bluetoothAdapter.isEnabled() && autoEnable) {
                        state.what = 1;
                        enableRetries++;
                        if (enableRetries >= maxEnableRetries) {
                            bluetoothAdapter.enable();
                            enableRetries = 0;
                        }
                    }
                }
            } else {
                // With no adapter the loop keeps running and logs this once per poll.
                if (this.statusListener != null) {
                    post(new Runnable() {
                        public void run() {
                            statusListener.onLog("Bluetooth is not supported.");
                        }
                    });
                }
            }

            // connect once the pending device is bonded
            if(BluetoothAdapter.checkBluetoothAddress(this.deviceAddress)) {
                boolean paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.deviceAddress).getBondState() == BluetoothDevice.BOND_BONDED;
                if (paired && this.bondPending) {
                    connector.connect(this.deviceAddress);
                    this.bondPending = false;
                }
            }

            // Compares the adapter with the previous poll's adapterEnabled so that onAdapterOff or
            // onAdapterOn fires once per change, posted to this handler's thread; turning on also
            // starts the connector again if it sits in state 0.
            if(bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {    
                    this.adapterOn = false;    
                    pairingActive = false;                 
                    if (adapterEnabled == true && this.connectionListener != null) {                        
                        post(new Runnable() {
                            public void run() {
                                connectionListener.onAdapterOff();
                            }
                        });
                    }                    
                    adapterEnabled = false;
                } else {
                    pairingActive = true;    
                    // if adapter switch from off to on
                    if (adapterEnabled == false) {
                        this.startAcceptThread();

                        if (this.connectionListener != null) {
                            post(new Runnable() {
                                public void run() {
                                    connectionListener.onAdapterOn();
                                }
                            });
                        }
                    }
                    adapterEnabled = true;
                    this.adapterOn = true;                    
                }
            }
          
            state.obj = state;             
            this.sendMessage(state);
        }       

    }

    /**
     * Every message, heartbeats included, first reports pollInterval and re-checks the connector:
     * any state but 3 clears connected and fires onConnectionLost once if the link had been up, so
     * a dropped link shows within one poll.
     */
    public final void handleMessage(Message msg) {
        if (statusListener != null) {
            statusListener.onStateChanged(pollInterval);
        }
        if(connector.getState() != 3) { // connected
            if (this.connected == true && this.connectionListener != null) {
                this.connectionListener.onConnectionLost(); 
            }
            this.connected = false;
        }
        switch(msg.what) {
            case 1:
                // For what 1, arg1 is the connector state: 0 none, 1 listen, 2 connecting, 3
                // connected.
                switch(msg.arg1) {
                case 0:
                    this.connected = false;
                    if (statusListener != null) {
                        statusListener.onLog("message state change: state none");
                    }
                    break;
                case 3: // connected
                    this.connected = true;
                    if (statusListener != null) {
                        statusListener.onLog("message state change: state connected");
                    }
                    if (this.connectionListener != null) {
                        this.connectionListener.onConnected();                        
                    }
                    break;
                case 2: //connecting
                    this.connected = false;
                    if (statusListener != null) {
                        statusListener.onLog("message state change: state connecting");
                    }
                    break;
                case 1://listen
                    if (this.connected == true && this.connectionListener != null) {
                        this.connectionListener.onConnectionLost(); 
                    }
                    this.connected = false;
                    if (statusListener != null) {
                        statusListener.onLog("message state change: state listen");
                    }
                    break;
                default:
                }
                break;
                case 2:
                byte[] readBuf;

                // For what 2, obj is the read buffer and arg1 the number of valid bytes, and only
                // those are copied; e.g. arg1 4 of a 1024-byte buffer yields 4 bytes.
                readBuf = (byte[]) msg.obj;
                byte[] trimbyte = new byte[msg.arg1];
                System.arraycopy(readBuf, 0, trimbyte, 0, msg.arg1);
                if (statusListener != null) {
                    statusListener.onLog("Read: " + this.toHex(trimbyte, true));
                }  
                dataListener.onData(trimbyte);   
                break;
                case 3:
                byte[] writeBuf;

                // For what 3, obj is the written buffer, which is only logged.
                writeBuf = (byte[]) msg.obj;
                if (statusListener != null) {
                    statusListener.onLog("Write: " + this.toHex(writeBuf, true));
                } 
                break;
        }
    }

    public final void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Gives two uppercase hex digits per byte, each followed by a space, e.g. {0x0A, (byte) 0xFF}
     * becomes "0A FF "; the & 0xFF keeps negative bytes within 00 to FF.
     */
    private static String toHex(byte[] b, boolean space)
    {
        String result = "";
        for (int i=0; i < b.length; i++)
        {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1)
            {
                hex = '0' + hex;
            }
            result += hex.toUpperCase() + " ";
        }
        return result;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isAdapterOn() {
        return adapterOn;
    }

    public final void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Turns automatic enabling off for good; the poll loop then never calls enable() by itself.
     */
    public final void disableAutoEnable(boolean enable) {
        this.autoEnable = false;
    }

    /**
     * Remembers the address before connecting so that the poll loop and the pairing retry can
     * reach it again; an invalid address does nothing.
     */
    public final void connect(BluetoothDevice device) {
        String address = device.getAddress();
        if(BluetoothAdapter.checkBluetoothAddress(address)) {
            this.deviceAddress = address;
            this.connector.connect(device); 
        }
    }

    private void startAcceptThread() {
        // Starts the connector only from state 0; in the other states it is already listening,
        // connecting or connected.
        if(connector.getState() == 0) {
            connector.start();
        }
    }

    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Clearing the address first stops later reconnects to it; the connector is then stopped and
     * started again, which drops the current link.
     */
    public final void disconnect() {
        this.deviceAddress = null;
        this.connector.stop();
        this.connector.start();
    }

    public final void send(byte[] buffer) {
        // Sends only in state 3 with a non-empty buffer; otherwise it logs or does nothing, and
        // nothing is kept for later.
        if(connector.getState() != 3) {// connected
            if (this.statusListener != null) {
                this.statusListener.onLog("Message sent failed,device havn't connected");
            }
        } else {
           if (buffer.length > 0) {
                this.connector.write(buffer);
           }           
        }
    }

    public interface StatusListener {
        public void onStateChanged(int interval);
        public void onLog(String message);       
    }
    public interface DataListener {
        public void onData(byte[] buffer);
    }
    public interface ConnectionListener {
        public void onConnected();
        public void onConnectionLost();
        public void onAdapterOff();
        public void onAdapterOn();        
    }

    public interface PairingListener {
        public void onBondSuccess(BluetoothDevice device);
        public void onBondFailed(BluetoothDevice device);       
    }
    
    /**
     * Runs on the main thread for each pairing-request broadcast. On success it connects, which
     * also records the device's address. On failure, a retry 5 s later connects to whatever
     * address is remembered by then: this device, an earlier one, or none if stop or disconnect
     * cleared it.
     */
    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {   
            PairingHelper helper = new PairingHelper();
            PairingHelper.PairingResult result = helper.parsePairingRequest(context, intent, pin);
            BluetoothDevice device = result.getDevice();
            if (result == null || device == null) {
                return;
            }
            if (result.isSuccess()) {
                connect(device);
                if (pairingListener != null) {
                    pairingListener.onBondSuccess(result.getDevice());
                }
            } else {
                 if (statusListener != null) {
                    statusListener.onLog("Auto bond device: " 
                        + device.getAddress() + " failed");
                }
                // new Handler() binds to the receiver's Looper, so the delayed retry runs on that
                // thread.
                final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {                        
                        if(BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                            connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress)); 
                        } else {
                            if (statusListener != null) {
                                statusListener.onLog("Mac address is not right");
                            }
                        }
                    }
                }, 5000);
                if (pairingListener != null) {
                    pairingListener.onBondFailed(result.getDevice());
                }
            }
        }
    };
    
}
