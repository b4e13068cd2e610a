/*
 * Stand-in for the device's platform service, which this library does not rebuild: a plain
 * PlatformManager for the example and the tests. The host name is this machine's own; the serial
 * number is the one given to the constructor.
 */
package com.welvera.osgi.fw.services.platform;

import com.welvera.osgi.fw.services.platform.exception.PlatformException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the device's platform service.
 */
public class StubPlatformManager implements PlatformManager {

	/**
	 * Serial number that this stand-in reports.
	 */
	private final String serialNumber;

	/**
	 * Create the stand-in.
	 *
	 * @param serialNumber
	 *            - Serial number that it reports.
	 */
	public StubPlatformManager(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHostname() throws PlatformException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new PlatformException("The host name of this machine is unknown.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
}
