/*
 * Declares two operations: one writes data from an Authentication onto an HTTP response, and the
 * other derives an Authentication from an HTTP request.
 */
package dorbevo.security.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public interface TokenAuthenticationService {
	
	void addAuthentication(HttpServletResponse response, Authentication authentication);

    Authentication getAuthentication(HttpServletRequest request);

}
