/*
 * Waits on its own thread for a single RFCOMM peer. startHosting registers a service record named
 * by the info string under the shared UUID, and must succeed before start(). run() blocks in
 * accept; the first socket it gets is given a ReadWriteModel, and the listener is then closed so
 * no further peer can join. The result goes to the owning BluetoothLibrary, and cancel from
 * another thread ends a wait that is still pending.
 */
package jp.co.melvinor.bt.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothHostConnector extends Thread
{	
	/* Bluetooth関連 */
	private static final UUID SFS_BT_UUID
		= UUID.fromString("953584D0-17F1-82DD-F0D7-00F5CB6CEA3F");
	private String mInfo = null;
	private BluetoothAdapter mAdapter = null;
	/**
	 * This exists only while waiting; run() closes it as soon as one peer is accepted.
	 */
	private BluetoothServerSocket mServerSocket = null;
	private BluetoothSocket mSocket = null;
	/**
	 * This stays null until a peer is accepted, and isConnected reports false until then.
	 */
	private ReadWriteModel mReadWrite = null;
	
	private BluetoothLibrary mParent = null;
	
	public BluetoothHostConnector( String Info, BluetoothAdapter adapter, BluetoothLibrary Parent )
	{
		mInfo = Info;
		mAdapter = adapter;
		mParent = Parent;
	}
	
	public ReadWriteModel getReadWrite()
	{
		return mReadWrite;
	}
	
	
	// ========================================================================
	/**
	@brief	接続しているか
	@param	なし
	@retval	true ... 接続
	@retval false ... 未接続
	*/
	// ========================================================================
	public boolean isConnected()
	{
		// This is false both before a peer connects and after the socket drops.
		return mSocket == null ? false : mSocket.isConnected();
	}
	
	// ========================================================================
	/**
	@brief	ホスト開始
	@param	なし
	@retval	true	ホスト成功
	@retval false	ホスト失敗
	*/
	// ========================================================================
	public boolean startHosting()
	{
		try {
			// The info string becomes the name of the service record that clients see; the UUID is
			// the part that must match the client's.
			mServerSocket
					= mAdapter.listenUsingRfcommWithServiceRecord(mInfo, SFS_BT_UUID);
		} catch (IOException e) {
			mServerSocket = null;
			return false;
		}
		return true;
	}
	
	// ========================================================================
	/**
	@brief	ホスト処理キャンセル
	@param	なし
	*/
	// ========================================================================
	public void cancel()
	{
		if( mReadWrite != null )
		{
			mReadWrite.close();
		}
		if( mServerSocket != null )
		{
			/* 待っているsocketにエラーを出す */
			try {
				// Closing the listener makes a blocked accept in run() throw, so the thread ends
				// and reports false.
				mServerSocket.close();
			} catch (IOException e) {/*無視*/ }
		}
	}
	
	// ========================================================================
	/**
	@brief	スレッド処理(接続待ち受け)
	@param	なし
	*/
	// ========================================================================
	public void run()
	{
		// This starts as true and becomes false only on an accept failure or a failed close of the
		// listener.
		boolean ret = true;
		while( true )
		{
			/* acceptで待ち受け */
			try {
				mSocket = mServerSocket.accept();
			} catch (IOException e) {
				ret = false;
				break;
			}
			// A null from accept does not end the wait; the loop calls accept again.
			if( mSocket != null )
			{
				/* 受信用スレッド生成 */
				mReadWrite = new ReadWriteModel( mSocket );
				mReadWrite.start();
				
				/* 待ち受け終了 */
				try {
					mServerSocket.close();
				} catch (IOException e) {
					// A failure to close the listener is reported as false even though the reader
					// thread has already started.
					ret = false;
				}
				break;
			}
		}
		
		// This runs on the host thread, so the listener's onConnectResult is called off the thread
		// that called startHostConnect.
		mParent.connectResult( ret );
	}
}
