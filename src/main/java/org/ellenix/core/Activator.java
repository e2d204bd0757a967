package org.ellenix.core;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.ellenix.transport.osgi.OSGiAgentTransport;
import org.ellenix.utils.console.ELLENIXCommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The agent bundle's activator: starts the agent, publishes its OSGi agent transport (for the
 * bundles' connectors) and the Equinox console commands; stop shuts the agent down.
 */
public class Activator implements BundleActivator {
	private Core core;
	private ServiceRegistration<?> transportRegistration;
	private ServiceRegistration<?> commandRegistration;

	@Override
	public void start(final BundleContext context) throws Exception {
		core = Core.getInstance();
		transportRegistration = context.registerService(OSGiAgentTransport.class.getName(),
				core.getOsgiAgentTransport(), null);
		commandRegistration = context.registerService(CommandProvider.class.getName(),
				new ELLENIXCommandProvider(context, core.getKor()), null);
	}

	@Override
	public void stop(final BundleContext context) {
		commandRegistration.unregister();
		transportRegistration.unregister();
		core.shutdown();
	}
}
