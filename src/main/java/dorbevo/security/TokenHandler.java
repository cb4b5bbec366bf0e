/*
 * Issues and checks HS512-signed JWTs whose subject is a username, using a secret and lifetime
 * injected from properties. build stamps a random id, the issue time and the expiry. parse strips
 * the configured prefix and verifies the signature and expiry with the same secret. It then
 * reloads the user through the user details service and returns that user's name. tokenPrefix and
 * tokenHeader are public fields.
 */
package dorbevo.security;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;

@Component
@Qualifier("tokenHandler")
public class TokenHandler {

	@Value("${security.jwt.expiretime}")
	private long tokenExpireTime;

	@Value("${security.jwt.secret}")
	private String tokenSecret;

	@Value("${security.jwt.token-prefix}")
	public String tokenPrefix;

	@Value("${security.jwt.header}")
	public String tokenHeader;

	@Autowired
	@Qualifier("userDetailsService")
	private UserDetailsService userDetailsService;

	public String build(String username) {

		Date now = new Date();
		// Tokens expire security.jwt.expiretime milliseconds after issue: with the default of
		// 1800000, one issued at 10:00 expires at 10:30.
		Date expirationTime = new Date(now.getTime() + tokenExpireTime);

		// The random UUID id makes two tokens for the same user issued in the same millisecond
		// still differ.
		return Jwts.builder().setId(UUID.randomUUID().toString()).setSubject(username)
				.setIssuedAt(now)
				.setExpiration(expirationTime)
				.signWith(SignatureAlgorithm.HS512, tokenSecret).compact();

	}

	public String parse(String jwt) {

		String username = Jwts.parser()
				.setSigningKey(tokenSecret)
				.parseClaimsJws(jwt.replace(tokenPrefix, ""))
				.getBody().getSubject();

		// Under the UserDetailsService contract, a subject the service cannot find throws
		// UsernameNotFoundException here. A validly signed token for a removed user is therefore
		// still rejected.
		return userDetailsService.loadUserByUsername(username).getUsername();
	}
}
