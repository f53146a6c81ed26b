/*
 * Loads the native smitsdk library and exposes its calls, which take and return byte frames.
 * parseFrame splits a returned frame into a Packet so that callers can switch on the message type
 * and forward the payload.
 */
package smit.app.lib;

import android.util.Log;

public class LibSmitApp {
    static {
        System.loadLibrary("smitsdk");
    }

    public native boolean init(String msg);

    public native byte[] request(int code,byte[] data);

    public native byte[] responseServer(byte[] data);//from server
    public native byte[] responseMpos(byte[] data);//from mpos

    // A frame is a 4-byte code, a 4-byte message type and the payload.
    public Packet parseFrame(byte[] data){
        Packet packet=null;
        // Null input or input under 8 bytes gives null. Exactly 8 bytes gives an empty payload,
        // and a 10-byte input gives a 2-byte payload copied from offset 8.
        if(data!=null&&data.length>=8){
            byte[] code_bytes=new byte[4];
            byte[] type_bytes=new byte[4];
            byte[] payload_bytes=new byte[data.length-8];
            System.arraycopy(data,0,code_bytes,0,4);
            System.arraycopy(data,4,type_bytes,0,4);
            System.arraycopy(data, 8, payload_bytes, 0, data.length - 8);

            int code=TypeConvert.bytesToInt(code_bytes);
            int type=TypeConvert.bytesToInt(type_bytes);
            Log.d("LibSmitApp", "code:" + code);
            Log.d("LibSmitApp", "msg type:" + type);
            packet=new Packet(code,type,payload_bytes);
        }

        return packet;
    }

    /**
     * Only parseFrame can build a Packet, because the constructor is private.
     */
    public class Packet{
        int code;
        int type;
        byte[] payload;
        private Packet(int code,int type,byte[] payload){
            this.code=code;
            this.type=type;
            this.payload=payload;
        }
        public int getType(){
            return type;
        }
        public byte[] getPayload(){
            return payload;
        }

    }
}
