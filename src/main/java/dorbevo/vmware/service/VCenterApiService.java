package dorbevo.vmware.service;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

/**
 * Each method returns the raw response body as a JSON string and leaves parsing to the caller.
 * Failures surface as Spring's unchecked RestClientException.
 */
@Service
public interface VCenterApiService {

    /**
     * API to fetch all datastores.
     * @param vCenterHostIp The vCenter IP.
     * @return List of all datastore details.
     * @throws RestClientException
     */
    String getDatastores(final String vCenterHostIp) throws RestClientException;

    /**
     * API to fetch all hosts.
     * @param vCenterHostIp The vCenter IP.
     * @return The list of host details in JSON.
     * @throws RestClientException
     */
    String getHosts(final String vCenterHostIp) throws RestClientException;

    /**
     * Gets the host by ID.
     *
     * @param vCenterHostIp the v center host ip
     * @param hostId        the host id
     * @return the hosts by id
     * @throws RestClientException the rest client exception
     */
    String getHostsById(final String vCenterHostIp, final String hostId) throws RestClientException;

    /**
     * Returns only the hosts of the given cluster that are in the CONNECTED state.
     */
    String getHostsByClusterId(final String vCenterHostIp, String clusterId) throws RestClientException;


    /**
     * API To fetch all Clusters.
     *
     * @param vCenterHostIp the v center host ip
     * @return the clusters
     * @throws RestClientException the rest client exception
     */
    String getClusters(final String vCenterHostIp) throws RestClientException;

    /**
     * Gets the clusters by id.
     *
     * @param vCenterHostIp the v center host ip
     * @param clusterId     the cluster id
     * @return the clusters by id
     * @throws RestClientException the rest client exception
     */
    String getClustersById(final String vCenterHostIp, final String clusterId) throws RestClientException;

    /**
     * serviceName is an appliance vmon service name. Stop and start are POST calls that return the
     * response body.
     */
    String stopService(String vCenterHostIp, String serviceName) throws RestClientException;

    /**
     * Fetches the state of one vmon service.
     */
    String getService(String vCenterHostIp, String serviceName) throws RestClientException;

    String startService(String vCenterHostIp, String serviceName) throws RestClientException;

    /**
     * Takes no vCenter IP. The implementation calls the plugin's own UI REST endpoint on the
     * vCenter held by AppContext.
     */
    String deleteSerenityFolder() throws RestClientException;

    /**
     *
     * @param datastoreId the datastore id
     * @return accessible datastore
     * @throws RestClientException
     */
    String getDatastoreAccessibility(final String datastoreId) throws RestClientException;

    /**
     * API To fetch all Datacenter.
     *
     * @param vCenterHostIp the v center host ip
     * @return the Datacenter
     */
    String getDatacenters(final String vCenterHostIp) throws RestClientException;

     /**
     * Gets the hosts by datacenter id.
     *
     * @param vCenterHostIp the v center host ip
     * @param datacenterId the datacenter id
     * @return the hosts of the datacenter
     * @throws RestClientException the rest client exception
     */
    String getHostsByDatacenterId(final String vCenterHostIp, final String datacenterId) throws RestClientException;

}
