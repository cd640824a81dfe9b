package com.brinoren.iptv.standard;

import java.security.Permission;

/**
 * Turns the app's System.exit into a SecurityException "exit <status>", so a test can follow a path up to it.
 */
public class NoExit extends SecurityManager {
	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	}
}
