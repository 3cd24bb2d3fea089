/*
 * Receives Bluetooth discovery broadcasts for BluetoothLibrary, which registers it during a
 * search. Each found device is passed to the library's onDeviceFound. Other actions, such as
 * discovery starting or finishing, are only logged.
 */
package jp.co.melvinor.bt.library;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver {
	
	private BluetoothLibrary mParent = null;
	
	public void setParent( BluetoothLibrary Parent )
	{
		mParent = Parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are ignored until setParent has been called.
		if( mParent != null )
		{
			String action = intent.getAction();
	
			Log.d("BluetoothReceiver", "ACTION : " + action); /* for DEBUG */
	
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device
					= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				Log.d("BluetoothReceiver",  "ACTION_FOUND : " + name ); /* for DEBUG */
				// The library adds the device to its list and reports its index and name to its
				// listener.
				mParent.onDeviceFound( device );
			}
		}
	}
}
