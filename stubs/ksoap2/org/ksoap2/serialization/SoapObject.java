// Small replacement for the ksoap2 class SoapObject, written for this app because ksoap2 is
// served by no registry: a named element (request operation, or a record in a reply) with its
// properties in the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	final String namespace;
	final String name;
	final ArrayList<String> nombres = new ArrayList<String>();
	final ArrayList<Object> valores = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		nombres.add(name);
		valores.add(value);
		return this;
	}

	/** The value of the first property with that name, or null when there is none. */
	public Object getProperty(String name) {
		int i = nombres.indexOf(name);
		return i < 0 ? null : valores.get(i);
	}

	public String getPropertyAsString(String name) {
		Object valor = getProperty(name);
		return valor == null ? null : valor.toString();
	}
}
