package app.connect;

/**
 * 데이터와 그 목적에 부합하는 보내는 형태, 클라이언트가 문제 생겼을때 retryCount로 체크한다.
 */
public class SendRequest {
	public static final int TYPE_BASE_SEND = 0;
	public static final int TYPE_SEND_EVENT = 1;

	public int retryCount = 0;
	public int type;
	/**
	 * key, value and occurCount are read only for TYPE_SEND_EVENT.
	 */
	public String key;
	public long value;
	public int occurCount;

}
