package dorbevo.service;

import java.util.List;

import org.springframework.stereotype.Service;

import dorbevo.entity.StorageArray;

@Service
public interface StorageArrayService {
    /**
     * @method  getById
     * This  method  is  responsible  for  getting  specific Storage  Array 
     * @param   long id
     * @return  StorageArray
     */
    StorageArray getById(long id);

    /**
     * @method  addArray
     * This method is responsible for adding  Storage Array
     * @param  StorageArray storageArray
     * @return  StorageArray
     */
    StorageArray addArray(StorageArray storageArray);

    /**
     * @method  updateArray
     * This method is responsible for updating StorageArray 
     * @param   StorageArray storageArray
     * @return  StorageArray
     */
    StorageArray updateArray(StorageArray storageArray);

    /**
     * @method  deleteById
     * This method is responsible for  delete  StorageArray by id
     * @param   long id
     */
    void deleteById(long id);

    /**
     * @method  getAll
     * This method  is  responsible  for fetching  all Storage Array
     * @return  List<StorageArray>
     */

    List<StorageArray> getAll();

    /**
     * Looks up by array IP, while getById and deleteById use the numeric id.
     */
    boolean isStorageDiscovered(String storageArrayIP);
    

}
