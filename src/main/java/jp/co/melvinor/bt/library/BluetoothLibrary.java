/*
 * Gives an Activity one Bluetooth interface for discovery, for hosting or joining one peer, and
 * for exchanging strings. setup must come first. It turns the radio on if needed, saves the
 * device's original name in the activity's preferences and renames the device to the info string.
 * startBtSearch fills a device list whose indexes go to the listener, and startClientConnect takes
 * one of those indexes. Both connect methods call disconnect first, so there is never more than
 * one live connector. destroy restores the saved name and turns the radio off again if setup had
 * turned it on.
 */
package jp.co.melvinor.bt.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class BluetoothLibrary
{
	/* 親 */
	private Activity mParent = null;
	
	/* 本体Bluetooth関連 */
	private final static int FLAG_REQUEST_ENABLE_BT		= 1;
	private final static int FLAG_BTEVENT_START_SEARCH	= 2;
	/**
	 * This is null on a device without Bluetooth; the public methods check it before use, except
	 * startClientConnect, which relies on the device list staying empty.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothReceiver mBluetoothReceiver = null;

	/* クライアント＆ホスト制御クラス */
	private BluetoothClientConnector mClient = null;
	private BluetoothHostConnector mHost = null;
	
	/* 接続先 */
	private BluetoothDevice mTargetHost = null;
	/**
	 * A device's position here is the id given to the listener; discovery rebuilds the list, so
	 * ids are valid only within the latest search.
	 */
	private ArrayList<BluetoothDevice> mDevices = null;
	
	/* 引き継ぎ事項 */
	private boolean default_bt_enabled = false;
	
	/* 引数 */
	private String mInfo = "";
	
	/* 接続結果通知用インターフェース */
	public interface ObserverListener{
		/**
		 * Called from a connector thread, not from the thread that started the connection.
		 */
		public void onConnectResult( boolean ret );
		public void onDeviceFound( int id, String Name );
	}
	private ObserverListener mListener = null;
	
	/**
	 * Must run before any other method, because the activity, the listener and the device list are
	 * all used without null checks.
	 */
	public void setup(Activity a, String info, ObserverListener listener)
	{
		mParent = a;
		mInfo = new String( info );
		mListener = listener;
		
		/* Bluetooth動作確認 */
		mDevices = new ArrayList<BluetoothDevice>();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
			/* Bluetoothオンチェック */
			default_bt_enabled = mBluetoothAdapter.isEnabled();
			if (!default_bt_enabled) {
				/* 端末のBluetoothがONになっていない場合はONにする */
		        mBluetoothAdapter.enable();
			}
	        /* 元のBluetooth名を保存 */
	        if( "".equals( getValue( "DEFAULT_DEVICE_NAME", "" ) ) ) {
	        	setValue( "DEFAULT_DEVICE_NAME", mBluetoothAdapter.getName() );
	        }

			/* Bluetooth名更新 */
	        mBluetoothAdapter.setName( mInfo );
		}
	}
	
	// ========================================================================
	/**
	@brief	Bluetooth有効状態
	@param	なし
	@retval	true ... 有効
	@retval false ... 無効
	*/
	// ========================================================================
	public boolean isBtEnable()
	{
		if( mBluetoothAdapter != null )
		{
			return mBluetoothAdapter.isEnabled();
		}
		
		return false;
	}
	// ========================================================================
	/**
	@brief	Bluetooth有効状態(検出可能状態も確認する)
	@param	なし
	@retval	true ... 有効かつ検出可能
	@retval false ... それ以外
	*/
	// ========================================================================
	public boolean isBtHostEnable()
	{
		// Hosting also needs the device to be discoverable, so plain connectable scan mode returns
		// false here.
		if( isBtEnable()
		 && mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE )
		{
			return true;
		}
		return false;
	}
	
	// ========================================================================
	/**
	@brief	ホスト待ち受け開始
	@param	なし
	@retval	true	ホスト待ち受け開始成功
	@retval false	ホスト待ち受け開始失敗
	*/
	// ========================================================================
	public boolean startHostConnect()
	{
		/* ホスト処理開始 */
		disconnect();
		stopBtSearch();
		if( mBluetoothAdapter == null )
		{
			return false;
		}
		mHost = new BluetoothHostConnector( mInfo, mBluetoothAdapter, this );
		// The thread is started only if listening began; when this returns false no connectResult
		// will follow.
		boolean ret = mHost.startHosting();
		if( ret )
		{
			mHost.start();
		}
		return ret;
	}

	// ========================================================================
	/**
	@brief	クライアント接続開始
	@param	device_id	接続相手
	@retval	true	クライント接続開始成功
	@retval false	クライント接続開始失敗
	*/
	// ========================================================================
	public boolean startClientConnect( int device_id )
	{
		boolean ret;
		/* クライアント処理開始 */
		disconnect();
		stopBtSearch();
		// The id must index the latest search results; for example, with three devices found, ids
		// 0 to 2 pass and 3 is rejected. Without an adapter the list is empty, so every id fails.
		if( device_id < 0 || mDevices.size() <= device_id )
		{
			return false;
		}
		mTargetHost = mDevices.get(device_id);
		mClient = new BluetoothClientConnector( mInfo, mBluetoothAdapter, this );
		ret = mClient.startConnecting(mTargetHost);
		if( ret )
		{
			mClient.start();
		}
		return ret;
	}
	
	// ========================================================================
	/**
	@brief	接続結果通知
	@param	ret		接続結果
	*/
	// ========================================================================
	public void connectResult( boolean ret )
	{
		// The listener set in setup is called directly from the connector's thread.
		mListener.onConnectResult( ret );
	}

	
	// ========================================================================
	/**
	@brief	接続状態
	@param 	なし
	@retval	true    接続
	@retval false   未接続
	*/
	// ========================================================================
	public boolean isConnected()
	{
		// The host is checked first; since each start method disconnects first, at most one of the
		// two is non-null.
		if( mHost != null )
		{
			return mHost.isConnected();
		}
		else if( mClient != null )
		{
			return mClient.isConnected();
		}
		return false;
	}
	
	// ========================================================================
	/**
	@brief	切断
	@param 	なし
	*/
	// ========================================================================
	public void disconnect()
	{
		// Each connector is cancelled and then dropped, so later reads and writes find nothing and
		// return "" or do nothing.
		if( mHost != null )
		{
			mHost.cancel();
			mHost = null;
		}
		if( mClient != null )
		{
			mClient.cancel();
			mClient = null;
		}
	}
	
	// ========================================================================
	/**
	@brief	受信データがあるか
	@param	なし
	@retval	true    ある
	@retval false   ない
	*/
	// ========================================================================
	public boolean isReadExist()
	{
		// getReadWrite is null until a connection succeeds; until then nothing has been received.
		if( (mHost != null && mHost.getReadWrite() != null && mHost.getReadWrite().getReadCount() != 0)
		 || (mClient != null && mClient.getReadWrite() != null && mClient.getReadWrite().getReadCount() != 0) )
		{
			return true;
		}
		return false;
	}
	/**
	 * Returns one queued message per call in arrival order, or "" when none is queued or no peer
	 * has connected yet.
	 */
	public String getRead()
	{
		// The host's queue is used when a host exists; the client's queue is read only when there
		// is no host reader.
		if( mHost != null && mHost.getReadWrite() != null )
		{
			return mHost.getReadWrite().getRead();
		}
		else if( mClient != null && mClient.getReadWrite() != null )
		{
			return mClient.getReadWrite().getRead();
		}
		return "";
	}
	
	// ========================================================================
	/**
	@brief	送信
	@param 	str		送信データ(接続前は送らない)
	*/
	// ========================================================================
	public void write(String str)
	{
		// Before a peer has connected the text is silently dropped, and the success result from
		// write is not checked.
		if( mHost != null && mHost.getReadWrite() != null )
		{
			mHost.getReadWrite().write( new String(str) );
		}
		if( mClient != null && mClient.getReadWrite() != null )
		{
			mClient.getReadWrite().write( new String(str) );
		}
	}
	
	// ========================================================================
	/**
	@brief	Bluetooth検索開始
	@param	なし
	@retval	true	検索開始
	@retval	false	Bluetoothなし
	*/
	// ========================================================================
	public boolean startBtSearch()
	{
		if( mBluetoothAdapter == null )
		{
			return false;
		}
		// Starting discovery clears earlier results; devices are reported later through
		// onDeviceFound.
		discoverDevices();
		return true;
	}
	
	// ========================================================================
	/**
	@brief	Bluetooth検索終了
	@param	なし
	*/
	// ========================================================================
	public void stopBtSearch()
	{
		/* デバイスサーチ停止 */
		if( mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering() ) {
			mBluetoothAdapter.cancelDiscovery();
		}
        // The receiver is unregistered only if one is registered, so calling this twice, or before
        // any search, is harmless.
        if( mBluetoothReceiver != null ) {
        	mParent.unregisterReceiver(mBluetoothReceiver);
        	mBluetoothReceiver = null;
        }
	}
	
	// ========================================================================
	/**
	@brief	破棄
	@param	なし
	*/
	// ========================================================================
	public void destroy()
	{
		// Connections and the receiver are released first, before the adapter's name and power
		// state are restored.
		disconnect();
		stopBtSearch();
	
		/* Bluetoothオンオフ */
		if( mBluetoothAdapter != null )
		{
			/* 保存しておいたBluetooth名に戻す */
	        if( !"".equals( getValue( "DEFAULT_DEVICE_NAME", "" ) ) ) {
	        	mBluetoothAdapter.setName( getValue( "DEFAULT_DEVICE_NAME", "" ) );
	        	// Clearing the stored name lets the next setup save whatever name the device has
	        	// at that time.
	        	setValue( "DEFAULT_DEVICE_NAME", "" );
	        }
			/* Bluetoothをもとのステータスに戻す */
			if( !default_bt_enabled )
			{
				/* 開始時にBluetoothがオフだった場合、オフに戻す */
				if( mBluetoothAdapter.isEnabled() )
				{
		            // The radio is turned off only if it was off at setup and is on now; a radio
		            // that was already on is left on.
		            mBluetoothAdapter.disable();
				}
			}
		}
	}	
	// ========================================================================
	/**
	@brief	デバイス調査開始
	@param	なし
	*/
	// ========================================================================
	private void discoverDevices()
	{
		/* 開始時に以前までのリザルトを全破棄しておく */
        if( mBluetoothReceiver != null ) {
        	mParent.unregisterReceiver(mBluetoothReceiver);
        	mBluetoothReceiver = null;
        }
        mDevices = new ArrayList<BluetoothDevice>();
        
		/* broadcastreceiverを登録 */
		mBluetoothReceiver = new BluetoothReceiver();
        mBluetoothReceiver.setParent( this );
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mParent.registerReceiver(mBluetoothReceiver, filter);
		// Discovery runs asynchronously; each device it finds reaches onDeviceFound through the
		// registered BluetoothReceiver.
		mBluetoothAdapter.startDiscovery();
	}
	
	// ========================================================================
	/**
	@brief	デバイス発見時の処理
	@param	dev		発見したデバイス
	*/
	// ========================================================================
	public void onDeviceFound( BluetoothDevice dev )
	{
		/* リストに入れる */
		int id = mDevices.size();
		mDevices.add( dev );
		
		/* リスナーに通知 */
		mListener.onDeviceFound( id, dev.getName() );
	}
	
	// ------------------------------------------------------------------------
	/**
	@brief	データ取得
	@param	key:キー
	@param	defalut	取得できなかったときの既定値
	@return	データ
	*/
	// ------------------------------------------------------------------------
	private String getValue( String key, String defalut ) {
		// Preferences belong to this activity, so the saved name is shared only with other users
		// of the same activity's preferences.
		SharedPreferences setting = mParent.getPreferences(Activity.MODE_PRIVATE);
	    return setting.getString( key, defalut );
	}
	// ------------------------------------------------------------------------
	/**
	@brief	データセット
	@param	key:キー
	@param	data	データ
	*/
	// ------------------------------------------------------------------------
	private void setValue( String key, String data )
	{
        SharedPreferences settings = mParent.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString( key, data );
        // commit writes synchronously, so the saved name is on disk before setup goes on to rename
        // the device.
        editor.commit();
	}
}
