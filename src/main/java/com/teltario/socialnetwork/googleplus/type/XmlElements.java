/*
 * Static helpers that look only at direct child nodes, and names must match the prefixed tag
 * exactly. Missing or unparsable values become null or 0 instead of errors.
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the direct children of a GData element by their literal (prefixed) tag names.
 */
public class XmlElements {
    public static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        // Skips text and comment nodes and keeps document order, which is why child returns the
        // first match.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) found.add((Element) n);
        }
        return found;
    }

    public static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Text of the first child of that name; null when absent. */
    public static String text(Element parent, String tag) {
        Element e = child(parent, tag);
        return e == null ? null : e.getTextContent();
    }

    public static int number(Element parent, String tag) {
        String s = text(parent, tag);
        try {
            // Trims before parsing, so " 7 " gives 7; "7.5" goes to the catch and gives 0.
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An absent attribute reads as an empty string, which fails to parse and gives 0.
     */
    public static int attrNumber(Element e, String name) {
        try {
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
