package dorbevo.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address checks for the array addresses a user enters.
 */
public final class AddressUtil {

	private AddressUtil() {
	}

	/**
	 * @return true only for an IPv6 literal such as "fe80::1"; "host:port" and names give false
	 */
	public static boolean isIPv6Address(String address) {
		if (address == null || address.indexOf(':') == address.lastIndexOf(':')) {
			return false;
		}
		try {
			return InetAddress.getByName(address) instanceof Inet6Address;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
