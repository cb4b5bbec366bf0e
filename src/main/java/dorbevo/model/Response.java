/*
 * Holds one RootObject read from an OBJECT element through the annotated setter. toString nests
 * that object's own toString.
 */
package dorbevo.model;

import javax.xml.bind.annotation.XmlElement;

public class Response {

	private RootObject rootObject;

	public RootObject getRootObject() {
		return rootObject;
	}

	@XmlElement(name = "OBJECT")
	public void setRootObject(RootObject rootObject) {
		this.rootObject = rootObject;
	}

	@Override
	public String toString() {
		return "RESPONSE [rootObject=" + rootObject + "]";
	}
	

}
