/*
 * Tests of AbstractNetworkPresenter and the classes it joins, in an embedded Apache Felix framework:
 * a real bundle context, service registry and service events, with a subclass that records each
 * identity it publishes or withdraws.
 */
package com.welvera.osgi.fw.network.presentation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welvera.osgi.fw.services.platform.PlatformManager;
import com.welvera.osgi.fw.services.platform.StubPlatformManager;
import com.welvera.osgi.fw.services.platform.exception.PlatformException;
import com.welvera.osgi.fw.utils.http.HttpUtils;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;

/**
 * Tests of each job of {@link AbstractNetworkPresenter}.
 */
public class AbstractNetworkPresenterTest {

	/**
	 * Topic of the hostname-changed events.
	 */
	private static final String TOPIC = "com/welvera/osgi/fw/services/platformmanager/HostnameEvent/CHANGED";

	/**
	 * Storage folders of the frameworks.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * Embedded frameworks started by the test.
	 */
	private final List<Felix> frameworks = new ArrayList<Felix>();

	/**
	 * Bundle context of the framework started with port 8080.
	 */
	private BundleContext context;

	/**
	 * The presenter under test.
	 */
	private final RecordingPresenter presenter = new RecordingPresenter();

	/**
	 * A presenter that records each identity it publishes, and "withdrawn" for each withdrawal.
	 */
	static class RecordingPresenter extends AbstractNetworkPresenter {

		/**
		 * What the presenter published or withdrew, in order.
		 */
		final List<String> published = new ArrayList<String>();

		/**
		 * {@inheritDoc}
		 */
		protected void readComponentProperties(Map<String, Object> properties) {
			friendlyName = (String) properties.get("friendlyName");
		}

		/**
		 * {@inheritDoc}
		 */
		protected void readConfigurationProperties() {
		}

		/**
		 * {@inheritDoc}
		 */
		protected void updateDeviceRegistration() {
			registerDevice();
		}

		/**
		 * {@inheritDoc}
		 */
		protected void registerDevice() {
			published.add(friendlyName + "|" + hostname + "|" + portNumber + "|" + serialNumber);
		}

		/**
		 * {@inheritDoc}
		 */
		protected void unregisterDevice() {
			published.add("withdrawn");
		}

		/**
		 * @return the last identity published or withdrawn.
		 */
		String last() {
			return published.get(published.size() - 1);
		}
	}

	/**
	 * Start a framework with the HTTP port property 8080 and bind the platform stand-in.
	 *
	 * @throws Exception
	 *             when the framework fails.
	 */
	@Before
	public void setUp() throws Exception {
		context = start("8080");
		presenter.bindPlatformManager(new StubPlatformManager("SN-1"));
	}

	/**
	 * Stop the frameworks.
	 *
	 * @throws Exception
	 *             when a framework fails.
	 */
	@After
	public void tearDown() throws Exception {
		for (Felix felix : frameworks) {
			felix.stop();
			felix.waitForStop(0);
		}
	}

	/**
	 * Start an embedded framework.
	 *
	 * @param httpPort
	 *            - Its org.osgi.service.http.port property, or null for none.
	 * @return its bundle context.
	 * @throws Exception
	 *             when the framework fails.
	 */
	private BundleContext start(String httpPort) throws Exception {
		Map<String, String> config = new Hashtable<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.newFolder().getPath());
		config.put("felix.resolver.parallelism", "1");
		if (httpPort != null) {
			config.put("org.osgi.service.http.port", httpPort);
		}
		Felix felix = new Felix(config);
		felix.start();
		frameworks.add(felix);
		return felix.getBundleContext();
	}

	/**
	 * Activate the presenter in the framework with the given friendly name.
	 *
	 * @param friendlyName
	 *            - The friendly name component property.
	 */
	private void activate(String friendlyName) {
		presenter.activate(componentContext(), Collections.<String, Object> singletonMap("friendlyName", friendlyName));
	}

	/**
	 * @return a component context whose bundle context is the framework's.
	 */
	private ComponentContext componentContext() {
		return (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ComponentContext.class }, (proxy, method, arguments) -> context);
	}

	/**
	 * Register a plain HttpService.
	 *
	 * @param properties
	 *            - Its service properties.
	 * @return its registration.
	 */
	private ServiceRegistration registerHttpService(Dictionary<String, Object> properties) {
		return context.registerService(HttpService.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpService.class }, (proxy, method, arguments) -> null), properties);
	}

	/**
	 * @return the event handlers registered for the hostname-changed topic, or null.
	 * @throws Exception
	 *             never, the filter is well formed.
	 */
	private ServiceReference[] handlers() throws Exception {
		return context.getServiceReferences(EventHandler.class.getName(), "(event.topics=" + TOPIC + ")");
	}

	/**
	 * @param key
	 *            - A property name.
	 * @param value
	 *            - Its value.
	 * @return a table with that one property.
	 */
	private static Dictionary<String, Object> property(String key, Object value) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put(key, value);
		return table;
	}

	/**
	 * Activation publishes the platform's hostname and serial number, the HTTP port and the
	 * component properties, and registers the event handler.
	 *
	 * @throws Exception
	 *             when the framework fails.
	 */
	@Test
	public void activationPublishesIdentityAndRegistersHandler() throws Exception {
		activate("Kitchen");
		assertEquals("Kitchen|" + InetAddress.getLocalHost().getHostName() + "|8080|SN-1", presenter.last());
		assertSame(presenter, context.getService(handlers()[0]));
	}

	/**
	 * A changed configuration is read before the device is registered again.
	 */
	@Test
	public void configurationChangeRegistersNewProperties() {
		activate("Kitchen");
		presenter.updateConfiguration(componentContext(), Collections.<String, Object> singletonMap("friendlyName", "Hub"));
		assertEquals("Hub", presenter.last().split("\\|")[0]);
	}

	/**
	 * A hostname-changed event with a name registers the new hostname; other events change nothing.
	 *
	 * @throws Exception
	 *             when the framework fails.
	 */
	@Test
	public void hostnameEventRegistersNewHostname() throws Exception {
		activate("Kitchen");
		EventHandler handler = (EventHandler) context.getService(handlers()[0]);
		handler.handleEvent(new Event(TOPIC, property("name", "gw-kitchen")));
		assertEquals("Kitchen|gw-kitchen|8080|SN-1", presenter.last());
		handler.handleEvent(new Event(TOPIC.replace("CHANGED", "REMOVED"), property("name", "other")));
		handler.handleEvent(new Event(TOPIC, property("other", "x")));
		assertEquals(2, presenter.published.size());
	}

	/**
	 * A modified HTTP service with an openPort registers that port; one without it, and a newly
	 * registered HTTP service, leave the port.
	 */
	@Test
	public void httpServiceModificationRegistersOpenPort() {
		activate("Kitchen");
		ServiceRegistration http = registerHttpService(property("openPort", 7070));
		assertEquals(1, presenter.published.size());
		http.setProperties(property("openPort", 8181));
		assertEquals("8181", presenter.last().split("\\|")[2]);
		http.setProperties(new Hashtable<String, Object>());
		assertEquals(2, presenter.published.size());
	}

	/**
	 * Deactivation withdraws the device and removes the handler and the listener.
	 *
	 * @throws Exception
	 *             when the framework fails.
	 */
	@Test
	public void deactivationWithdrawsAndStopsListening() throws Exception {
		activate("Kitchen");
		presenter.deactivate();
		assertEquals("withdrawn", presenter.last());
		assertNull(handlers());
		registerHttpService(null).setProperties(property("openPort", 8181));
		assertEquals(2, presenter.published.size());
	}

	/**
	 * A hostname the platform cannot tell still activates, with a null hostname.
	 */
	@Test
	public void platformExceptionStillActivates() {
		presenter.bindPlatformManager(new PlatformManager() {
			public String getHostname() throws PlatformException {
				throw new PlatformException("no hostname", null);
			}

			public String getSerialNumber() {
				return "SN-2";
			}
		});
		activate("Kitchen");
		assertEquals("Kitchen|null|8080|SN-2", presenter.last());
	}

	/**
	 * Unbinding another platform manager keeps the bound one.
	 */
	@Test
	public void unbindOfAnotherManagerKeepsBoundOne() {
		presenter.unbindPlatformManager(new StubPlatformManager("SN-3"));
		activate("Kitchen");
		assertEquals("SN-1", presenter.last().split("\\|")[3]);
	}

	/**
	 * The HTTP service's own port wins over the framework property; with neither, there is no
	 * port.
	 *
	 * @throws Exception
	 *             when the framework fails.
	 */
	@Test
	public void httpPortPrefersServiceProperty() throws Exception {
		registerHttpService(property("org.osgi.service.http.port", 9090));
		assertEquals("9090", HttpUtils.getHttpServicePort(context));
		assertNull(HttpUtils.getHttpServicePort(start(null)));
	}
}
