/*
 * Keeps a device's network identity (hostname, HTTP port, serial number and the descriptive fields
 * that subclasses fill from configuration) up to date, and leaves publishing that identity to
 * subclasses. On activation the component stores the bundle context and registers itself twice: as
 * an EventHandler for the hostname-changed topic, and as a ServiceListener filtered on
 * HttpService. It then reads the hostname, port and serial number and runs the first configuration
 * pass. After that, hostname events, HTTP service modifications and configuration changes each
 * overwrite their field and call updateDeviceRegistration. Deactivation unregisters the device
 * first, then removes the handler and the listener.
 */
package com.welvera.osgi.fw.network.presentation.common;

import com.welvera.osgi.fw.services.platform.HostnameEvents;
import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.platform.exception.PlatformException;
import com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy;
import com.welvera.osgi.fw.utils.http.HttpUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component is used to publish the specified network interface in order to
 * make it visible to other device in the network. His main goal is to make the
 * gatewayserver network interface available to user when it has been selected
 * in order to use all the features available on the device thanks to a gateway.
 */
@Component
public abstract class AbstractNetworkPresenter extends AbstractEventHandlerProxy implements ServiceListener {

	/**
	 * Because the logger comes from getClass(), log output is filed under the concrete subclass
	 * rather than this abstract class.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * This LDAP filter matches services registered under the HttpService interface name, so
	 * serviceChanged only receives events about the HTTP service.
	 */
	protected static final String HTTP_SERVICE_FILTER = "(objectClass=" + HttpService.class.getName() + ")";

	/**
	 * Optional readable name for a user to easily identify this device.
	 */
	protected String friendlyName;

	/**
	 * Uniquely identifies the device.
	 */
	protected String urn;

	/**
	 * Indicates whether the network presenter is enable.
	 */
	protected boolean enabled;

	/**
	 * URL for the user interface for this device.
	 */
	protected String presentationUrl;

	/**
	 * Name of the person or organization who developed the device.
	 */
	protected String manufacturer;

	/**
	 * URL of the web site of the manufacturer.
	 */
	protected String manufacturerUrl;

	/**
	 * Product model of the device as chosen and defined by the manufacturer.
	 */
	protected String model;

	/**
	 * Version of the product model of the device as chosen and defined by the
	 * manufacturer.
	 */
	protected String modelVersion;

	/**
	 * URL of the web site about this device defined by the manufacturer.
	 */
	protected String modelUrl;

	/**
	 * Brief description of the product model of the device as chosen and
	 * defined by the manufacturer
	 */
	protected String modelDescription;

	/**
	 * Serial number of the device, provided by the platform manager.
	 */
	protected String serialNumber;

	/**
	 * Product ID of the device as chosen and defined by the manufacturer.
	 */
	protected String productCode;

	/**
	 * Host name of the network interface.
	 */
	protected String hostname;
	
	/**
	 * Port number used to access to the device.
	 */
	protected String portNumber;

	/**
	 * OSGi bundle context.
	 */
	protected BundleContext bundleContext;

	/**
	 * OSGi service registration of the hostname event handler.
	 */
	private ServiceRegistration serviceRegistration;

	/**
	 * Provide information about the system (device,OS,...)
	 */
	@Reference
	private PlatformManager platformManager;

	/**
	 * The activate method will be called once the component will be instantiated.
	 * All the properties and method calls required to initialize the component
	 * should be defined in this method. (Annotated with {@link Activate}).
	 *
	 * @see <a
	 *      href="http://felix.apache.org/documentation/subprojects/apache-felix-service-component-runtime.html">Apache
	 *      Felix SCR</a>
	 * 
	 * @param ctxt
	 *            - Component context reference the component's execution context
	 * @param map
	 *            - The map of properties.
	 */
	@Activate
	protected void activate(ComponentContext ctxt, final Map<String, Object> map) {
		logger.debug("UPnP presenter activation");
		// This must be set before the two register calls, because both of them dereference
		// bundleContext.
		bundleContext = ctxt.getBundleContext();
		registerEventListener();
		registerServiceListener();

		try {
			// If getHostname throws, the exception is only logged and hostname keeps its previous
			// value, which is null on a first activation; activation carries on anyway.
			hostname = platformManager.getHostname();
		} catch (PlatformException e) {
			logger.error("UPnP presenter: an error occured while trying to retrieve the hostname.", e);
		}

		// This is the initial port; serviceChanged replaces it whenever the HTTP service publishes
		// an openPort property.
		portNumber  = HttpUtils.getHttpServicePort(bundleContext);
		
		// platformManager is a plain @Reference, so SCR binds it before calling activate.
		serialNumber = platformManager.getSerialNumber();

		logger.debug("mDns presenter hostname={}, port={}, serialNumber={}", new Object[] { hostname, portNumber, serialNumber });

		// The network presenter is fully activated after the first configuration
		// has been read. It means the first call to updateConfiguration() method
		// must be done by the activate() method.
		readConfigurationProperties();
		// This first pass reads the component properties and then calls updateDeviceRegistration,
		// so the first registration already has hostname, port and serial number set.
		updateConfiguration(ctxt, map);
	}

	/**
	 * Called by the OSGi framework to notify the current object that the
	 * configuration has changed.
	 * 
	 * @param ctxt
	 *            - Component context reference the component's execution context
	 * @param properties
	 *            - The map of properties.
	 */
	@Modified
	protected void updateConfiguration(ComponentContext ctxt, final Map<String, Object> properties) {
		logger.debug("UPnP presenter configuration has changed");
		// Properties are read before the registration update so that the subclass publishes the
		// new values rather than the stale ones.
		readComponentProperties(properties);
		updateDeviceRegistration();
	}

	/**
	 * Deactivation method of the component.
	 */
	@Deactivate
	protected void deactivate() {
		logger.debug("UPnP presenter the component is deactivated");
		// The device is withdrawn before the event handler and service listener are removed.
		unregisterDevice();
		unRegisterEventListener();
		unregisterServiceListener();
	}

	/** Event listener */

	/**
	 * Register the event handler to listen the hostname changed events.
	 */
	private void registerEventListener() {
		// The null check makes the method idempotent: a second call without an unregister in
		// between keeps the existing registration.
		if (serviceRegistration == null) {
			logger.debug("UPnP presenter register event listener");
			Dictionary<String, Object> dict = new Hashtable<String, Object>();
			// The topic is a fixed prefix plus HostnameEvents.CHANGED, and it must stay identical
			// to the string compared in doHandleEvent, otherwise delivered events are silently
			// ignored.
			String[] topics = { "com/welvera/osgi/fw/services/platformmanager/HostnameEvent/"
					+ HostnameEvents.CHANGED };
			dict.put(EventConstants.EVENT_TOPIC, topics);

			// This object is registered as the EventHandler, and the returned handle is kept so
			// that unRegisterEventListener can withdraw it.
			serviceRegistration = bundleContext.registerService(
					EventHandler.class.getName(), this, dict);
		}
	}

	/**
	 * Unregister the event handler if it is actually registered.
	 */
	private void unRegisterEventListener() {
		logger.debug("UPnP presenter unregister event listener");
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			// Clearing the handle lets registerEventListener register again on a later activation.
			serviceRegistration = null;
		}
	}

	/**
	 * Register service listener for the http service.
	 */
	private void registerServiceListener(){
		try {
			// An InvalidSyntaxException is only thrown for a malformed filter; it is logged, and
			// the component then runs without port updates.
			bundleContext.addServiceListener(this, HTTP_SERVICE_FILTER);
		} catch (InvalidSyntaxException e) {
			logger.error("UPnP Presenter: error while trying to register service listener", e);
		}
	}

	/**
	 * Unregister service listener for the http service.
	 */
	private void unregisterServiceListener(){
		// Under the OSGi framework contract, removing a listener that was never added has no
		// effect.
		bundleContext.removeServiceListener(this);
	}
	
	/**
	 * Handle the 'com/welvera/osgi/fw/services/platformmanager/HostnameEvent/CHANGED'
	 * OSGi events. These events are sent every time the hostName is changed. It is
	 * then notified to the network interface in order to show the good hostname
	 * when other device will grep the device in the network.
	 * 
	 * @param event
	 *            - {@link Event} variable that contains the received OSGi
	 *            event.
	 */
	public void doHandleEvent(Event event) {
		Object hostNameProp = null;
		// The handler acts only when the topic matches and the event carries a non-null "name"
		// property. For example, an event on the CHANGED topic with name "gw-kitchen" sets
		// hostname to "gw-kitchen" and re-registers the device.
		if (event.getTopic().equals("com/welvera/osgi/fw/services/platformmanager/HostnameEvent/" + HostnameEvents.CHANGED)
				&& (hostNameProp = event.getProperty("name")) != null) {
			// The cast assumes the "name" property is a String; any other type throws a
			// ClassCastException.
			hostname  = (String)hostNameProp;
			logger.debug("UPnP Presenter: hostname has changed: {}", hostname);
			updateDeviceRegistration();
		}
	}

	/**
	 * Implementation of the {@link ServiceListener} interface. This method is
	 * trigger when a service reference is modified. If the change is made on the
	 * http service on a new open port this method will update the device
	 * registration with the good port number.
	 * 
	 * @param event
	 *            - The service event that triggered this method.
	 */
	public void serviceChanged(ServiceEvent event) {
		// This debug line is logged for every service event, including the types that are ignored
		// below.
		logger.debug("mDNS Presenter the http service has been modified update the open port");
		// Only MODIFIED and MODIFIED_ENDMATCH events are handled; REGISTERED and UNREGISTERING
		// events leave portNumber unchanged.
		if (ServiceEvent.MODIFIED == event.getType() || ServiceEvent.MODIFIED_ENDMATCH == event.getType()) {
			ServiceReference serviceReference = event.getServiceReference();
			if(serviceReference != null && serviceReference.getProperty("openPort") != null) {
				// toString turns a numeric property into text; for example, an Integer 8080
				// becomes "8080".
				portNumber = serviceReference.getProperty("openPort").toString();
				updateDeviceRegistration();
			} else {
				// This branch is also taken when the reference exists but has no openPort
				// property, not only when the reference is null.
				logger.error("The service reference was null. Could not update the port.");
			}
		}
	}

	/**
	 * This method aims to read all parameters of the component. The configuration
	 * properties are read and placed in the protected data of the current class.
	 * This method is called by the {@code updateConfiguration} method.
	 * 
	 * @param properties
	 *            - The map of properties.
	 */
	protected abstract void readComponentProperties(final Map<String, Object> properties);

	/**
	 * This method aims to read all configuration parameters of the component.
	 * The configuration are read and placed in the protected data of the current
	 * class.
	 */
	protected abstract void readConfigurationProperties();

	/**
	 * Update the device's registration on configuration, hostname or port changes.
	 */
	protected abstract void updateDeviceRegistration();

	/**
	 * This method aims to register the device.
	 */
	protected abstract void registerDevice();
	
	/**
	 * This method aims to unregister the current device.
	 */
	protected abstract void unregisterDevice();

	/**
	 * Assign the {@link PlatformManager} service.
	 * 
	 * @param platformManager
	 *      OSGi service that provide information about the system (device, OS, ...)
	 */
	protected void bindPlatformManager(final PlatformManager platformManager) {
		// SCR calls this bind method, so the field is set before activate reads the hostname and
		// serial number.
		this.platformManager = platformManager;
	}
	
	/**
	 * Invalidate the {@link PlatformManager} service on unregister/disabling 
	 * event.
	 * 
	 * @param platformManager
	 *      OSGi service that provide information about the system (device, OS, ...) 
	 */
	protected void unbindPlatformManager(final PlatformManager platformManager) {
		// The identity check means that only the instance currently bound clears the field;
		// unbinding any other instance leaves it untouched.
		if (this.platformManager == platformManager) {
			this.platformManager = null;
		}
	}
}
