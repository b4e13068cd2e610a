/*
 * Helpers around the OSGi HTTP service. The port it listens on is the standard
 * org.osgi.service.http.port property: the registered HttpService's own one first, else the
 * framework property of the same name.
 */
package com.welvera.osgi.fw.utils.http;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * Helpers around the OSGi HTTP service.
 */
public class HttpUtils {

	/**
	 * Standard property that names the port the HTTP service listens on.
	 */
	private static final String HTTP_PORT_PROPERTY = "org.osgi.service.http.port";

	/**
	 * Read the port that the OSGi HTTP service listens on.
	 *
	 * @param bundleContext
	 *            - OSGi bundle context used to find the HTTP service and the framework properties.
	 * @return the port, or null when neither the HTTP service nor the framework sets it.
	 */
	public static String getHttpServicePort(BundleContext bundleContext) {
		ServiceReference reference = bundleContext.getServiceReference(HttpService.class.getName());
		Object port = reference == null ? null : reference.getProperty(HTTP_PORT_PROPERTY);
		if (port == null) {
			port = bundleContext.getProperty(HTTP_PORT_PROPERTY);
		}
		return port == null ? null : port.toString();
	}
}
