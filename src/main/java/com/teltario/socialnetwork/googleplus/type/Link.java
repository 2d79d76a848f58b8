/*
 * Copies the rel and href attributes; DOM getAttribute returns an empty string, not null, when an
 * attribute is absent.
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;

/**
 * An Atom link (rel and href).
 */
public class Link {
    private final String mRel;
    private final String mHref;

    public Link(Element link) {
        mRel = link.getAttribute("rel");
        mHref = link.getAttribute("href");
    }

    public String getAttrRel() {
        return mRel;
    }

    public String getAttrHref() {
        return mHref;
    }
}
