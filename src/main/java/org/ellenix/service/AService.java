package org.ellenix.service;

import org.ellenix.connector.Connector;
import org.ellenix.exceptions.VslException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class representing a service, all services to be managed by the Service Manager have to
 * extend this class. Contains methods for the maintenance of the service such es enabling logging,
 * interfacing with the VSL (through the Connector inteface) etc.
 * <p>
 * Every thread spawned within a service should be a daemon, e.g. Thread t = new Thread(r);
 * <p>
 * t.setDaemon(true); t.start();
 * <p>
 * This allows to simply shut threads spawned without having to keep track of them.
 * 
 */
public abstract class AService implements IService {

    protected static final long REPLICA_SLEEP_INTERVAL = 1000;
    private ServiceRegistration<?> serviceRegistration;

    private BundleContext context;

    volatile private Status state;
    private boolean active = false;
    private String bundleName;

    private long memoryAllocated = 0;
    private Connector connector;
    private String clientAddress;
    private String clientId;

    private Logger logger;

    /**
     * Constructs a new service with the given id and model.
     * 
     * @param bundleContext
     *            the OSGi context of the service.
     * @param serviceId
     *            the serviceId for the VSL/KOR to identify an instance of the service
     * @param serviceModel
     *            the ontology that this service implements
     */
    public AService(BundleContext bundleContext, String serviceId, String serviceModel) {
        context = bundleContext;
        logger = LoggerFactory.getLogger(this.getClass());
        bundleName =
                bundleContext.getBundle().getSymbolicName() + "_"
                        + bundleContext.getBundle().getVersion();
        state = Status.READY;
        active = false;

        initConnector(serviceId, serviceModel);
        addPermissions();
    }

    /**
     * Creates a new connector and registers the service with the local agent.
     * 
     * @param serviceId
     *            identifies the instance of the service
     * @param serviceModel
     *            the ontology that this service implements
     */
    private void initConnector(String serviceId, String serviceModel) {
        try {
            connector = new Connector(context);
            clientId = connector.registerService(serviceId, serviceModel);
            if (clientId.isEmpty()) {
                logger.error("Could not register the service with the local agent.");
                connector.shutdown();
                throw new RuntimeException("Could not register the service with the local agent.");
            }
            clientAddress = connector.getKORSubtree();
        } catch (VslException e) {
            throw new RuntimeException(
                    "Error while creating Connector, unable to register to local agent:"
                            + e.getMessage());
        }
    }

    /**
     * Sets Read and Write permissions for all hosts for the service.
     */
    private void addPermissions() {
        try {
            connector.addReaderToSubTree(clientAddress, "*");
            connector.addWriterToSubTree(clientAddress, "*");
        } catch (VslException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public abstract void run();

    @Override
    public final void start() {
        registerService();
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public abstract void resume();

    @Override
    public abstract void stop();

    @Override
    public abstract void suspend();

    @Override
    public final String getBundleName() {
        return bundleName;
    }

    @Override
    public final long getLastModified() {
        // returns the time the bundle was last modified
        return context.getBundle().getLastModified();
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final boolean isAlive() {
        return !state.equals(Status.DEAD);
    }

    @Override
    public final long getMemoryUsage() {
        return memoryAllocated;
    }

    @Override
    public final void addMemoryUsage(long amount) {
        memoryAllocated += amount;
    }

    /**
     * Registers the Service with the OSGi framework.
     */
    public final void registerService() {
        serviceRegistration = context.registerService(new String[] {IService.class.getName()},
                this, null);
    }

    /**
     * Unregisters the Service from the OSGi framework and the local agent. <br>
     * <b>Note: Unregistering the service from the OSGi framework does not necessarily remove all
     * references to this object!</b> <br>
     * If your service is still alive after unregistering it might be helpful to release all
     * references to it by e.g. emptying all collections that point to objects from this service.
     * This is generally a good thing to do when you're done with an instance of your service (for
     * debug and error handling as well).
     */
    public final void unregisterService() {
        try {
            if (serviceRegistration != null) {
                serviceRegistration.unregister();
                serviceRegistration = null;
            }
            if (connector != null) {
                connector.unregisterService();
                connector.shutdown();
            }
        } catch (VslException e) {
            logger.warn(e.getMessage());
            connector.shutdown();
        }
    }

    public static long getReplicaSleepInterval() {
        return REPLICA_SLEEP_INTERVAL;
    }

    /**
     * @return the context
     */
    public final BundleContext getContext() {
        return context;
    }

    /**
     * @return the state
     */
    public final Status getState() {
        return state;
    }

    /**
     * @return the memoryAllocated
     */
    public final long getMemoryAllocated() {
        return memoryAllocated;
    }

    /**
     * @return the connector
     */
    public final Connector getConnector() {
        return connector;
    }

    /**
     * @return the clientAddress
     */
    public final String getClientAddress() {
        return clientAddress;
    }

    /**
     * @return the clientId
     */
    public final String getClientId() {
        return clientId;
    }

    /**
     * @param clientAddress
     *            the clientAddress to set
     */
    public final void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    /**
     * @param state
     *            the state to set
     */
    public final void setState(Status state) {
        this.state = state;
    }

    /**
     * @param active
     *            the active to set
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @param bundleName
     *            the bundleName to set
     */
    public final void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * @param memoryAllocated
     *            the memoryAllocated to set
     */
    public final void setMemoryAllocated(long memoryAllocated) {
        this.memoryAllocated = memoryAllocated;
    }
}
