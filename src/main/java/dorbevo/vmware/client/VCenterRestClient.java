/*
 * Sends REST calls to a vCenter server through Spring's RestTemplate, using one session id kept in
 * a static field that all instances share. createvCenterSession logs in with credentials from
 * AppContext and stores the id. createHeaders puts that id in the "vmware-api-session-id" header.
 * exchange sends a request and, if it fails, logs in again and retries once with the fresh header.
 * deleteSerenityFolder uses the same template but has no login-and-retry path.
 */
package dorbevo.vmware.client;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.tomcat.util.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import dorbevo.vmware.AppContext;

/**
 *This class is used to make REST API connection with VCenter.
 *
 */
@Service
public class VCenterRestClient {
	
	private static final Logger LOGGER = Logger.getLogger(VCenterRestClient.class);
	private static final String ERR_MSG = "Error Message :";

	/**
	 * Static, so every instance and thread uses the id from the most recent login. It stays null
	 * until a login stores a value.
	 */
	private static String vmwareApiSessionId;
	
	@Autowired
	private final RestTemplate restTemplate;
	
	/**
	 * @param restTemplateBuilder instance of class {@link RestTemplateBuilder}
	 */
	public VCenterRestClient(RestTemplateBuilder restTemplateBuilder) {
		this.restTemplate = restTemplateBuilder.build();
	}

	/**
	 * @return headers
	 */
	public HttpHeaders createHeaders(){
		HttpHeaders headers = new HttpHeaders();
		// Before any login has run, this header value is null.
		headers.set("vmware-api-session-id", vmwareApiSessionId);
		return headers;
	}

	/**
	 * This method is used to execute the REST API call to perform required operation.
	 * 
	 * @param apiURL
	 * @param <T> 
	 * @param entity
	 * @param httpMethod
	 * @param responseType
	 * @return
	 */
	public <T> ResponseEntity<T> exchange(final String apiURL, HttpEntity<String> entity,
										HttpMethod httpMethod, Class<T> responseType) throws RestClientException
	{
		String methodName = "exchange ";
		LOGGER.info(methodName+" START for "+apiURL);
		
		
		try {
			// The first attempt sends the entity exactly as the caller built it.
			return restTemplate.exchange(apiURL, httpMethod, entity, responseType);
		} catch(HttpClientErrorException e) {
			// On 401 Unauthorized, log in again and retry once. The retry carries the original
			// entity's body and headers with the fresh session header.
			if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				try {
					createvCenterSession();
					return restTemplate.exchange(apiURL, httpMethod, withSessionHeader(entity), responseType);
				} catch (HttpClientErrorException ex) {
					LOGGER.error(ex.getStatusText());
					throw ex;
				}				
			} else {
				LOGGER.error(methodName+ERR_MSG+e.getStatusText());
				throw e;
			}
		} catch(RestClientException e) {
			LOGGER.error(methodName+ERR_MSG+e.getMessage());
			try {
				createvCenterSession();
				return restTemplate.exchange(apiURL, httpMethod, withSessionHeader(entity), responseType);
			} catch (HttpClientErrorException ex) {
				LOGGER.error(ex.getStatusText());
				throw ex;
			}			
		}
		
	}

	/**
	 * @return the entity's body and headers, with the current session id
	 */
	private HttpEntity<String> withSessionHeader(HttpEntity<String> entity) {
		HttpHeaders headers = new HttpHeaders();
		// The original headers are copied first and the session headers second. Because putAll
		// replaces values per key, a stale session id in the original entity is overwritten by the
		// current one.
		headers.putAll(entity.getHeaders());
		headers.putAll(createHeaders());
		return new HttpEntity<String>(entity.getBody(), headers);
	}
	
	/**
	 * @return vmwareApiSessionId
	 */
	public String createvCenterSession(){
		
		String methodName = "loginVCenter ";
		LOGGER.info(methodName+" START");
		
		try {
			// Builds a Basic authorization value from "username:password", encoded as US-ASCII
			// bytes and then Base64.
			String auth = AppContext.getVCenterUsername() + ":" + AppContext.getVCenterPassword();
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
			String authHeader = "Basic " + new String(encodedAuth);
			HttpHeaders headers = new HttpHeaders();
			headers.set("Authorization", authHeader);
			HttpEntity<String> entity = new HttpEntity<>(headers);
			String vCenterIP = AppContext.getVCenterIP();
			String url = MessageFormat.format("https://{0}/rest/com/vmware/cis/session", vCenterIP);

			// The login goes through a new default RestTemplate, not the one built in the
			// constructor.
			RestTemplate restTemplate = new RestTemplate();			
			ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
			JSONObject jSONObject = new JSONObject(responseEntity.getBody());
			// The session id is read from the "value" field of the JSON reply. With org.json's
			// optString, a missing field yields an empty string.
			vmwareApiSessionId = jSONObject.optString("value");
			LOGGER.info(methodName+" END");
		} catch (IOException | JSONException e) {
			LOGGER.error(methodName+ERR_MSG+e.getMessage());
		} catch (Exception e) {
			LOGGER.error(methodName+ERR_MSG+e.getMessage());
		}
		
		return vmwareApiSessionId;

	}	
	public <T> ResponseEntity<T> deleteSerenityFolder(final String apiURL, HttpEntity<String> entity,
			HttpMethod httpMethod, Class<T> responseType)

	{
		String methodName = "deleteSerenityFolder ";
		LOGGER.info(methodName+" START");

		return restTemplate.exchange(apiURL, httpMethod, entity, responseType);
	}
}
