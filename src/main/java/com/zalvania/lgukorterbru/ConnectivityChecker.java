/*
 * Answers from the device's interface list whether any interface other than loopback is up. The
 * online check also needs an address that is not link-local, and both checks share one scan.
 */
package com.zalvania.lgukorterbru;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context: they look at the device's network interfaces.
 */
final class ConnectivityChecker {
	private ConnectivityChecker() {}

	/** True when a network other than loopback is up. */
	static boolean isAvailable() {
		return check(false);
	}

	/** True when a network other than loopback is up and has a routable address. */
	static boolean isOnline() {
		return check(true);
	}

	private static boolean check(boolean needAddress) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				// Without the address requirement, the first interface that is up and not loopback
				// settles it.
				if (!needAddress) {
					return true;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// An interface with only link-local addresses does not count as online.
					if (!address.isLinkLocalAddress()) {
						return true;
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			// no interfaces to list
		}
		// Reached when no interface qualifies or the interface list could not be read.
		return false;
	}
}
