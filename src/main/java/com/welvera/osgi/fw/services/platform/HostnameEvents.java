/*
 * The kinds of hostname event that the platform manager posts. Each kind is the last segment of
 * the topic "com/welvera/osgi/fw/services/platformmanager/HostnameEvent/<kind>", so a constant
 * prints as its own name.
 */
package com.welvera.osgi.fw.services.platform;

/**
 * Hostname event kinds posted by the platform manager.
 */
public enum HostnameEvents {

	/**
	 * The hostname of the device has changed; the event carries the new one in its "name"
	 * property.
	 */
	CHANGED
}
