/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo of ksoap2-android (not served by any registry
 * here): one named parameter of a SOAP request. Values used by the app: String (may be null),
 * Integer, Long and byte[].
 */
package org.ksoap2.serialization;

public class PropertyInfo {

	String name;
	Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
