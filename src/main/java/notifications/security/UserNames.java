/*
 * Static helper that derives a user identifier string from a Spring Security authentication.
 */
package notifications.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public final class UserNames {

  private UserNames() {
  }

  /**
   * Returns the most useful user identifier available in the given authentication.
   */
  public static String creator(Authentication authentication) {
    // For OIDC users the order is email, then full name, then subject; other principals use the
    // authentication's name.
    if (authentication.getPrincipal() instanceof OidcUser oidcUser) {
      if (oidcUser.getEmail() != null) {
        return oidcUser.getEmail();
      }
      if (oidcUser.getFullName() != null) {
        return oidcUser.getFullName();
      }
      return oidcUser.getSubject();
    }
    return authentication.getName();
  }
}
