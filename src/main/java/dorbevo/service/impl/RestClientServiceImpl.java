package dorbevo.service.impl;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestFactory;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.restclient.XMLMapperBuilder;
import dorbevo.service.LoginService;
import dorbevo.service.RestClientService;
import dorbevo.storageRepository.StorageArrayCrudRepository;
import dorbevo.util.AesUtil;
import dorbevo.vmware.exception.StorageServerException;

/**
 * This class handles the REST client request to the storage array
 */
@Service
@Transactional
public class RestClientServiceImpl implements RestClientService {
    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RestClientServiceImpl.class);

    /**
     * The Storage array crud repository.
     */
    @Autowired
    @Lazy
    StorageArrayCrudRepository storageArrayDao;

    /**
     * Time Interval value
     */
    @Value("${timeout.interval}")
    private int timeoutInterval;

    /**
     * The rest template
     */
    @Autowired
    RestTemplate restTemplate;
    /**
     * The loginService
     */
    @Autowired
    LoginService loginService;
    /**
     * The requestFactory
     */
    @Autowired
    RequestFactory requestFactory;
    /**
     * The hitCount
     */
    private int hitCount = 3;

    /**
     * Sends a request to the storage array, logging in again if the session is missing or expired.
     *
     * @param <T>               the generic type
     * @param <E>               the element type
     * @param arrayIP           the array IP
     * @param type              the type
     * @param returnType        the return type
     * @param requestParameters the request parameters
     * @return the root response
     * @throws StorageServerException the StorageServerException
     */
    @Override
    public <T, E> RootResponse sendRequest(String arrayIP, Class<T> type, Class<E> returnType, List<RequestParameter> requestParameters) throws StorageServerException {
        RootResponse rootResponse = null;
        try {
            String sessionKey = loginService.getSessions().get(arrayIP);
            if (sessionKey == null || sessionKey.isEmpty()) {
                // The login outcome is not checked. The request is sent even if every login
                // attempt failed.
                retryLoginSendRequest(arrayIP, type, returnType);
            }
            rootResponse = getRequestResponse(arrayIP, type, returnType, requestParameters, false);
            // A null response (network, encoding or unmarshalling failure) is returned as is.
            if (rootResponse != null && !checkSessionIsAlive(rootResponse)) {
                retryLoginSendRequest(arrayIP, type, returnType);
                rootResponse = getRequestResponse(arrayIP, type, returnType, requestParameters, false);
            }
        } catch (ResourceAccessException rae) {
            // Network failures are logged, and the method returns null.
            LOGGER.error(rae.getMessage());
        } catch (HttpClientErrorException he) {
            // A 4xx from the first attempt triggers a fresh login and exactly one resend.
            // Exceptions from this resend reach the caller.
            retryLoginSendRequest(arrayIP, type, returnType);
            rootResponse = getRequestResponse(arrayIP, type, returnType, requestParameters, false);
        }
        return rootResponse;
    }

    /**
     * Gets the request response.
     *
     * @param <T>                  the generic type
     * @param <E>                  the element type
     * @param arrayIP              the array IP
     * @param type                 the type
     * @param returnType           the return type
     * @param requestParameters    the request parameters
     * @param bypassStorageValidation the bypass storage validation flag
     * @return the request response
     * @throws StorageServerException the StorageServerException
     */
    public <T, E> RootResponse getRequestResponse(String arrayIP, Class<T> type, Class<E> returnType, List<RequestParameter> requestParameters, boolean bypassStorageValidation) throws StorageServerException {
        RootResponse rootResponse = null;

        URI uri = requestFactory.getRequestURI(arrayIP, requestParameters);
        // ================== Setup Headers (start)
        HttpEntity<?> httpEntity = requestFactory.getHttpEntity(loginService.getSessions().get(arrayIP));
        // ================== Setup Headers (end)

        SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) restTemplate
                .getRequestFactory();
        // These timeouts are set on the shared RestTemplate's request factory. They therefore
        // apply to every request sent through it.
        rf.setReadTimeout(timeoutInterval);
        rf.setConnectTimeout(timeoutInterval);
        LOGGER.info("================================================================================================================================");
        LOGGER.info("Request URI     : {}", uri);
        // The session token is masked so it never reaches the logs.
        LOGGER.info("Session token   : {}", "[PROTECTED]");
        LOGGER.info("================================================================================================================================");
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, HttpMethod.GET, httpEntity, type);

            if (response != null) {
                // A 401 status leaves rootResponse null, which the caller returns as a failure.
                if (response.getStatusCode() != null && response.getStatusCode().value() == HttpStatus.UNAUTHORIZED.value()) {
                    LOGGER.info("UNAUTHORIZED...performing relogin method...");
                } else {
                    // The body is cast to String, so type must yield a String body. It is re-read
                    // as UTF-8 bytes for the unmarshaller.
                    StreamSource streamSource = new StreamSource(new ByteArrayInputStream(((String) response.getBody())
                            .getBytes("UTF-8")));
                    rootResponse = (RootResponse) (XMLMapperBuilder.getUnmarshaller(returnType).unmarshal
                            (streamSource, returnType)).getValue();
                    if (rootResponse != null) {
                        // When two or more root objects come back, the last one is dropped before
                        // the status scan. checkSessionIsAlive then reads the new last element.
                        // For example, with 3 objects only indexes 0 and 1 remain, and the session
                        // check reads index 1.
                        if (rootResponse.getRootObjects().size() >= Integer.valueOf(2)) {
                            rootResponse.getRootObjects().remove(rootResponse.getRootObjects().size() - 1);
                        }
                        LOGGER.info("================================================================================================================================");
                        LOGGER.info("Response Status code : {}", response.getStatusCode());
                        LOGGER.info("================================================================================================================================");
                        String responseTypeNumeric = null;
                        String responseText = null;
                        String returnCode = null;
                        int returnCodeNumber = 0;
                        statusSearch:
                        for (RootObject ro : rootResponse.getRootObjects()) {
                            if (ro.getBasetype().equalsIgnoreCase("status")) {
                                for (Property p : ro.getProperties()) {
                                    if (p.getName().equalsIgnoreCase("response-type-numeric")) {
                                        responseTypeNumeric = p.getContent();
                                        LOGGER.info("response-type-numeric : {}", responseTypeNumeric);
                                        // In bypass mode the scan stops at the first
                                        // response-type-numeric, and no StorageServerException is
                                        // raised.
                                        if (bypassStorageValidation) {
                                            break statusSearch;
                                        }
                                    }
                                    if (!bypassStorageValidation) {
                                        if (p.getName().equalsIgnoreCase("response")) {
                                            responseText = p.getContent();
                                        }
                                        if (p.getName().equalsIgnoreCase("return-code")) {
                                            returnCode = p.getContent();
                                            // A non-numeric return-code throws
                                            // NumberFormatException, which is not caught here.
                                            returnCodeNumber = Integer.parseInt(returnCode);
                                            // The sign is dropped, so a return code of -10 is
                                            // reported as "10". Any non-zero value still counts as
                                            // an error.
                                            returnCodeNumber = Math.abs(returnCodeNumber);
                                        }
                                        // The scan stops once all three values are known.
                                        // Otherwise it continues, and later status properties
                                        // overwrite earlier ones.
                                        if (responseTypeNumeric != null && responseText != null && returnCode != null) {
                                            break statusSearch;
                                        }
                                    }
                                }
                            }
                        }
                        // If no return-code property was found, returnCodeNumber stays 0 and no
                        // exception is thrown.
                        if (!bypassStorageValidation && returnCodeNumber != 0) {
                            throw new StorageServerException(responseText, "" + returnCodeNumber);
                        }
                    }
                }
            }
        } catch (ResourceAccessException e) {
            // Network, encoding and unmarshalling failures all end with a null result rather than
            // an exception.
            LOGGER.error("Network not reachable! : {}", e.getMessage());
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error(ex.getMessage());
        } catch (JAXBException ex) {
            LOGGER.error(ex.getMessage());
        }
        return rootResponse;
    }

    /**
     * Checks whether the session is alive, based on the status object
     * of the response.
     *
     * @param rootResponse root response
     * @return true/false
     */
    private boolean checkSessionIsAlive(RootResponse rootResponse) {
        // The method returns false only when the last root object has response-type-numeric equal
        // to 1. Any other value, or a missing property, returns true.
        boolean sessionAlive = true;
        // Only the last root object is inspected. The earlier objects are not checked.
        RootObject statusObject = rootResponse.getRootObjects().get(rootResponse.getRootObjects().size() - 1);
        for (Property property : statusObject.getProperties()) {
            // This is an exact-case name match, unlike the case-insensitive scan in
            // getRequestResponse. Non-numeric content throws NumberFormatException.
            if (property.getName().equals("response-type-numeric") && Long.parseLong(property.getContent()) == 1L) {
                sessionAlive = false;
                break;
            }
        }
        return sessionAlive;
    }

    /**
     * Retry login send request to unauthorised session.
     *
     * @param <T>        the generic type
     * @param <E>        the element type
     * @param arrayIP    the array IP
     * @param type       the type
     * @param returnType the return type
     */
    private <T, E> void retryLoginSendRequest(String arrayIP, Class<T> type, Class<E> returnType) {
        Response loginResponse = new Response();
        // Login is attempted at most hitCount times (3) and stops at the first SUCCESS.
        for (int i = 0; i < hitCount; i++) {
            LOGGER.error("Retrying for login to storage : {}", arrayIP);
            loginResponse = reloginForUnauthoriseSession(arrayIP, type, returnType);
            if (loginResponse.getStatus() == Status.SUCCESS) {
                break;
            }
        }
        if (loginResponse.getStatus() == Status.SUCCESS) {
            LOGGER.error("Resending request to storage : {}", arrayIP);
        }
    }

    /**
     * If session expired,relogin method is performed.
     *
     * @param <T>         the generic type
     * @param <E>         the element type
     * @param storagArrayIP the storag array IP
     * @param type        the type
     * @param returnType  the return type
     * @return the response
     */
    private <T, E> Response reloginForUnauthoriseSession(String storagArrayIP, Class<T> type, Class<E> returnType) {
        Response loginResponse = new Response();
        try {
            // Credentials are looked up by array IP. The stored password is decrypted only for
            // this login call.
            StorageArray storageArray = storageArrayDao.findByStorageArrayIP(storagArrayIP);
            if (storageArray != null) {
                loginResponse = loginService.sendLoginRequest(storagArrayIP, storageArray.getUsername(), AesUtil.decrypt(storageArray.getPassword()), type, returnType);
            } else {
                // With no stored array for this IP, login cannot be attempted, so the attempt
                // fails immediately.
                loginResponse.setStatus(Status.FAIL);
                loginResponse.setReturnMessage("storage.not.discovered");
            }
        } catch (Exception ex) {
            // Any failure, including decryption, is logged and the response is returned as it
            // stands. The retry loop treats any non-SUCCESS status as a failed attempt.
            LOGGER.error("Exception in reloginForUnauthoriseSession {}", ex);
            LOGGER.error(ex.getMessage());
        }
        return loginResponse;
    }

    /**
     * Send request with bypassing storage error.
     *
     * @param <T>                  the generic type
     * @param <E>                  the element type
     * @param arrayIP              the array IP
     * @param type                 the type
     * @param returnType           the return type
     * @param requestParameters    the request parameters
     * @return the root response
     * @throws StorageServerException the StorageServerException
     */
    @Override
    public <T, E> RootResponse sendRequestWithBypassingStorageError(String arrayIP, Class<T> type, Class<E> returnType, List<RequestParameter> requestParameters) throws StorageServerException {
        RootResponse rootResponse = null;
        try {
            String sessionKey = loginService.getSessions().get(arrayIP);
            if (sessionKey == null || sessionKey.isEmpty()) {
                retryLoginSendRequest(arrayIP, type, returnType);
            }
            // The bypass flag makes getRequestResponse skip the return-code check, so storage
            // errors come back inside the response.
            rootResponse = getRequestResponse(arrayIP, type, returnType, requestParameters, true);
            if (rootResponse != null && !checkSessionIsAlive(rootResponse)) {
                retryLoginSendRequest(arrayIP, type, returnType);
                rootResponse = getRequestResponse(arrayIP, type, returnType, requestParameters, true);
            }
        } catch (ResourceAccessException rae) {
            LOGGER.error(rae.getMessage());
        } catch (HttpClientErrorException he) {
            // A 4xx from the first attempt triggers a fresh login and exactly one resend, as in
            // sendRequest.
            retryLoginSendRequest(arrayIP, type, returnType);
            rootResponse = getRequestResponse(arrayIP, type, returnType, requestParameters, true);
        }
        return rootResponse;
    }

}
