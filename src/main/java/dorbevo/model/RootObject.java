/*
 * Models one OBJECT element of a reply as a recursive tree. The basetype, oid and name attributes
 * fill the matching fields, PROPERTY children fill properties, nested OBJECT children fill
 * rootObjects, and a format child fills format. JAXB binds through the annotated setters, so
 * renaming an annotation changes what gets read. All fields start null and nothing here
 * initialises the lists, so callers must null-check them before iterating.
 */
package dorbevo.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class RootObject {

	private String basetype;
	private String oid;
	private String name;
	private List<Property> properties;
	private List<RootObject> rootObjects;
	private String format;

	public String getBasetype() {
		return basetype;
	}

	@XmlAttribute(name = "basetype")
	public void setBasetype(String basetype) {
		this.basetype = basetype;
	}

	public String getOid() {
		return oid;
	}

	@XmlAttribute(name = "oid")
	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getName() {
		return name;
	}

	@XmlAttribute(name = "name")
	public void setName(String name) {
		this.name = name;
	}

	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * Each PROPERTY child becomes one Property in the list, in document order.
	 */
	@XmlElement(name = "PROPERTY")
	public void setProperties(List<Property> properties) {
		this.properties = properties;

	}

	public String getFormat() {
		return format;
	}

	@XmlElement(name = "format")
	public void setFormat(String format) {
		this.format = format;
	}

	public List<RootObject> getRootObjects() {
		return rootObjects;
	}

	/**
	 * Nested OBJECT elements may go to any depth; each is parsed as another RootObject with these
	 * same mappings.
	 */
	@XmlElement(name = "OBJECT")
	public void setRootObjects(List<RootObject> rootObjects) {
		this.rootObjects = rootObjects;
	}

	@Override
	public String toString() {
		return "RootObject [basetype=" + basetype + ", oid=" + oid + ", name=" + name + ", properties=" + properties
				+ ", rootObjects=" + rootObjects + ", format=" + format + "]";
	}

}
