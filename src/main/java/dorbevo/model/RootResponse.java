/*
 * Top-level JAXB binding for a reply document. The VERSION and REQUEST attributes fill version and
 * request, and each top-level OBJECT element becomes one RootObject in rootObjects, with deeper
 * objects nested inside those. The lists and strings stay null until JAXB sets them.
 */
package dorbevo.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With no name given, JAXB expects the root element to be named rootResponse, derived from the
 * class name.
 */
@XmlRootElement
public class RootResponse {

	private String version;
	private String request;

	private List<RootObject> rootObjects;

	public List<RootObject> getRootObjects() {
		return rootObjects;
	}

	@XmlElement(name = "OBJECT")
	public void setRootObjects(List<RootObject> rootObjects) {
		this.rootObjects = rootObjects;
	}

	public String getVersion() {
		return version;
	}

	@XmlAttribute(name = "VERSION")
	public void setVersion(String version) {
		this.version = version;
	}

	public String getRequest() {
		return request;
	}

	@XmlAttribute(name = "REQUEST")
	public void setRequest(String request) {
		this.request = request;
	}

	@Override
	public String toString() {
		return "RootResponse [version=" + version + ", request=" + request + ", rootObjects=" + rootObjects + "]";
	}

}
