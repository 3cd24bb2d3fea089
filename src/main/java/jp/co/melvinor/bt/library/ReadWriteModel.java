/*
 * Moves text in both directions over one connected Bluetooth socket. write appends a NUL byte and
 * sends the UTF-8 bytes. The thread's run() treats the bytes of each read as one message, drops
 * its last byte as the terminator and decodes the rest. Received strings wait in a queue, guarded
 * by this object's lock, until getRead removes them in arrival order.
 */
package jp.co.melvinor.bt.library;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ReadWriteModel extends Thread {
	
	/* ソケット情報 */
	private BluetoothSocket mSocket = null;
	/**
	 * This instance's socket streams; close and write touch only this connection.
	 */
	public InputStream in;
	public OutputStream out;
	
	/* 受信データ保持リスト */
	private ArrayList<String> mReceived = null;
	
	/**
	 * If the stream getters throw, in and out stay null.
	 */
	public ReadWriteModel( BluetoothSocket socket )
    {
        mSocket = socket;
		mReceived = new ArrayList<String>();
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {/*無視*/ }        
    }

	// ========================================================================
	/**
	@brief	受信情報を返す
	@param	なし
	@return	受信件数
	*/
	// ========================================================================
	public synchronized int getReadCount()
	{
		// The count can rise between this call and the next getRead, because the receive thread
		// keeps adding entries.
		return mReceived == null ? 0 : mReceived.size();
	}
	// ========================================================================
	/**
	@brief	受信情報を返す
	@param	なし
	@return	受信データ
	*/
	// ========================================================================
	public synchronized String getRead()
	{
		String ret;
		if( mReceived == null )
		{
			ret = "";
		}
		else if( mReceived.size() == 0 )
		{
			ret = "";
		}
		else
		{
			// The oldest entry is removed, so messages come out first in, first out; for example,
			// after "a" then "b", the first call returns "a".
			ret = new String(mReceived.get(0));
			mReceived.remove(0);
		}
		return ret;
	}
	
	// ========================================================================
	/**
	@brief	切断
	@param	なし
	*/
	// ========================================================================
	public void close()
	{
		// Each stream is closed separately and its exception is ignored, so a failure on one
		// stream does not stop the other from closing.
		if (in != null) {
            try {
                in.close();
            } catch (IOException e) {/*無視*/ }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {/*無視*/ }
        }
	}
	
	// ========================================================================
	/**
	@brief	送信
	@param	str		データ
	@return	true	成功
	@return false	失敗
	*/
	// ========================================================================
	public boolean write(String str) {
		// The terminator is the single char '\0', which encodes as one zero byte; for example,
		// "ok" goes out as three bytes.
		str += '\0';
		try {
			out.write(str.getBytes("UTF-8"));
		} catch (IOException e) {
			// On a failed write this returns false; the stream is left open.
			return false;
		}
		return true;
	}
		
	
	// ========================================================================
	/**
	@brief	受信スレッド
	@param	なし
	*/
	// ========================================================================
	public void run()
	{
		int size;
        int i;
        
        byte[] b;
        // A single read returns at most 1024 bytes, so at most 1023 of them can become text.
        byte[] temp_b = new byte[1024];
        
        // The loop runs only while the socket reports connected; when it ends, the streams are
        // closed.
        while (mSocket.isConnected()) {
        	/* 受信 */
            try {
            	size = in.read(temp_b);
            } catch (IOException e) {
            	close();
            	return;
            }
            
            /* エラーチェック */
            if (size == -1) {
            	close();
            	return;
            }
            
            if (size > 0) {
            	/* NULL終端を除くため、size-1 */
            	b = new byte[size - 1];
            	for (i = 0; i < size - 1; i++) {
            		b[i] = temp_b[i];
            	}
            	try {
            		String str = new String(b, "UTF-8");
	            	// Data that arrives as the socket drops is discarded rather than queued.
	            	if ( mSocket.isConnected() ) {
	            		/* 受け取ったデータを追加(getReadと同じロックで) */
	            		synchronized( this ) {
	            			mReceived.add( str );
	            		}
	            	}
            	} catch (UnsupportedEncodingException e) {
            		close();
            		return;
            	}
            }
        }
        close();
	}
}
