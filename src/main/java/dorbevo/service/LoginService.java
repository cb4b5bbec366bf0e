package dorbevo.service;

import java.util.Map;

import org.springframework.stereotype.Service;

import dorbevo.dto.Response;

/**
 * LoginService Interface
 *
 */
@Service
public interface LoginService {
	/**
	 * This method is responsible for sending login request
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @param responseImplClass
	 * @param errorImplClass
	 * @return Response
	 */
	public <T, E> Response sendLoginRequest(String url, String username, String password, Class<T> responseImplClass,
			Class<E> errorImplClass);

	/**
	 * This method returns session map
	 * 
	 * @return Map<String, String>
	 */
	Map<String, String> getSessions();
}
