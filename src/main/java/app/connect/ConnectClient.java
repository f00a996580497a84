package app.connect;

import android.util.Log;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 어플리케이션 실행 동안, 서버와 소켓통신으로 데이터를 보내는 Sender.
 * 
 */
public class ConnectClient implements Runnable {

	public String appId = null;
	public String clientAccountId = null;
	public byte[] payload = null;
	public String extraText = null;

	public boolean logEnabled = false;
	
	public String serverHost = "m.server.example";
	public int serverPort = 31001;
	
	public boolean stopped = false;

	public boolean closeRequested = false;

	/**
	 * Set while a failed base send reconnects: its retry stands for the base send that connect()
	 * queues, so that a base send that keeps failing stops at the retry cap.
	 */
	public boolean retryingBase = false;

	public static ConnectClient instance = null;

	/**
	 * singleton 구조
	 * 
	 * @return ConnectClient
	 */
	public static synchronized ConnectClient getInstance() {
		if (instance == null) {
			instance = new ConnectClient();
		}
		return instance;
	}

	/**
	 * 데이터를 보내기 위한 Queue
	 */
	public Queue<SendRequest> queue = new LinkedList<SendRequest>();

	/**
	 * 큐에 항목을 삽입하고 대기중 스레드를 기동
	 * 
	 * @param req
	 *            SendRequest
	 */
	public void enqueue(SendRequest req) {
		try {
			// Requests are silently dropped until appId is set.
			if ((appId==null) || (appId.isEmpty())) return;
			
			synchronized (queue) {

				// Past 300 waiting requests the whole backlog is discarded, so at most 301 are
				// held.
				if(queue.size()>300)
				{
					queue.clear();
				}
				
				queue.offer(req);
				// Wakes the worker blocked in run().
				queue.notify();

			}
		} catch (Exception e) {
			Log.e("WithConnect.PutQueue", e.toString());
		}
	}

	public Socket socket;

	/**
	 * Header ints are big-endian, while writeShort, writeLong and writeIntLittleEndian put the low
	 * byte first.
	 */
	public final void writeIntBigEndian(byte[] pByteArray,int pOffset, int value) 
	{
		pByteArray[pOffset+0] = (byte) (value >> 24);
		pByteArray[pOffset+1] = (byte) (value >> 16);
		pByteArray[pOffset+2] = (byte) (value >> 8);
        pByteArray[pOffset+3] = (byte) (value);
    }

	public final void writeIntLittleEndian(byte[] pByteArray,int pOffset, int value) 
	{
		pByteArray[pOffset+3] = (byte) (value >> 24);
		pByteArray[pOffset+2] = (byte) (value >> 16);
		pByteArray[pOffset+1] = (byte) (value >> 8);
        pByteArray[pOffset+0] = (byte) (value);
    }

	public final void writeShort(byte[] pByteArray,int pOffset, int value) 
	{
		pByteArray[pOffset+1] = (byte) (value >> 8);
        pByteArray[pOffset+0] = (byte) (value);
    }

	public final void writeLong(byte[] pByteArray,int pOffset,long value)
	{
		pByteArray[pOffset+7] = (byte)(value >> 56);	
		pByteArray[pOffset+6] = (byte)(value >> 48);	
		pByteArray[pOffset+5] = (byte)(value >> 40);	
		pByteArray[pOffset+4] = (byte)(value >> 32);	
		
		pByteArray[pOffset+3] = (byte)(value >> 24);	
		pByteArray[pOffset+2] = (byte)(value >> 16);	
		pByteArray[pOffset+1] = (byte)(value >> 8);	
		pByteArray[pOffset+0] = (byte)(value);	
	}
	
    /**
     * One length byte comes before the bytes, so a string over 255 bytes gets a wrapped length.
     * Returns the offset just past the string.
     */
    public final int writeString(byte[] pByteArray,int pOffset,String pValue)
    {
        int offset = pOffset;
        
        // Uses the platform default charset, the same one the length sums in sendBase and
        // sendEvent use.
        byte[] arr = pValue.getBytes();
        // 길이 1byte + 문자열 bytes
        pByteArray[offset++] = (byte) arr.length;
        System.arraycopy(arr, 0, pByteArray, offset, arr.length);
        offset += arr.length;
        return offset;
    }

	public final int readInt(byte[] pByteArray,int pOffset)
	{
	    return ((pByteArray[pOffset+0] & 0xff) << 24) | ((pByteArray[pOffset+1] & 0xff) << 16) | ((pByteArray[pOffset+2] & 0xff) << 8) | (pByteArray[pOffset+3] & 0xff); 
	}
	
	/**
	 * Little-endian, and the short cast sign-extends, so bytes FF FF read as -1.
	 */
	public final int readShort(byte[] pByteArray,int pOffset)
	{
	    return (short)(  ((pByteArray[pOffset+1] & 0xff) << 8) | (pByteArray[pOffset+0] & 0xff)); 
	}

    // 큐를 처리하는 작업 스레드
	public Thread workerThread = null;

	/**
	 * 소켓 시작,스레드 시작을 수행함.
	 */
	public synchronized void connect() {
		try {
			if (socket == null) {

				socket = new Socket();
				// Both the wait for a reply and the connect attempt give up after 7 seconds.
				socket.setSoTimeout(7000);
				
		    	InetSocketAddress destAddr = new InetSocketAddress(serverHost, serverPort);
		    	socket.connect(destAddr,7000);

			    // A newly opened socket first sends the base info, ahead of anything queued after
			    // it.
			    SendRequest req = new SendRequest();
				req.type = SendRequest.TYPE_BASE_SEND;
				
				if (!retryingBase) enqueue(req);
			}

			if (workerThread == null) {

				workerThread = new Thread(this);

				workerThread.setName("Thread-WithConnect");
				workerThread.start();

			}
		} catch (Exception e) {
			Log.e("WithConnect.open", e.toString());
		}
	}

	/**
	 * 스레드 종료,소켓 종료 수행
	 */
	public synchronized void close() {
		try {
			// run() ends at its next loop check, but a worker blocked in wait() stays there until
			// the next enqueue, which it leaves to the next worker.
			workerThread = null;
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			Log.e("WithConnect.close", e.toString());
		}
	}

	public final void sendBase(SendRequest req) {
		
		boolean success = false;

		try {
			
			// app_id에서 1byte+ char bytes.
			// account_id
			// payload
			int dataLength = 1 + 1 + this.appId.getBytes().length + this.clientAccountId.getBytes().length + this.payload.length + 4 + 4 + 2 + 1;
			
			byte[] message = new byte[dataLength];
			
            writeIntBigEndian(message, 0, 77718965);
            writeIntBigEndian(message, 4, dataLength - 8);
            writeShort(message, 8, 2065);
            message[10] = 0;
            
            int offset = 11;
            
            offset = writeString(message, offset, appId);
            offset = writeString(message, offset, clientAccountId);
            
            System.arraycopy(payload, 0, message, offset, payload.length);

			offset += payload.length;
			
			// Read once, so that the reply comes from the same connection even if StopFgt and
			// StartFgt replace the socket meanwhile.
			Socket current = socket;
			OutputStream output = current.getOutputStream();

			// 전체 정보 전송...
			output.write(message,0,message.length);
			output.flush();

			byte[] returnBody = new byte[4 + 4 + 1];
			// The reply holds a big-endian size, an error byte and two little-endian shorts; only
			// result decides success. A connection that closes before all 9 bytes came throws.
			new DataInputStream(current.getInputStream()).readFully(returnBody);
			
			offset = 0;
			int size = readInt(returnBody,offset);
			offset += 4;
			
			byte errCode = 0;
			int clientId = 0;
			int result = 0;

			errCode = returnBody[offset++];
			
			clientId = readShort(returnBody,offset);
			offset += 2;
			result = readShort(returnBody,offset);
			offset += 2;
					
			if (result != 0) {
				if (logEnabled) Log.w("WithConnect.SendBase", "A receiving error has occurred.(" + result + ")");

				if ((appId!=null) && (!appId.isEmpty()))
				{
					// Setting stopped blocks the reconnect in the exception path below.
					stopped = true;
					close();
				}
			} else {
				success = true;
				if (logEnabled) Log.w("WithConnect.SendBase", "Success!! strClientAccountId:" + clientAccountId);
			}
		} catch (Exception e) {
			Log.e("WithConnect.SendBase1", e.toString());
			try
			{
				// On an exception the socket is dropped and reopened, and the retry below is the base
				// send on the new connection; not once StopFgt or StartFgt has closed this worker's
				// connection, which is no longer its own, nor once the retries are used up.
				synchronized (this) {
					if (stopped == false && workerThread == Thread.currentThread() && (req.retryCount < 3)) {
						
						if (socket != null)
						{
							socket.close();
							socket = null;
						}
						retryingBase = true;
						connect();
						retryingBase = false;
					}
				}
				
				// The retry goes to the back of the queue. With the cap of 3, a request is tried
				// at most four times. A stopped or restarted client drops it, as it drops new events.
				if (!stopped && workerThread == Thread.currentThread() && (!success) && (req.retryCount < 3))
				{
					req.retryCount++;
					enqueue(req);
				}
			}catch (Exception e2) {
				Log.e("WithConnect.SendBase2", e2.toString());
			}
		}
	}
	
	public final void sendEvent(SendRequest req) {
		
		// 만일 키 값이 없다면 거절한다.
		boolean success = false;

		try {
			if (req.key == null || req.key.isEmpty()) {
				if (logEnabled) Log.w("WithConnect", "SendEvent() call!! The key value is null or empty.");
				return;
			}

			// clientAccountId
			// , key, value, occur_count
			int dataLength = 1 + this.clientAccountId.getBytes().length + 1 + req.key.getBytes().length 
					+ 8 + 4
					+ 4 + 4 + 2 + 1;
			
			byte[] message = new byte[dataLength];
			
            writeIntBigEndian(message, 0, 77718965);
            writeIntBigEndian(message, 4, dataLength - 8);
            writeShort(message, 8, 2065);
            message[10] = 1;
            
            int offset = 11;

            // 유저가 지정한 이벤트 정보 설정.
            offset = writeString(message, offset, clientAccountId);
            offset = writeString(message, offset, req.key);
            writeLong(message, offset, req.value);
            offset += 8;
            
            writeIntLittleEndian(message,offset, req.occurCount);
            offset += 4;
                        
			Socket current = socket;
			OutputStream output = current.getOutputStream();
			
			output.write(message,0,message.length);
			output.flush();
			
			byte[] returnBody = new byte[4 + 4 + 1];
			new DataInputStream(current.getInputStream()).readFully(returnBody);
			
			offset = 0;
			int size = readInt(returnBody,offset);
			offset += 4;
			
			byte errCode = 0;
			int clientId = 0;
			int result = 0;

			errCode = returnBody[offset++];
			
			clientId = readShort(returnBody,offset);
			offset += 2;
			result = readShort(returnBody,offset);
			offset += 2;
			
			// A rejected event is neither retried nor stops the client.
			if (result != 0) {
				if (logEnabled) Log.w("WithConnect.SendEvent", "A receiving error has occurred.(" + result + ")");
				return;
			} else {
				success = true;
				if (logEnabled) Log.w("WithConnect.SendEvent", "Success!! key:"+req.key+", v:"+req.value);
			}
		} catch (Exception e) {
			Log.e("WithConnect.SendEvent1", e.toString());
			try
			{
				// Checked and reconnected under the lock that StopFgt's and StartFgt's close() takes.
				synchronized (this) {
					if (stopped == false && workerThread == Thread.currentThread()) {
						if (socket != null) 
						{
							socket.close();
							socket = null;
						}
						connect();
					}
				}
				
				if (!stopped && workerThread == Thread.currentThread() && (!success) && (req.retryCount < 3))
				{
					req.retryCount++;
					enqueue(req);
				}
			}catch (Exception e2) {
				Log.e("WithConnect.SendEvent2", e2.toString());
			}
		}
	}

	/**
	 * 큐 감시와, 요청 종류에 맞게 수행하는 스레드.
	 */
	@Override
	public void run() {
		try {
			// A worker that close() let go, or that a newer worker replaced, stops here.
			while (workerThread == Thread.currentThread()) {
				SendRequest req = null;

				synchronized (queue) {
					// 이벤트 발생 해서 깨우기 전까지는 대기 상태로.
					while (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							Log.e("WithConnect.run.queue", e.toString());
						}
					}
					if (workerThread != Thread.currentThread()) {
						// Leaves the request, and the wake-up, to the worker that replaced it.
						queue.notify();
						break;
					}
					// 하나 꺼내오고...
					req = queue.poll();
				}

				// 요청 종류에 따라 기본 정보 또는 이벤트 전송.
				if (req != null) {
					// Requests of any other type are dropped.
					if (req.type == SendRequest.TYPE_BASE_SEND) {
						sendBase(req);
					} else if (req.type == SendRequest.TYPE_SEND_EVENT) {
						sendEvent(req);
					}

				}

				// 끝내라는 플래그가 켜져 있다면, 닫고!.
				// PauseFgt's type -1 request marks the close, after what was queued before it.
				if (closeRequested && req != null && req.type == -1) {
					closeRequested = false;
					close();
				}
			}
		} catch (Exception e) {

			Log.e("WithConnect.run", e.toString());
		}
	}

}
