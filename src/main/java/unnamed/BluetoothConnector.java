/*
 * At most one worker thread is current at a time (accepting, dialling or reading), and every
 * public state change cancels the others under the object's lock. An accepted or dialled socket
 * goes through connected(), which starts the reading thread and reports STATE_CONNECTED. A thread
 * that fails or stops reading calls ended(), which resets to STATE_NONE only if that thread is
 * still current. setState posts every change to the handler, so state messages reach it in the
 * order they were set.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/*
	【SPP连接器类】
	One RFCOMM (SPP) link: start() listens for a device to connect in, connect() dials out; once
	linked, a thread reads and write() sends. It reports to the handler: what 1 = state (arg1 one of
	STATE_*, obj the linked device), what 2 = bytes read (obj, arg1 their count), what 3 = bytes
	written (obj). A lost or failed link goes back to STATE_NONE.
 */
public final class BluetoothConnector
{
	/**
	 * The standard Serial Port Profile UUID, used both to listen and to dial.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final String TAG = "BluetoothConnector";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler handler;
	private int state = STATE_NONE;
	/**
	 * Sent as obj of every state message, so a STATE_NONE after a link still names the last linked
	 * device.
	 */
	private BluetoothDevice device;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public BluetoothConnector(Context context, Handler handler)
	{
		this.handler = handler;
	}

	public synchronized int getState()
	{
		return state;
	}

	//listen for a device to connect in
	public synchronized void start()
	{
		// Cancelling closes the old sockets so their threads fail; ended() then ignores them
		// because the fields no longer point to them.
		cancelThreads();
		setState(STATE_LISTEN);
		acceptThread = new AcceptThread();
		acceptThread.start();
	}

	public synchronized void stop()
	{
		cancelThreads();
		setState(STATE_NONE);
	}

	public void connect(String address)
	{
		connect(adapter.getRemoteDevice(address));
	}

	public synchronized void connect(BluetoothDevice device)
	{
		cancelThreads();
		this.device = device;
		setState(STATE_CONNECTING);
		connectThread = new ConnectThread(device);
		connectThread.start();
	}

	public void write(byte[] data)
	{
		ConnectedThread link;
		synchronized (this)
		{
			if (state != STATE_CONNECTED)
				return;
			// The thread is taken under the lock but written to outside it, so a slow write does
			// not hold up state changes; if the link is cancelled meanwhile, the write fails on
			// the closed socket and is only logged.
			link = connectedThread;
		}
		link.write(data);
	}

	private void setState(int state)
	{
		this.state = state;
		handler.obtainMessage(1, state, -1, device).sendToTarget();
	}

	private void cancelThreads()
	{
		if (acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread = null;
		}
		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
	{
		// Cleared without cancel because the dialling thread is the caller and its socket now
		// belongs to the reading thread; cancelling it would close that socket.
		connectThread = null;
		if (acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread = null;
		}
		this.device = device;
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		setState(STATE_CONNECTED);
	}

	//only the current thread's end goes back to STATE_NONE; one ended by stop() or a newer link is not told
	private synchronized void ended(Thread thread)
	{
		// After stop(), the cancelled reading thread still calls this, but the fields are already
		// null, so no second STATE_NONE is sent.
		if (thread == connectThread || thread == connectedThread || thread == acceptThread)
		{
			connectThread = null;
			connectedThread = null;
			acceptThread = null;
			setState(STATE_NONE);
		}
	}

	private static void close(Closeable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "close fail: " + e.getMessage());
		}
	}

	private final class AcceptThread extends Thread
	{
		private BluetoothServerSocket server;

		public void run()
		{
			try
			{
				server = adapter.listenUsingRfcommWithServiceRecord("SPP", SPP_UUID);
				// Blocks until a device connects in; cancel() closes the server socket, which
				// makes this throw.
				BluetoothSocket socket = server.accept();
				synchronized (BluetoothConnector.this)
				{
					// If stop() or connect() replaced this thread while accept was returning, the
					// socket is closed instead of used.
					if (acceptThread == this)
					{
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				close(socket);
			}
			catch (Exception e)
			{
				Log.e(TAG, "accept fail: " + e.getMessage());
				ended(this);
			}
		}

		void cancel()
		{
			close(server);
			interrupt();
		}
	}

	private final class ConnectThread extends Thread
	{
		private final BluetoothDevice target;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice target)
		{
			this.target = target;
		}

		public void run()
		{
			try
			{
				// Discovery is cancelled first because it slows down an outgoing connection.
				adapter.cancelDiscovery();
				socket = target.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				synchronized (BluetoothConnector.this)
				{
					if (connectThread == this)
					{
						connected(socket, target);
						return;
					}
				}
				close(socket);
			}
			catch (Exception e)
			{
				Log.e(TAG, "connect fail: " + e.getMessage());
				close(socket);
				ended(this);
			}
		}

		void cancel()
		{
			close(socket);
		}
	}

	private final class ConnectedThread extends Thread
	{
		private final BluetoothSocket socket;

		ConnectedThread(BluetoothSocket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			byte[] buffer = new byte[1024];
			try
			{
				InputStream in = socket.getInputStream();
				int count;
				// A return of -1 (end of stream) ends the loop as an exception does; a count of 0
				// sends nothing.
				while ((count = in.read(buffer)) >= 0)
				{
					// Each message gets its own copy because the buffer is overwritten by the next
					// read.
					if (count > 0)
						handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "link lost: " + e.getMessage());
			}
			close(socket);
			ended(this);
		}

		void write(byte[] data)
		{
			try
			{
				OutputStream out = socket.getOutputStream();
				out.write(data);
				out.flush();
				// Reported only after the bytes were written and flushed.
				handler.obtainMessage(3, -1, -1, data).sendToTarget();
			}
			catch (IOException e)
			{
				Log.e(TAG, "write fail: " + e.getMessage());
			}
		}

		void cancel()
		{
			close(socket);
		}
	}
}
