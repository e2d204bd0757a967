/*
 * Asks for the nodes of one type at and below a KOR address and returns the matching addresses in
 * nodes. The address, type, searcher id and node list travel as four XML fields and are read back
 * in the same order.
 */
package org.ellenix.messaging.types;

import java.util.List;
import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Searches the nodes of a type at and below an address; the reply carries their addresses.
 */
public class SearchNodeType extends Message {

    private String address;
    private String nodeType;
    private String searcherId;
    /**
     * Null until setNodes or deserialization fills it; setNodes keeps the caller's own list, so
     * later changes to that list show through in this message.
     */
    private List<String> nodes;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(final String nodeType) {
        this.nodeType = nodeType;
    }

    public String getSearcherId() {
        return searcherId;
    }

    public List<String> getNodes() {
        return nodes;
    }

    public void setNodes(final List<String> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("address", address, "nodeType", nodeType, "searcherId", searcherId, "nodes", nodes);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        address = XmlFields.read(data, "address", address);
        nodeType = XmlFields.read(data, "nodeType", nodeType);
        searcherId = XmlFields.read(data, "searcherId", searcherId);
        nodes = XmlFields.readList(data, "nodes", nodes);
    }
}
