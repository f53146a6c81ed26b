/*
 * Drives one serial device through LibUart. open starts a ReadThread that repeatedly calls recv on
 * the descriptor and posts each non-null chunk as a Message to a Handler; handleMessage then
 * passes the chunk to the ReceiveListener along with the stored device path and baud rate. send
 * writes on the caller's thread. running and readThread are volatile, so stopReader, called from
 * another thread, can end the loop. close stops the reader and forgets the descriptor only when
 * LibUart returns 0.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import smit.uart.lib.LibUart;

/*
    【串口连接器类】
	（负责打开、关闭串口，负责发送数据，负责投递接收数据）
	interface ReceiveListener - 侦听接口，用于返回所有串口收到的所有数据
	class ReadThread          - 封装后台串口数据接收的计算线程
*/
public final class UartConnection
{
    public interface ReceiveListener
    {
        void onData(String device, int baudRate, byte[] data);
    }

    public final class ReadThread extends Thread 
    {
        public void run() 
        {
            super.run();
            Message msg;
            // The readThread == this test makes a thread left over from an earlier open exit even
            // after a newer open sets running back to true.
            while (running && readThread == this)
            {
                // Until open stores a descriptor, the loop only re-checks its flags.
                if (fd != -1)
                {
                    // Each call asks for at most readBufferSize (512) bytes.
                    byte[] buf = uart.recv(fd, readBufferSize);
                    if(buf != null){
                        msg = handler.obtainMessage();
                        msg.obj =  buf;
                        handler.sendMessage(msg);    //将接收到的byte数组传送给主线程
                    }
                }
            }
        }
    }

    private volatile boolean running = false;       //线程运行标志 
    private byte[] lastData;                        //最后发送的字节数据
    private int baudRate = 9600;                    //串口波特率
    private int fd = -1;                            //串口文件描述符
    private int readBufferSize = 512;               //数据缓冲区字节数
    private String devicePath;                      //串口驱动文件绝对路径
    private volatile ReadThread readThread;         //后台读取数据线程（在run返回时线程被终止）
    private LibUart uart = new LibUart();           //libuart动态链接库
    private ReceiveListener listener;               //数据接收侦听器
    private long readTimeout = 1000;                //数据读取超时时长
    private boolean opened = false;                 //串口打开标志
    /**
     * Bound to the looper of the thread that constructed the connection, so listener callbacks run
     * on that thread, not on the reader.
     */
    private Handler handler = new Handler()
    { 
        public void handleMessage(Message msg) { 
            super.handleMessage(msg); 
            if (listener != null)
                listener.onData(devicePath, baudRate, (byte[])msg.obj);
        }       
    };  

    /*===================================================
    构造函数
    ===================================================*/
    public UartConnection()
    {
    }
    /**
     * The stored path is what UartManager.findPort matches and what the listener receives. open
     * uses its own arguments and does not change these fields.
     */
    public UartConnection(String device, int baudRate) 
    {
        this.devicePath = device;
        this.baudRate = baudRate;
    }

    /*===================================================
    对外接口
    ===================================================*/
    public int getFd(){
        return fd;
    }

    
    public String getDevicePath() {
        return devicePath;
    }

    //设置数据侦听器
    public void setListener(ReceiveListener listener)
    {
        this.listener = listener;
    }

    //打开串口
    public int open(String devicePath, int baudRate)
    {
         //关闭后台接收线程
        stopReader();
        // Reopening releases the previous descriptor before a new one is taken.
        if (fd != -1) {
            uart.close(fd);
            fd = -1;
        }

        //打开串口
        running = true;
        readThread = new ReadThread();
        readThread.start();
        fd = uart.open(devicePath, baudRate);
         // On failure the reader that was just started is stopped, and -1 is returned.
         if(fd == -1){
            stopReader();
        }
        return fd;
    }

    //关闭串口
    public int close()
    {
        //关闭后台接收线程和串口
        stopReader();
        int result = uart.close(fd);
        if(result == 0){
             fd = -1;
        }
        return result;
    }

    //发送数据
    //将data发送给相应的串口，返回发送结果
    public int send(byte[] data)
    {
        lastData = data;
        return uart.send(fd, data);
    }

    /*===================================================
    私有函数
    ===================================================*/
    //关闭后台接收线程
    private void stopReader()
    {
         //终止接收线程
        running = false;

        //结束后台数据接收线程
        if (null != readThread)
        {
            readThread.interrupt();
            // Once the field is cleared, the old thread's readThread == this test fails, so it
            // leaves its loop.
            readThread = null;
        }
    }
}
