/*
 * Static facade that Unity scripts call to reach a single BluetoothLibrary. Setup creates one
 * instance bound to Unity's current activity and registers it as the library's observer. Each
 * static method forwards to a private method of the same name, which forwards to the library. When
 * Setup has not run or Destroy has cleared the instance, these calls return false or an empty
 * string, or do nothing. Library callbacks become UnitySendMessage calls to the game object named
 * at setup.
 */
package jp.co.melvinor.iab.library.proxy;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.co.melvinor.bt.library.BluetoothLibrary;

public class UnityProxyMelvinorBt implements BluetoothLibrary.ObserverListener
{
	private static final String TAG = "UnityProxyMelvinorBt";
	private static UnityProxyMelvinorBt mInstance = null;
	private BluetoothLibrary mLibrary = null;
	/**
	 * Name of the Unity game object that receives every callback message.
	 */
	private String mGameObject = "";

	
	/**
	 * Ignored while an instance exists; Destroy must run before a new Setup takes effect. Name is
	 * passed on to the library's setup.
	 */
	public static void Setup( String gameObject, String Name )
	{		
		if( mInstance == null ){
			mInstance = new UnityProxyMelvinorBt();
			mInstance.setup( UnityPlayer.currentActivity, gameObject, Name );
		}
	}
	
	
	private void setup( Activity activity, String gameObject, String Name )
	{
		mGameObject = new String( gameObject );
		
		mLibrary = new BluetoothLibrary();
		mLibrary.setup( activity, Name, this );
	}
	
	
	public static boolean IsBtEnable()
	{
		// Reports false both before Setup and after Destroy.
		return (mInstance == null) ? false : mInstance.isBtEnable();
	}

	
	private boolean isBtEnable()
	{
		return (mLibrary == null) ? false : mLibrary.isBtEnable();
	}

	public static boolean IsBtHostEnable()
	{
		return (mInstance == null) ? false : mInstance.isBtHostEnable();
	}

	
	private boolean isBtHostEnable()
	{
		return (mLibrary == null) ? false : mLibrary.isBtHostEnable();
	}

	
	public static boolean StartHostConnect()
	{
		return (mInstance == null) ? false : mInstance.startHostConnect();
	}

	
	private boolean startHostConnect()
	{
		return (mLibrary == null) ? false : mLibrary.startHostConnect();
	}

	
	public static boolean StartClientConnect( int device_id )
	{
		return (mInstance == null) ? false : mInstance.startClientConnect( device_id );
	}

	
	private boolean startClientConnect( int device_id )
	{
		return (mLibrary == null) ? false : mLibrary.startClientConnect( device_id );
	}

	
	public static boolean IsConnected()
	{
		return (mInstance == null) ? false : mInstance.isConnected();
	}

	
	private boolean isConnected()
	{
		return (mLibrary == null) ? false : mLibrary.isConnected();
	}

	
	public static void Disconnect()
	{
		if( mInstance != null ){
			mInstance.disconnect();
		}
	}

	
	private void disconnect()
	{
		if( mLibrary != null ){
			mLibrary.disconnect();
		}
	}

	
	public static boolean IsReadExist()
	{
		return (mInstance == null) ? false : mInstance.isReadExist();
	}

	
	private boolean isReadExist()
	{
		return (mLibrary == null) ? false : mLibrary.isReadExist();
	}

	
	public static String GetRead()
	{
		// Returns an empty string, not null, when there is no instance or library.
		return (mInstance == null) ? "" : mInstance.getRead();
	}

	
	private String getRead()
	{
		return (mLibrary == null) ? "" : mLibrary.getRead();
	}

	
	public static void Write( String message )
	{
		if( mInstance != null ){
			mInstance.write( message );
		}
	}

	
	private void write( String message )
	{
		if( mLibrary != null ){
			mLibrary.write( message );
		}
	}

	
	public static boolean StartBtSearch()
	{
		return (mInstance == null) ? false : mInstance.startBtSearch();
	}

	
	private boolean startBtSearch()
	{
		return (mLibrary == null) ? false : mLibrary.startBtSearch();
	}

	
	public static void StopBtSearch()
	{
		if( mInstance != null ){
			mInstance.stopBtSearch();
		}
	}

	
	private void stopBtSearch()
	{
		if( mLibrary != null ){
			mLibrary.stopBtSearch();
		}
	}


	/**
	 * Clearing mInstance lets a later Setup build a new library.
	 */
	public static void Destroy()
	{
		if( mInstance != null ){
			mInstance.destroy();
			mInstance = null;
		}
	}
	
	private void destroy()
	{
		if( mLibrary != null ){
			mLibrary.destroy();
			mLibrary = null;
		}
	}

	@Override
	public void onDeviceFound(int device_id, String name)
	{
		// Sends the id and name joined by a comma, for example device 3 named "Phone" gives
		// "3,Phone".
		UnityPlayer.UnitySendMessage( mGameObject, "OnDeviceFound", String.valueOf(device_id) + "," + name );
	}
	
	@Override
	public void onConnectResult(boolean result)
	{
		// The outcome is carried by the method name, and the argument is always empty.
		if (result) {
			UnityPlayer.UnitySendMessage( mGameObject, "OnConnectResultSuccess", "" );
		}
		else {
			UnityPlayer.UnitySendMessage( mGameObject, "OnConnectResultFail", "" );
		}
	}

}
