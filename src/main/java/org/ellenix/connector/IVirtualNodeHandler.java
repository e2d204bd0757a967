package org.ellenix.connector;

/**
 * Public interface for ELLENIX API callback methods. A valid implementation
 * may be provided by a calling applications / agents upon registering
 * a virtual node. By doing so, that node will be turned into a
 * virtualNode. This means that it loses its ability the store data/state.
 * Instead, the callback functionality provided through this interface will be
 * invoked whenever another peer queries for data from that node.
 *
 */
public interface IVirtualNodeHandler {

	public String get(String property, String userId);

	public void set(String property, String value, String userId);

}
