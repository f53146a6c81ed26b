package unnamed;

//接口 - 数据侦听
public interface DataListener
{
	/**
	 * Callback for one block of received bytes.
	 */
	void onData(byte[] data);
}
