/*
 * Stand-in for the SMIT serial-port library (smit.uart.lib.LibUart, native libuart, not to be had
 * here): opens the serial device file and reads and writes it with plain file I/O. It cannot set the
 * baud rate, so the port keeps the rate it was given outside the app.
 */
package smit.uart.lib;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LibUart
{
	private final Map<Integer, RandomAccessFile> ports = new HashMap<Integer, RandomAccessFile>();
	private int nextFd = 1;

	//the port's number (from 1), or -1
	public synchronized int open(String path, int baudRate)
	{
		try
		{
			ports.put(nextFd, new RandomAccessFile(path, "rw"));
			return nextFd++;
		}
		catch (IOException e)
		{
			Log.e("LibUart", "open " + path + " fail: " + e.getMessage());
			return -1;
		}
	}

	//up to size bytes; null, after a short wait, when none came
	public byte[] recv(int fd, int size)
	{
		RandomAccessFile port = port(fd);
		try
		{
			byte[] buf = new byte[size];
			int n = port == null ? -1 : port.read(buf);
			if (n > 0)
				return Arrays.copyOf(buf, n);
		}
		catch (IOException e)
		{
			Log.e("LibUart", "recv fail: " + e.getMessage());
		}
		SystemClock.sleep(50);
		return null;
	}

	//0 when closed
	public synchronized int close(int fd)
	{
		RandomAccessFile port = ports.remove(fd);
		try
		{
			if (port == null)
				return -1;
			port.close();
			return 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	//the bytes written, or -1
	public int send(int fd, byte[] data)
	{
		RandomAccessFile port = port(fd);
		try
		{
			if (port == null)
				return -1;
			port.write(data);
			return data.length;
		}
		catch (IOException e)
		{
			Log.e("LibUart", "send fail: " + e.getMessage());
			return -1;
		}
	}

	private synchronized RandomAccessFile port(int fd)
	{
		return ports.get(fd);
	}
}
