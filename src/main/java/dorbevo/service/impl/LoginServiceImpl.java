/*
 * Logs a user into a storage array over HTTP and keeps the session key the array returns, stored
 * by array IP in a concurrent map that other services read through getSessions. sendLoginRequest
 * builds the login URI and request entity from the request factory, exchanges them with the
 * RestTemplate, and unmarshals the XML body into a RootResponse. It then reads the first root
 * object's properties: a "response-type-numeric" of 0 marks success, and the "response" property
 * is stored as the session. Network, parse and other failures become a FAIL status with a message
 * key rather than a thrown exception.
 */
package dorbevo.service.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.factory.RequestFactory;
import dorbevo.model.Property;
import dorbevo.model.RootResponse;
import dorbevo.restclient.XMLMapperBuilder;
import dorbevo.service.LoginService;
import dorbevo.storageRepository.StorageArrayCrudRepository;

/**
 * Service class for {@link LoginService}.
 */

@Transactional
@Service
public class LoginServiceImpl implements LoginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginServiceImpl.class);

    /**
     * Sessions maintained for each server.
     */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    /**
     * Login timeout interval
     */
    @Value("${login.timeout.interval}")
    private int loginTimeoutInterval;

    /**
     * Resttemplate object to make request calls.
     */
    @Autowired
    RestTemplate restTemplate;

    /**
     * Storage array request factory for login.
     */
    @Autowired
    RequestFactory requestFactory;

    /**
     * Storage array crud repository.
     */
    @Autowired
    @Lazy
    StorageArrayCrudRepository storageArrayDao;

    /**
     * Returns the map.
     *
     * @return Map
     */
    @Override
    public Map<String, String> getSessions() {
        return sessions;
    }

    /**
     * Sends a login request to the storage array and stores the returned session.
     *
     * @param <T>            Generic type returned as response
     * @param <E>            a generic Type passed as parameter
     * @param storageArrayIP Storage array IP
     * @param username       User name
     * @param password       Password
     * @param type           Type of response class
     * @param returnType     Type of un-marshaller class object
     * @return {@link Response}
     */
    @Override
    public <T, E> Response sendLoginRequest(String storageArrayIP, String username, String password, Class<T> type,
            Class<E> returnType) {
        Response loginResponse = new Response();

        // The request entity is built with whatever session is stored under the username key, or
        // with null if there is none.
        URI uri = requestFactory.getLoginURI(storageArrayIP, username, password);
        RequestEntity<?> requestEntity = requestFactory.getRequestEntity(sessions.get(username), uri, username,
                password);
        try {

            LOGGER.info(
                    "================================================================================================================================");
            LOGGER.info("Request URI     : {}", uri);
            LOGGER.info(
                    "================================================================================================================================");

            // The body is cast to String below, so type must be String.class; otherwise the cast
            // fails and the generic catch reports login.fail.
            ResponseEntity<T> response = restTemplate.exchange(requestEntity, type);
            // The body's bytes are taken in UTF-8 before unmarshalling.
            StreamSource streamSource = new StreamSource(
                    new ByteArrayInputStream(((String) response.getBody()).getBytes("UTF-8")));

            try {
                boolean loginSuccess = false;
                JAXBElement<E> rootElement = XMLMapperBuilder.getUnmarshaller(returnType)
                        .unmarshal(streamSource, returnType);
                // returnType must unmarshal to a RootResponse, because the value is cast to it.
                RootResponse rootResponse = (RootResponse) rootElement.getValue();
                // Only the first root object is read. Null root objects or null properties give an
                // empty list, which leads to login.fail. An empty root-object list makes get(0)
                // throw, and the outer catch also reports that as login.fail.
                List<Property> properties = rootResponse.getRootObjects() != null
                        && rootResponse.getRootObjects().get(0).getProperties() != null
                                ? rootResponse.getRootObjects().get(0).getProperties()
                                : Collections.emptyList();

                if (properties != null && !properties.isEmpty()) {
                    for (Property property : properties) {
                        // Success needs the numeric response type to be exactly 0. Non-numeric
                        // content throws a NumberFormatException, which the outer catch handles.
                        if (property.getName().equals("response-type-numeric")
                                && Integer.parseInt(property.getContent()) == 0) {

                            loginSuccess = true;
                            loginResponse.setStatus(Status.SUCCESS);
                            loginResponse.setReturnMessage("login.success");
                            loginResponse.setReturnObject(rootResponse.getRootObjects().get(0));
                            break;
                        }

                    }

                }
                if (loginSuccess) {
                    // A second pass over the same properties finds the session key, and each
                    // successful login replaces the entry for this IP.
                    for (Property property : properties) {
                        if (property.getName().equals("response")) {

                            sessions.put(storageArrayIP, property.getContent());

                            LOGGER.info(
                                    "================================================================================================================================");
                            LOGGER.info("Added sesssion for {}.", storageArrayIP);
                            LOGGER.info(
                                    "================================================================================================================================");
                            break;
                        }
                    }
                } else {
                    loginResponse.setStatus(Status.FAIL);
                    loginResponse.setReturnMessage("login.fail");
                }
            } catch (JAXBException e) {
                loginResponse.setStatus(Status.FAIL);
                loginResponse.setReturnMessage("login.fail");
                LOGGER.error(e.getMessage());
            }

        } catch (ResourceAccessException e) {

            // A ResourceAccessException signals an I/O failure of the exchange, so the address is
            // probed to tell an unreachable network from a rejected login.
            try {
                InetAddress inet = InetAddress.getByName(storageArrayIP);
                // Waits up to 10000 ms for the reachability probe.
                if (!inet.isReachable(10000)) {
                    loginResponse.setStatus(Status.FAIL);
                    loginResponse.setReturnMessage("network.unreachable");
                    LOGGER.error(e.getMessage());
                } else {
                    // When the host answers, only a URI containing "/login" is reported as a
                    // failed login.
                    if (uri.toString().contains("/login")) {
                        loginResponse.setStatus(Status.FAIL);
                        loginResponse.setReturnMessage("login.fail");
                    }
                }

            } catch (UnknownHostException ex) {
                LOGGER.error("Error Message : {}", ex.getMessage());
                loginResponse.setStatus(Status.FAIL);
                loginResponse.setReturnMessage("login.fail");
            } catch (IOException ex) {
                LOGGER.error("Error Message :{}", ex.getMessage());
                loginResponse.setStatus(Status.FAIL);
                loginResponse.setReturnMessage("login.fail");
            }
        } catch (Exception e) {
            // Any other exception, including cast, index and number-format errors in the try body,
            // becomes login.fail with its message logged.
            loginResponse.setStatus(Status.FAIL);
            loginResponse.setReturnMessage("login.fail");
            LOGGER.error(e.getMessage());
        }
        // The status may be unset when the host is reachable and the URI has no "/login".
        return loginResponse;

    }

}
