/*
 * Announces that an agent is alive, together with the version id of its KOR structure, which
 * travels as the single XML field korVersionId.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Alive ping of an agent, with the version of its KOR structure.
 */
public class Ping extends Message {

    /**
     * Stays 0 until it is set or read from a received ping.
     */
    private long korVersionId;

    public long getKorVersionId() {
        return korVersionId;
    }

    public void setKorVersionId(final long id) {
        korVersionId = id;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return XmlFields.write("korVersionId", korVersionId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        korVersionId = XmlFields.readLong(data, "korVersionId", korVersionId);
    }
}
