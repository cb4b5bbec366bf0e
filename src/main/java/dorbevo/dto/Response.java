/*
 * Common reply body for the REST handlers, holding a Status, a message, an optional payload and a
 * flag for whether the error came from the storage array.
 */
package dorbevo.dto;

public class Response {

	private Status status;
	private String returnMessage;
	private boolean errorFromStorageArray;
	/**
	 * Any payload, whose type depends on the endpoint, such as a list of SnapshotDTO or a
	 * TakeSnapshotDTO.
	 */
	private Object returnObject;

	/**
	 * Starts as FAIL, so a handler must set SUCCESS explicitly, and an untouched Response reports
	 * failure.
	 */
	public Response(){
		status = Status.FAIL;
		errorFromStorageArray = false;
	}

	/**
	 * Leaves errorFromStorageArray at its default, false.
	 */
	public Response(Status status, String returnMessage, Object returnObject) {

		this.status = status;
		this.returnMessage = returnMessage;
		this.returnObject = returnObject;
	}

	public Response(Status status, String returnMessage, Object returnObject , boolean isErrorFromStorageArray){

		this.status = status;
		this.returnMessage = returnMessage;
		this.returnObject = returnObject;
		this.errorFromStorageArray = isErrorFromStorageArray;

	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	public Object getReturnObject() {
		return returnObject;
	}

	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isErrorFromStorageArray() {
		return errorFromStorageArray;
	}

	public void setErrorFromStorageArray(boolean errorFromStorageArray) {
		this.errorFromStorageArray = errorFromStorageArray;
	}

	

	}
