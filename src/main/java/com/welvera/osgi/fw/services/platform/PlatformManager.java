/*
 * The device's platform service: it tells the components about the system they run on (device,
 * OS, ...). The device provides the implementation; components bind it through SCR.
 */
package com.welvera.osgi.fw.services.platform;

import com.welvera.osgi.fw.services.platform.exception.PlatformException;

/**
 * Provides information about the system (device, OS, ...).
 */
public interface PlatformManager {

	/**
	 * Read the current host name of the device.
	 *
	 * @return the host name of the device.
	 * @throws PlatformException
	 *             when the platform cannot tell the host name.
	 */
	String getHostname() throws PlatformException;

	/**
	 * Read the serial number of the device.
	 *
	 * @return the serial number of the device.
	 */
	String getSerialNumber();
}
