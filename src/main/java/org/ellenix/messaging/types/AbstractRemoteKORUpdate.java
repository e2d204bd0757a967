/*
 * Carries a KOR structure as XML plus the version it belongs to, for synchronisation between
 * agents.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Base of the KOR structure synchronisation messages: the serialized structure (verbatim XML) and
 * the KOR version it belongs to.
 */
public abstract class AbstractRemoteKORUpdate extends Message {

    /**
     * Written Base64-encoded, so the XML passes through the regex-based content parser intact.
     */
    private String korUpdateXML;
    private long korVersionId;

    public String getKORUpdateXML() {
        return korUpdateXML;
    }

    public void setKORUpdateXML(final String xml) {
        korUpdateXML = xml;
    }

    public long getKorVersionId() {
        return korVersionId;
    }

    public void setKorVersionId(final long id) {
        korVersionId = id;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // The version is a primitive, so it is always written, 0 included.
        return XmlFields.write("korUpdateXML", korUpdateXML, "korVersionId", korVersionId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        korUpdateXML = XmlFields.read(data, "korUpdateXML", korUpdateXML);
        // A non-numeric version throws NumberFormatException, and deserialization then returns
        // null.
        korVersionId = XmlFields.readLong(data, "korVersionId", korVersionId);
    }
}
