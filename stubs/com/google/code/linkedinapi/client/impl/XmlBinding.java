// Stand-in for linkedin-j's XML unmarshalling (com.google.code.linkedinapi.schema.xpp): binds the
// REST API's XML into the schema classes by element name ("first-name" -> field firstName,
// repeated "person" -> field personList), attributes likewise ("total").
package com.google.code.linkedinapi.client.impl;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XmlBinding {
    private XmlBinding() {}

    public static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    /** The element itself or its first descendant of that name, or null. */
    public static Element find(Element e, String name) {
        if (e.getTagName().equals(name)) return e;
        NodeList l = e.getElementsByTagName(name);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    public static <T> T bind(Element e, Class<T> c) throws Exception {
        Constructor<T> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        T o = k.newInstance();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            Field f = field(c, camel(a.getNodeName()));
            if (f != null) f.set(o, value(f.getType(), null, a.getNodeValue()));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element ch = (Element) n;
            String name = camel(ch.getTagName());
            Field f = field(c, name);
            if (f != null) {
                f.set(o, value(f.getType(), ch, ch.getTextContent()));
            } else if ((f = field(c, name + "List")) != null) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) f.get(o);
                if (list == null) f.set(o, list = new ArrayList<Object>());
                Class<?> t = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                list.add(value(t, ch, ch.getTextContent()));
            }
        }
        return o;
    }

    private static Object value(Class<?> t, Element e, String text) throws Exception {
        String s = text == null ? "" : text.trim();
        if (t == String.class) return text;
        if (t == Long.class || t == long.class) return Long.valueOf(s);
        if (t == Boolean.class || t == boolean.class) return Boolean.valueOf(s);
        if (t.isEnum()) {
            for (Object c : t.getEnumConstants()) {
                if (s.equals(t.getMethod("value").invoke(c))) return c;
            }
            return null;
        }
        return e == null ? null : bind(e, t);
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    static String camel(String tag) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char ch : tag.toCharArray()) {
            if (ch == '-' || ch == '_') {
                up = true;
            } else {
                b.append(up ? Character.toUpperCase(ch) : ch);
                up = false;
            }
        }
        return b.toString();
    }

    public static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
