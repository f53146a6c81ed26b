package unnamed;

/*
	【设备应答数据】(Pos.getResponseData)
 */
public final class ResponseData
{
	public final int deviceType;
	public final int hwVersion;
	public final int swVersion;
	public final byte[] data;

	public ResponseData(int deviceType, int hwVersion, int swVersion, byte[] data)
	{
		this.deviceType = deviceType;
		this.hwVersion = hwVersion;
		this.swVersion = swVersion;
		this.data = data;
	}
}
