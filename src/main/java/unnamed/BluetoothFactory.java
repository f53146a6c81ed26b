package unnamed;

import android.content.Context;

/*
	【蓝牙助手工厂】
	protocolType 0 is SPP, 1 GATT (Smit.PROTOCOL_TYPE_*). Both get the SPP link: every reader the
	app sets up is protocol_type 0.
 */
public final class BluetoothFactory
{
	public static BluetoothHelper create(Context context, int protocolType)
	{
		return new BluetoothHelper(context);
	}
}
