package org.solmerio.engine.service.api.authentication;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

import org.solmerio.engine.service.shared.data.User;

/**
 * The {@link SecurityContext} of a request whose user has been authenticated by the
 * {@link AuthenticationFilter}. The roles of the user are the IDs of its groups.
 */
public class BasicSecurityContext implements SecurityContext {

	/** The principal of the authenticated user. */
	private final UserPrincipal userPrincipal;

	/** Constructor. */
	public BasicSecurityContext(User user) {
		this.userPrincipal = new UserPrincipal(user);
	}

	/** {@inheritDoc} */
	@Override
	public UserPrincipal getUserPrincipal() {
		return userPrincipal;
	}

	/** Returns whether the user is member of the group with the given ID. */
	@Override
	public boolean isUserInRole(String role) {
		return userPrincipal.getUser().getGroupIds().contains(role);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Always false: whether HTTPS is required is decided by the HTTP server's constraint handler,
	 * not by the authentication.
	 */
	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns null, since the user may be authenticated via access key (BASIC) or session cookie
	 * and the way is not recorded.
	 */
	@Override
	public String getAuthenticationScheme() {
		return null;
	}

	/** The {@link Principal} of an authenticated Melnevo {@link User}. */
	public static class UserPrincipal implements Principal {

		/** The user. */
		private final User user;

		/** Constructor. */
		public UserPrincipal(User user) {
			this.user = user;
		}

		/** Returns the user. */
		public User getUser() {
			return user;
		}

		/** Returns the user name. */
		@Override
		public String getName() {
			return user.getUsername();
		}
	}
}
