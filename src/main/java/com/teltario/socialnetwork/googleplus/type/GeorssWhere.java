/*
 * Takes all text under the element, nested gml:pos included, trimmed only at the ends, so " 45.1
 * 7.6 " becomes "45.1 7.6".
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;

/**
 * An album's georss:where position (the gml:pos text, "lat lon").
 */
public class GeorssWhere {
    private final String mPosition;

    public GeorssWhere(Element where) {
        mPosition = where.getTextContent().trim();
    }

    public String getPosition() {
        return mPosition;
    }
}
