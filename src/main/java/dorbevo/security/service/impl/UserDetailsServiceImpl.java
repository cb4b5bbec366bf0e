/*
 * Lets Spring Security look up a login name among the discovered storage arrays and turns the
 * matching array into a user with its stored password and no roles.
 */
package dorbevo.security.service.impl;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import dorbevo.entity.StorageArray;
import dorbevo.storageRepository.StorageArrayCrudRepository;

/**
 * The users that tokens are issued to: the user names of the discovered storage arrays.
 */
@Service("userDetailsService")
public class UserDetailsServiceImpl implements UserDetailsService {

	@Autowired
	private StorageArrayCrudRepository storageArrayCrudRepository;

	@Override
	public UserDetails loadUserByUsername(String username) {
		// Exactly one array is expected per user name; an unknown name returns null, which becomes
		// UsernameNotFoundException.
		StorageArray array = storageArrayCrudRepository.findByUsername(username);
		if (array == null) {
			throw new UsernameNotFoundException(username);
		}
		// The password is passed on exactly as the entity stores it, without decrypting it here,
		// and the user gets an empty authority list.
		return new User(array.getUsername(), array.getPassword(), Collections.emptyList());
	}
}
