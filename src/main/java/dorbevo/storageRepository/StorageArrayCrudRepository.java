package dorbevo.storageRepository;

import org.springframework.data.repository.CrudRepository;

import dorbevo.entity.StorageArray;

/**
 * This interface provides methods to perform CRUD operations on database to vCenter plugin storage array table.
 */
public interface StorageArrayCrudRepository extends CrudRepository<StorageArray, Long> {
	StorageArray findByUsername(String username);

	StorageArray findByControllerIPA(String controllerIPA);

	StorageArray findByControllerIPB(String controllerIPB);

	/**
	 * Controller A is matched first, then B, and the result is null when neither matches. If the
	 * IP is controller A on one row and controller B on another, the A row wins.
	 */
	default StorageArray findByStorageArrayIP(String storageArrayIP) {
		StorageArray storageArray = findByControllerIPA(storageArrayIP);
		if (storageArray == null) {
			storageArray = findByControllerIPB(storageArrayIP);
		}
		return storageArray;
	}
}
