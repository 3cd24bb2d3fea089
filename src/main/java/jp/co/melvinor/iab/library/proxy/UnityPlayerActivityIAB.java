/*
 * Unity activity that passes each activity result to the billing proxy first and uses the normal
 * handling only when the proxy does not take it. It shuts the billing proxy down before the
 * activity is destroyed, and a static method asks the user to make the device Bluetooth
 * discoverable.
 */
package jp.co.melvinor.iab.library.proxy;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerActivityIAB extends UnityPlayerActivity
{
	private static final String TAG = "UnityPlayerActivityIAB";
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if( !UnityProxyMelvinorIAB.HandleActivityResult( requestCode, resultCode, data ) ){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void onDestroy()
	{
		// Releases the billing helper before the Unity activity itself is torn down.
		UnityProxyMelvinorIAB.Destroy();		
	
		super.onDestroy();
	}


	public static void EnableBluetoothDiscoverable()
	{
		// Runs on the UI thread of Unity's current activity and asks the system to make the device
		// discoverable for 300 seconds.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				UnityPlayer.currentActivity.startActivity(discoverableIntent);
			}
		});
	}

}
