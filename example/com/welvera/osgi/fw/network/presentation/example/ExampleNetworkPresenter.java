/*
 * Example: a minimal network presenter that logs the identity it publishes or withdraws, run in an
 * embedded Apache Felix framework. main does the host's part and no more: it starts the framework,
 * registers a plain HttpService, binds the platform stand-in and activates the presenter, then
 * changes its friendly name, hands it a hostname-changed event, changes the HTTP service's open
 * port and deactivates it. Arguments: friendly name, changed friendly name, new hostname and,
 * optionally, new port.
 */
package com.welvera.osgi.fw.network.presentation.example;

import com.welvera.osgi.fw.network.presentation.common.AbstractNetworkPresenter;
import com.welvera.osgi.fw.services.platform.HostnameEvents;
import com.welvera.osgi.fw.services.platform.StubPlatformManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;

/**
 * A network presenter that publishes its identity to the log.
 */
public class ExampleNetworkPresenter extends AbstractNetworkPresenter {

	/**
	 * Topic of the hostname-changed events.
	 */
	private static final String HOSTNAME_TOPIC = "com/welvera/osgi/fw/services/platformmanager/HostnameEvent/"
			+ HostnameEvents.CHANGED;

	/**
	 * {@inheritDoc}
	 */
	protected void readComponentProperties(final Map<String, Object> properties) {
		friendlyName = (String) properties.get("friendlyName");
		urn = (String) properties.get("urn");
		enabled = Boolean.parseBoolean(String.valueOf(properties.get("enabled")));
	}

	/**
	 * {@inheritDoc} The example publishes nothing beyond its component properties.
	 */
	protected void readConfigurationProperties() {
	}

	/**
	 * {@inheritDoc}
	 */
	protected void updateDeviceRegistration() {
		unregisterDevice();
		if (enabled) {
			registerDevice();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void registerDevice() {
		logIdentity("Published");
	}

	/**
	 * {@inheritDoc}
	 */
	protected void unregisterDevice() {
		logIdentity("Withdrawn");
	}

	/**
	 * Log the identity of the device.
	 *
	 * @param what
	 *            - What happens to the identity.
	 */
	private void logIdentity(String what) {
		logger.info("{}: friendlyName={}, urn={}, hostname={}, port={}, serialNumber={}",
				new Object[] { what, friendlyName, urn, hostname, portNumber, serialNumber });
	}

	/**
	 * Build the component properties of the example.
	 *
	 * @param friendlyName
	 *            - The friendly name to publish.
	 * @return the component properties.
	 */
	private static Map<String, Object> componentProperties(String friendlyName) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("friendlyName", friendlyName);
		properties.put("urn", "uuid:example-gateway");
		properties.put("enabled", Boolean.TRUE);
		return properties;
	}

	/**
	 * Find the event handlers registered for the hostname-changed topic.
	 *
	 * @param context
	 *            - OSGi bundle context of the framework.
	 * @return their references, or null when there is none.
	 * @throws InvalidSyntaxException
	 *             never, the filter is well formed.
	 */
	private static ServiceReference[] hostnameHandlers(BundleContext context) throws InvalidSyntaxException {
		return context.getServiceReferences(EventHandler.class.getName(),
				"(" + EventConstants.EVENT_TOPIC + "=" + HOSTNAME_TOPIC + ")");
	}

	/**
	 * Run the presenter in an embedded framework.
	 *
	 * @param args
	 *            - Friendly name, changed friendly name, new hostname and, optionally, new port.
	 * @throws Exception
	 *             when the framework fails.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put("org.osgi.service.http.port", "8080");
		// Resolve in the calling thread, so that no resolver thread outlives the framework.
		config.put("felix.resolver.parallelism", "1");
		Felix felix = new Felix(config);
		felix.start();
		final BundleContext context = felix.getBundleContext();
		// Stand-in for the HTTP server: a plain HttpService object that serves nothing.
		ServiceRegistration http = context.registerService(HttpService.class.getName(),
				Proxy.newProxyInstance(HttpService.class.getClassLoader(), new Class[] { HttpService.class },
						(proxy, method, arguments) -> null), null);
		ComponentContext ctxt = (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
				new Class[] { ComponentContext.class }, (proxy, method, arguments) -> context);

		ExampleNetworkPresenter presenter = new ExampleNetworkPresenter();
		presenter.bindPlatformManager(new StubPlatformManager("WLV-000123"));
		presenter.activate(ctxt, componentProperties(args[0]));
		presenter.updateConfiguration(ctxt, componentProperties(args[1]));
		// The Event Admin's part: hand the event to the handler registered for its topic.
		EventHandler handler = (EventHandler) context.getService(hostnameHandlers(context)[0]);
		handler.handleEvent(new Event(HOSTNAME_TOPIC, Collections.singletonMap("name", args[2])));
		Hashtable<String, Object> httpProperties = new Hashtable<String, Object>();
		if (args.length > 3) {
			httpProperties.put("openPort", args[3]);
		}
		http.setProperties(httpProperties);
		presenter.deactivate();
		ServiceReference[] left = hostnameHandlers(context);
		presenter.logger.info("Event handlers left for the hostname topic: {}", left == null ? 0 : left.length);
		felix.stop();
		felix.waitForStop(0);
	}
}
