/*
 * Stand-in for the SMIT SDK's server library (smit.server.LibServer, native, not to be had here): a
 * plain TCP link to each server. initServer takes {"ip","port"}, initTMSServer {"tmsip","tmsport"};
 * send and sendtms write the bytes as they are (the SMIT library has already framed them) and each
 * block read back goes to that Server's listener.
 */
package smit.server;

import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LibServer
{
	private static Link main;
	private static Link tms;

	public static void initServer(Server server, String json)
	{
		main = link(server, json, "ip", "port");
	}

	public static void initTMSServer(Server server, String json)
	{
		tms = link(server, json, "tmsip", "tmsport");
	}

	public static void send(byte[] data)
	{
		if (main != null)
			main.send(data);
	}

	public static void sendtms(byte[] data)
	{
		if (tms != null)
			tms.send(data);
	}

	private static Link link(Server server, String json, String hostKey, String portKey)
	{
		try
		{
			JSONObject config = new JSONObject(json);
			return new Link(server, config.getString(hostKey), config.getInt(portKey));
		}
		catch (Exception e)
		{
			Log.e("LibServer", "bad config: " + json);
			return null;
		}
	}

	//connects on the first send and keeps the connection; a failed one is dropped and redialled
	private static final class Link
	{
		private final Server server;
		private final String host;
		private final int port;
		private final ExecutorService writer = Executors.newSingleThreadExecutor();
		private Socket socket;

		Link(Server server, String host, int port)
		{
			this.server = server;
			this.host = host;
			this.port = port;
		}

		void send(final byte[] data)
		{
			writer.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						if (socket == null || socket.isClosed())
							open();
						socket.getOutputStream().write(data);
					}
					catch (IOException e)
					{
						Log.e("LibServer", host + ":" + port + " send fail: " + e.getMessage());
						close(socket);
					}
				}
			});
		}

		private void open() throws IOException
		{
			final Socket s = new Socket(host, port);
			socket = s;
			new Thread("LibServer " + host)
			{
				public void run()
				{
					byte[] buf = new byte[4096];
					try
					{
						InputStream in = s.getInputStream();
						int n;
						while ((n = in.read(buf)) >= 0)
						{
							if (n > 0 && server.listener != null)
								server.listener.onData(Arrays.copyOf(buf, n));
						}
					}
					catch (IOException e)
					{
						Log.e("LibServer", host + ":" + port + " read fail: " + e.getMessage());
					}
					close(s);
				}
			}.start();
		}

		private static void close(Socket s)
		{
			try
			{
				if (s != null)
					s.close();
			}
			catch (IOException e)
			{
				Log.e("LibServer", "close fail: " + e.getMessage());
			}
		}
	}
}
