package dorbevo.factory;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import dorbevo.model.request.RequestParameter;

/**
 * This class acts as a factory of request and builds URI or RequestEntity
 * objects using built request parameters and parameter categories.
 *
 */
@Component
public class RequestFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestFactory.class);

    /**
     * Method to get the {@link RequestEntity} for a URI request.
     *
     * @param session
     *            - {@link String}
     * @param uri
     *            - {@link URI}
     * @param username
     * @param password
     * @return RequestEntity
     */
    public RequestEntity<?> getRequestEntity(String session, URI uri, String username, String password) {
        return new RequestEntity<Object>(
                createServiceHeadersForLogin(session, username, password),
                HttpMethod.GET, uri);
    }

    /**
     * Method to get the {@link HttpEntity} carrying the service headers.
     *
     * @param session
     *            - {@link String}
     * @return HttpEntity
     */
    public HttpEntity<?> getHttpEntity(String session) {

        return new HttpEntity<Object>(
                createServiceHeaders(session));
    }

    /**
     * Login URI.
     *
     * @param storageArrayIP
     * @param username
     * @param password
     *
     * @return URI
     */
    public URI getLoginURI(final String storageArrayIP, final String username, final String password) {

        String myHash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((username + "_" + password).getBytes());

            byte[] digest = md.digest();
            myHash = DatatypeConverter.printHexBinary(digest).toUpperCase(Locale.ENGLISH);

        } catch (NoSuchAlgorithmException e) {
           LOGGER.error(e.getMessage());
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                "https://" + storageArrayIP + "/api/login/"
                        + myHash.toLowerCase(Locale.ENGLISH));
        return builder.build().toUri();
    }

    /**
     * Get Request URI created from the preceding parameters.
     *
     * @param storageArrayIP
     * @param parameters
     *            The parameters of the request
     * @return URI
     */
    public URI getRequestURI(final String storageArrayIP,
            final List<RequestParameter> parameters) {
        String urlPara = "";
        if (parameters != null && parameters.size() > 0) {
            for (RequestParameter parameter : parameters) {
                if (parameter == null || parameter.getValue() == null
                        || "".equals(parameter.getValue())) {
                    continue;
                }
                if (parameter.getName() == null
                        || "".equals(parameter.getName())) {
                    urlPara += "/" + parameter.getValueQuoted();
                } else {
                    urlPara += "/" + parameter.getName() + "/"
                            + parameter.getValueQuoted();
                }
            }
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
                "https://" + storageArrayIP + "/api" + urlPara);
        return builder.build().toUri();
    }

    /**
     * Create Service Headers.
     *
     * @param session
     *
     * @return MultiValueMap
     */
    public MultiValueMap<String, String> createServiceHeaders(String session) {
        final MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<String, String>();
        if (session != null) {
            List<String> sessionKeys = new ArrayList<String>();
            sessionKeys.add(session);
            multiValueMap.put("sessionKey", sessionKeys);

        }
        List<String> returnTypes = new ArrayList<String>();
        returnTypes.add("ipa");
        multiValueMap.put("dataType", returnTypes);
        return multiValueMap;
    }

    /**
     * Create Headers for Login to WSAPI.
     *
     * @param session
     * @param username
     * @param password
     *
     * @return MultiValueMap
     */
    public MultiValueMap<String, String> createServiceHeadersForLogin(
            String session, String username, String password) {
        MultiValueMap<String, String> multiValueMap = createServiceHeaders(session);
        if (username != null && username.length() > 0) {
            String auth = username + ":" + password;
            List<String> authHeaderList = new ArrayList<String>();
            String authHeader = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
            authHeaderList.add(authHeader);
            multiValueMap.put("Authorization", authHeaderList);
        }
        return multiValueMap;
    }

}
