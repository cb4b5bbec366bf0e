/*
 * Spring Security entry point that answers each request failing authentication with HTTP 401
 * through sendError. Only the message text varies, chosen by the exception type.
 */
package dorbevo.security;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class JWTAuthenticationEntryPoint implements AuthenticationEntryPoint, Serializable {

	private static final long serialVersionUID = 5907023648091540313L;

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException {

		// Spring raises InsufficientAuthenticationException when a protected resource is reached
		// without full authentication, for example with no credentials. That case gets the login
		// prompt, and any other authentication failure gets the generic message.
		if (authException instanceof InsufficientAuthenticationException) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Please login to access WS");

		} else {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
		}
	}

}
