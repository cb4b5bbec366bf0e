package dorbevo.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One PROPERTY element of an OBJECT: its name, display-name and blocksize attributes and its
 * text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "display-name")
	private String displayName;

	/**
	 * Set only on "blocks" properties: the size in bytes of the blocks they count.
	 */
	@XmlAttribute(name = "blocksize")
	private String blocksize;

	@XmlValue
	private String content;

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getBlocksize() {
		return blocksize;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "Property [name=" + name + ", content=" + content + "]";
	}
}
