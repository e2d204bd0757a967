package org.ellenix.messaging.types;

/**
 * Base of the transaction messages: the subtree is the lock address, the lock holder is
 * &lt;sourceId&gt; or &lt;sourceId&gt;/&lt;userId&gt;.
 */
public abstract class AbstractTransactionMessage extends AbstractSubtreeMessage {

    public String getLockAddress() {
        return getAddress();
    }

    public void setLockAddress(final String lockAddress) {
        setAddress(lockAddress);
    }
}
