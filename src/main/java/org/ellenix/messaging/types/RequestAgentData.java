/*
 * Asks an agent about another agent, named by agentId. The reply carries that agent's transport
 * data, inherited from AbstractAgentData, together with the group key and the KOR version id.
 */
package org.ellenix.messaging.types;

import java.security.Key;
import java.util.Map;

import org.ellenix.messaging.XmlFields;

/**
 * Asks an agent what its register knows of another agent; the reply adds the data, the group key
 * and the agent's KOR version.
 */
public class RequestAgentData extends AbstractAgentData {

    private String agentId;
    private Key symKey;
    private long korVersionId;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(final String id) {
        agentId = id;
    }

    public void setSymKey(final Key key) {
        symKey = key;
    }

    public long getKorVersionId() {
        return korVersionId;
    }

    public void setKorVersionId(final long id) {
        korVersionId = id;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // The inherited agent data comes first, then agentId, symKey and korVersionId;
        // deserialization follows the same order by calling the superclass first.
        return super.getTypeSpecificContentAsXML()
                + XmlFields.write("agentId", agentId, "symKey", symKey, "korVersionId", korVersionId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        super.finishDeserializationFromHashMap(data);
        agentId = XmlFields.read(data, "agentId", agentId);
        symKey = XmlFields.readKey(data, "symKey", symKey);
        korVersionId = XmlFields.readLong(data, "korVersionId", korVersionId);
    }
}
