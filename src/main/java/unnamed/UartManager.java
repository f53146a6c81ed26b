/*
 * Keeps UartConnection objects keyed by device path and routes every connection's data through one
 * forwarder to a single ManagerListener. open reuses the connection already listed for a path or
 * creates a new one, and registers it only after a successful open. close removes a connection
 * only when its close returns 0. current points to the connection most recently opened with
 * success.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
	【串口连接器管理类】
	（支持多个串口的同时打开，支持所有串口数据的统一侦听接收）
	interface ManagerListener - 侦听接口，用于返回所有串口数据
*/
public final class UartManager
{
	public interface ManagerListener
	{
		void onData(String device, int baudRate, byte[] data);
	}
	
	private List<UartConnection> ports = new ArrayList<UartConnection>();   //串口连接器列表
	
	private ManagerListener listener;
    private UartConnection current;                                         //最后打开的串口连接器

	/**
	 * One forwarder is shared by all connections, and it reads listener at delivery time, so
	 * calling setListener after ports are open still takes effect.
	 */
	private final UartConnection.ReceiveListener forwader = new UartConnection.ReceiveListener() 
	{
        @Override
        public void onData(String device, int baudRate, byte[] data) 
        {
            if (listener != null)
                listener.onData(device, baudRate, data);
        }
    };


	/*===================================================
	对外接口
	===================================================*/
    //设置数据侦听器
    public void setListener(ManagerListener listener)
    {
        this.listener = listener;
    }


    //打开串口
    public boolean open(String devicePath, int baudRate)
    {
        boolean flag = false;
        int fd = -1;
		UartConnection connection = findPort(devicePath);
		if (connection == null)
			connection = new UartConnection(devicePath, baudRate);

		fd = connection.open(devicePath, baudRate);
		Log.d("UartManager", "open fd:" + fd);
		// Only a descriptor above zero counts as success. The contains check stops a path that is
		// reopened from being listed or wired to the forwarder twice.
		if (fd > 0)
		{
			if (!ports.contains(connection))
			{
				connection.setListener(forwader);
				ports.add(connection);
			}
			current = connection;
			flag = true;
		}
        return flag;
    }

    //关闭串口
    public boolean close(String devicePath)
    {
		// A path that is not in the list is treated as closed, and the method returns true.
		UartConnection connection = findPort(devicePath);
        if (connection != null)
        {
            Log.d("UartManager", "close fd:" + connection.getFd());
            int err = connection.close();
            if (0 == err)
                ports.remove(connection);
            else
                return false;
        }
        return true;
    }

    //关闭所有串口
    public boolean allClosed()
    {
		// Stops at the first failed close and returns false, leaving later connections open.
		// Connections are not removed from the list here.
		for (UartConnection connection : ports)
        {
            int err = connection.close();
            if (0 != err)
                return false;
        }
        return true;
    }

	//返回最后打开的连接器
	public UartConnection getCurrent() { return current; }


	/*===================================================
	私有函数
	===================================================*/
	private UartConnection findPort(String devicePath)
	{
		UartConnection itemConnection = null;
        // A null path never matches. Otherwise the first connection whose path equals the argument
        // is returned.
        if (devicePath != null)
        {
			for (UartConnection connection : ports)
				if (connection.getDevicePath().equals(devicePath))
				{
					itemConnection = connection;
					break;
				}
		}
		return itemConnection;
	}
}
