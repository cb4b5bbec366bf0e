/*
 * Enumerates the two storage pool identifiers, A and B.
 */
package dorbevo.model;

public enum StoragePool {
	
	A,
	B;

}
