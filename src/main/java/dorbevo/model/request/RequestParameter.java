package dorbevo.model.request;

/**
 * One segment pair of an array request path: "/name/value", or "/value" alone when there is no
 * name.
 */
public class RequestParameter {

	private String name;

	private String value;

	public RequestParameter() {
	}

	public RequestParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The value in double quotes, so that a value with spaces stays one argument for the array.
	 */
	public String getValueQuoted() {
		return "\"" + value + "\"";
	}
}
