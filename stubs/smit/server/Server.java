/*
 * Stand-in for the SMIT SDK's server link object (smit.server.Server, a vendor library not to be had
 * here). It holds the listener that LibServer hands what the server sends.
 */
package smit.server;

import unnamed.DataListener;

public class Server
{
	DataListener listener;

	public void setOnServerListener(DataListener listener)
	{
		this.listener = listener;
	}
}
