package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.XmlFields;

/**
 * Asks an agent for its KOR structure changes since a version; the reply carries the update.
 */
public class KORUpdateRequest extends AbstractRemoteKORUpdate {

    private long sinceId;

    public long getSinceId() {
        return sinceId;
    }

    public void setSinceId(final long id) {
        sinceId = id;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return super.getTypeSpecificContentAsXML() + XmlFields.write("sinceId", sinceId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        super.finishDeserializationFromHashMap(data);
        sinceId = XmlFields.readLong(data, "sinceId", sinceId);
    }
}
