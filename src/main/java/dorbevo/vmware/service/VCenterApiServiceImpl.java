/*
 * Builds vCenter REST URLs, sends them through the injected VCenterRestClient and returns each
 * response body as a raw string without parsing it. Most methods get the vCenter host as a
 * parameter and format it into an https base of /rest/vcenter or /rest/appliance/vmon/service;
 * getDatastoreAccessibility instead reads the host from AppContext. Apart from
 * deleteSerenityFolder, every method sends the headers from createHeaders() through exchange. Each
 * method logs START and END around its call and does not catch anything the client throws, so
 * RestClientException reaches the caller.
 */
package dorbevo.vmware.service;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

import dorbevo.vmware.AppContext;
import dorbevo.vmware.client.VCenterRestClient;

/**
 * Calls vCenter REST APIs and the plugin's UI REST endpoint.
 */
@Service
public class VCenterApiServiceImpl implements VCenterApiService {

    /**
     * Injected by Spring; all methods share this one client instance.
     */
    @Autowired
    VCenterRestClient vCenterRestClient;

    private static final Logger LOGGER = LoggerFactory.getLogger(VCenterApiServiceImpl.class);
    /**
     * Each pattern has one placeholder, which is filled with the calling method's name.
     */
    private static final String METHOD_SATRT = "{} START";
    private static final String METHOD_END = "{} END";

    @Override
    public String getDatastores(final String vCenterHostIp) throws RestClientException {
        final String methodName = "getDatastores";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/datastore";
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        // The body can be null when the response has none, and callers receive it unchanged.
        return responseEntity.getBody();
    }

    @Override
    public String getHosts(final String vCenterHostIp) throws RestClientException {
        final String methodName = "getHosts";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/host";
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String getHostsById(final String vCenterHostIp, final String hostId) throws RestClientException {
        final String methodName = "getHostsById";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/host";

        // With hostId "h1", the query becomes
        // "?filter.hosts=h1&filter.connection_states=CONNECTED", so a matching host that is not
        // connected is left out. The id is inserted here as is.
        final ResponseEntity<String> responseEntity =
                vCenterRestClient.exchange(
                        apiURl + MessageFormat.format("?filter.hosts={0}&filter.connection_states=CONNECTED", hostId),
                        new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String getHostsByClusterId(final String vCenterHostIp, String clusterId) throws RestClientException {
        final String methodName = "getHostsByClusterId";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/host";

        // Same connected-only filter as getHostsById, keyed by cluster instead of host.
        final ResponseEntity<String> responseEntity =
                vCenterRestClient.exchange(
                        apiURl + MessageFormat.format("?filter.clusters={0}&filter.connection_states=CONNECTED", clusterId),
                        new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    /**
     * API to fetch all clusters.
     *
     * @param vCenterHostIp The vCenter IP.
     * @return List of all cluster details.
     * @throws RestClientException
     */
    @Override
    public String getClusters(final String vCenterHostIp) throws RestClientException {
        final String methodName = "getClusters";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/cluster";
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    /**
     * Gets the clusters by id.
     *
     * @param vCenterHostIp the v center host ip
     * @param clusterId     the cluster id
     * @return the clusters by id
     * @throws RestClientException the rest client exception
     */
    @Override
    public String getClustersById(final String vCenterHostIp, final String clusterId) throws RestClientException {
        final String methodName = "getClustersById";
        LOGGER.info(METHOD_SATRT, methodName);
        // The cluster id is added as a path segment: id "c1" gives ".../rest/vcenter/cluster/c1",
        // with no query filter.
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/cluster" + "/" + clusterId;
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String stopService(final String vCenterHostIp, final String serviceName) throws RestClientException {
        final String methodName = "stopService";
        LOGGER.info(METHOD_SATRT, methodName);
        // Service "s1" gives ".../rest/appliance/vmon/service/s1/stop". It is sent as a POST that
        // carries only the headers and no body.
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/appliance/vmon/service", vCenterHostIp) +
                MessageFormat.format("/{0}/stop", serviceName);
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.POST, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String getService(final String vCenterHostIp, final String serviceName) throws RestClientException {
        final String methodName = "getService";
        LOGGER.info(METHOD_SATRT, methodName);
        // A GET on the service path itself, with no action suffix, reads that service's state.
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/appliance/vmon/service", vCenterHostIp) +
                MessageFormat.format("/{0}", serviceName);
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String startService(final String vCenterHostIp, final String serviceName) throws RestClientException {
        final String methodName = "startService";
        LOGGER.info(METHOD_SATRT, methodName);
        // Same shape as stopService, with "/start" as the action suffix.
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/appliance/vmon/service", vCenterHostIp) +
                MessageFormat.format("/{0}/start", serviceName);
        ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.POST, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String deleteSerenityFolder() throws RestClientException {
        final String methodName = "deleteSerenityFolder";
        LOGGER.info(METHOD_SATRT, methodName);
        // The host comes from AppContext, not from a parameter. The final path ends in
        // /ui/dorbevo/rest/vcController/deleteSerenity.
        String apiURL = MessageFormat.format("https://{0}/ui/dorbevo/rest", AppContext.getVCenterIP());

        apiURL = apiURL + "/vcController" + "/deleteSerenity";

        // A null entity is passed, so no headers from createHeaders() are added here; the request
        // is built entirely by that client method.
        ResponseEntity<String> responseEntity = vCenterRestClient.deleteSerenityFolder(apiURL,
                null, HttpMethod.DELETE, String.class);
        LOGGER.info(METHOD_END, methodName);
        // The body is logged at info level before it is returned.
        LOGGER.info("Response : {}", responseEntity.getBody());
        return responseEntity.getBody();
    }

    /**
     * This method is to determine the accessibility of datastore.
     * @param datastoreId the datastore id
     * @return accessible datastore
     * @throws RestClientException
     */
    @Override
    public String getDatastoreAccessibility(final String datastoreId) throws RestClientException {
        final String methodName = "getDatastoreAccessibility";
        LOGGER.info(METHOD_SATRT, methodName);
        // Unlike the other /rest/vcenter lookups, this one takes the host from AppContext rather
        // than from a parameter.
        String apiURL = MessageFormat.format("https://{0}/rest/vcenter", AppContext.getVCenterIP());
        // The id becomes a path segment: "d1" gives ".../rest/vcenter/datastore/d1". The raw body
        // is returned for callers to inspect.
        apiURL = apiURL + MessageFormat.format("/datastore/{0}", datastoreId);
        final ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURL,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    /**
     * This method is to get Datacenter's
     * @param vCenterHostIp the v center host ip
     * @return List of datacenters
     * @throws RestClientException
     */
    @Override
    public String getDatacenters(final String vCenterHostIp) throws RestClientException {
        final String methodName = "getDatacenters";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/datacenter";
        final ResponseEntity<String> responseEntity = vCenterRestClient.exchange(apiURl,
                new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }

    @Override
    public String getHostsByDatacenterId(final String vCenterHostIp, final String datacenterId) throws RestClientException {
        final String methodName = "getHostsByDatacenterId";
        LOGGER.info(METHOD_SATRT, methodName);
        final String apiURl = MessageFormat.format(
                "https://{0}/rest/vcenter", vCenterHostIp) + "/host";

        final ResponseEntity<String> responseEntity =
                vCenterRestClient.exchange(
                        apiURl + MessageFormat.format("?filter.datacenters={0}&filter.connection_states=CONNECTED", datacenterId),
                        new HttpEntity<>(vCenterRestClient.createHeaders()), HttpMethod.GET, String.class);
        LOGGER.info(METHOD_END, methodName);
        return responseEntity.getBody();
    }


}
