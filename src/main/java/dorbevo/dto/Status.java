/*
 * Outcome values carried in Response, where a new Response defaults to FAIL.
 */
package dorbevo.dto;

public enum Status {

	SUCCESS, FAIL,BUSY, WARNING;

}
