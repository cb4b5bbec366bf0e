/*
 * Spring service that adds, lists, looks up and deletes storage array records through the CRUD
 * repository. Each public method runs in a transaction. Updating an array first drops any login
 * sessions keyed by either of its controller IPs, then saves.
 */
package dorbevo.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import dorbevo.entity.StorageArray;
import dorbevo.service.LoginService;
import dorbevo.service.StorageArrayService;
import dorbevo.storageRepository.StorageArrayCrudRepository;

@Service
@Transactional
public class StorageArrayServiceImpl implements StorageArrayService {

	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(StorageArrayServiceImpl.class);
	
	@Autowired
	StorageArrayCrudRepository storageArrayDao;

	@Autowired
	LoginService loginService;
	
	@Override
	public StorageArray addArray(StorageArray storageArray) {
		this.storageArrayDao.save(storageArray);
		// Returns the object passed in rather than the value save returns, unlike updateArray.
		return storageArray;
	}

	@Override
	public List<StorageArray> getAll() {
		List<StorageArray> arrays = new ArrayList<>();
		// findAll gives an Iterable, so its items are copied into a list.
		this.storageArrayDao.findAll().forEach(arrays::add);
		return arrays;
	}

	@Override
	public boolean isStorageDiscovered(String storageArrayIP) {
		// The repository matches the IP against controller A first, then controller B, so either
		// controller's address counts as discovered.
		if (this.storageArrayDao.findByStorageArrayIP(storageArrayIP) != null) {
			return true;
		}
		return false;
	}

	@Override
	public StorageArray updateArray(StorageArray storageArray) {
		LOGGER.info("Updating Storage credantials hence removing all sessions related to storage!");
		// Removing these sessions means later calls to either controller must log in again.
		if (!this.loginService.getSessions().isEmpty()) {
			if (loginService.getSessions().containsKey(storageArray.getControllerIPA())) {
				loginService.getSessions().remove(storageArray.getControllerIPA());
			}
			if (loginService.getSessions().containsKey(storageArray.getControllerIPB())) {
				loginService.getSessions().remove(storageArray.getControllerIPB());
			}
		}
		return this.storageArrayDao.save(storageArray);
	}

	@Override
	@SuppressWarnings("deprecation")
	public StorageArray getById(long id) {
		// Returns null when no record has this id.
		return this.storageArrayDao.findOne(id);
	}

	@Override
	public void deleteById(long id) {
		this.storageArrayDao.delete(id);
	}
}
