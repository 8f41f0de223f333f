// Stands in for the ksoap2-android SOAP library (served by no registry): one named value of a
// SoapObject (a string, or a SoapObject for a complex element).
package org.ksoap2.serialization;

public class PropertyInfo {
	private String name;
	private Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
