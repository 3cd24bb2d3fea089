/*
 * Opens an RFCOMM client connection to a chosen peer on its own thread. startConnecting creates
 * the socket and must succeed before start(), because run() uses that socket. run() blocks until
 * the connection either succeeds or fails. On success it starts a ReadWriteModel on the socket. In
 * both cases it reports the result to the owning BluetoothLibrary.
 */
package jp.co.melvinor.bt.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothClientConnector extends Thread
{
	/* Bluetooth関連 */
	private static final UUID SFS_BT_UUID
		= UUID.fromString("953584D0-17F1-82DD-F0D7-00F5CB6CEA3F");
	private String mInfo = null;
	private BluetoothAdapter mAdapter = null;
	private BluetoothSocket mSocket = null;
	private ReadWriteModel mReadWrite = null;
	
	private BluetoothLibrary mParent = null;
	
	public BluetoothClientConnector( String Info, BluetoothAdapter adapter, BluetoothLibrary Parent )
	{
		mInfo = Info;
		mAdapter = adapter;
		mParent = Parent;
	}
	
	/**
	 * This stays null until run() has connected, so callers check for null before reading or
	 * writing.
	 */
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
		// With no socket yet, or after cancel has cleared it, this reports not connected.
		return mSocket == null ? false : mSocket.isConnected();
	}
	
	// ========================================================================
	/**
	@brief	接続開始
	@param	dev		接続相手
	@retval	true	接続開始成功
	@retval false	接続開始失敗
	*/
	// ========================================================================
	public boolean startConnecting( BluetoothDevice dev )
	{
		try {
			// This only creates the socket; the blocking connect happens later in run().
			mSocket = dev.createRfcommSocketToServiceRecord(SFS_BT_UUID);
		} catch (IOException e) {
			mSocket = null;
			return false;
		}
		return true;
	}
	
	// ========================================================================
	/**
	@brief	接続キャンセル
	@param	なし
	*/
	// ========================================================================
	public void cancel()
	{
		// Closing the reader's streams before the socket lets its receive loop end on the failed
		// read.
		if( mReadWrite != null )
		{
			mReadWrite.close();
		}
		if( mSocket != null )
		{
			try {
				mSocket.close();
				mSocket = null;
			} catch (IOException e) {}
		}
	}
	
	// ========================================================================
	/**
	@brief	スレッド処理(接続)
	@param	なし
	*/
	// ========================================================================
	public void run()
	{
		try {
			// This blocks the connector thread; if cancel closes the socket meanwhile, connect
			// throws and the result is reported as false.
			mSocket.connect();
		} catch (IOException e) {
			try {
				mSocket.close();
			} catch (IOException e1) {
				// The field is cleared only when close itself fails; after a normal close the
				// closed socket stays and isConnected returns false.
				mSocket = null;
			}
			mParent.connectResult( false );
			return;
		}
		
		/* 受信用スレッド生成 */
		mReadWrite = new ReadWriteModel( mSocket );
		mReadWrite.start();
		
		mParent.connectResult( true );
	}
}
