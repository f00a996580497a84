/*
 * Finds a local IPv4 address by walking every network interface and each of its addresses. It
 * returns an empty string when nothing matches or the interface list can't be read.
 */
package app.connect;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkAddress {
	
	
	
	public static String getLocalIpAddress(String strFilter,boolean logEnabled) {

		String strIpAddress="";
		try {

			for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI
					.hasMoreElements();) {

				NetworkInterface netI = enNetI.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements();) {

					InetAddress inetAddress = enumIpAddr.nextElement();

					if(logEnabled)
						Log.d("WithConnect", "GetLocalIpAddress " + netI.getDisplayName() + ", ip:" + inetAddress.getHostAddress() + ", isLoopback:" + inetAddress.isLoopbackAddress() );

					// Loopback and IPv6 addresses are skipped.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
					
						// An empty filter accepts any interface; otherwise the display name must
						// match exactly. Each match overwrites the previous one, so the last
						// matching address in enumeration order is returned.
						if ( (netI.getDisplayName().equals(strFilter)) || (strFilter.equals("")) ) {
							strIpAddress = inetAddress.getHostAddress();
						}
					}
				}
			}

		} catch (SocketException ex) {

			Log.e("GetLocalIpAddress", ex.toString());
		}
		return strIpAddress;
	}

}
