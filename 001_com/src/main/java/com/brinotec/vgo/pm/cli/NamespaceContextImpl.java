/*
 * Resolves XPath prefixes from a map filled through setNamespace; the reverse lookups scan the
 * same map, so one URI can have several prefixes.
 */
package com.brinotec.vgo.pm.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Maps the prefixes set on it to their namespace URIs, for XPath expressions.
 */
public class NamespaceContextImpl implements NamespaceContext {
	private Map m_htNamespaces = new HashMap();

	public void setNamespace(String strPrefix, String strURI) {
		// Setting a prefix again replaces its earlier URI.
		m_htNamespaces.put(strPrefix, strURI);
	}

	public String getNamespaceURI(String strPrefix) {
		String strURI = (String) m_htNamespaces.get(strPrefix);
		return (strURI != null) ? strURI : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String strURI) {
		Iterator iter = getPrefixes(strURI);
		// When one URI has several prefixes, which one is returned depends on HashMap order.
		return iter.hasNext() ? (String) iter.next() : null;
	}

	public Iterator getPrefixes(String strURI) {
		List list = new ArrayList();
		Iterator iter = m_htNamespaces.keySet().iterator();
		while (iter.hasNext()) {
			String strPrefix = (String) iter.next();
			// A null strURI throws NullPointerException here.
			if (strURI.equals(m_htNamespaces.get(strPrefix)))
				list.add(strPrefix);
		}
		return list.iterator();
	}
}
