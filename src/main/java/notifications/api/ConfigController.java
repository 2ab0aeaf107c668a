/*
 * Answers GET /config with the configured target app names, whether the caller counts as logged
 * in, and a small profile of that caller. The login check runs first, and the profile is built
 * only when it passes, so anonymous callers get a null user. The profile comes from allowlisted
 * OIDC claims when the principal is an OIDC user, and otherwise from the authentication name and
 * UserNames.creator.
 */
package notifications.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import notifications.config.NotificationsProperties;
import notifications.security.UserNames;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.oidc.StandardClaimNames;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigController {

  public record Config(
      List<String> targetApps, boolean authenticated, Map<String, Object> user) {}

  // Allowlist of standard OIDC profile claims, in output order.
  private static final List<String> PROFILE_CLAIMS = List.of(
      StandardClaimNames.SUB,
      StandardClaimNames.NAME,
      StandardClaimNames.GIVEN_NAME,
      StandardClaimNames.FAMILY_NAME,
      StandardClaimNames.EMAIL,
      StandardClaimNames.PREFERRED_USERNAME,
      StandardClaimNames.LOCALE);

  private final NotificationsProperties properties;

  public ConfigController(NotificationsProperties properties) {
    this.properties = properties;
  }

  /**
   * Filters the token's claims through PROFILE_CLAIMS, keeping the list's order through the
   * LinkedHashMap and dropping absent or null claims; for example, a token with sub and email but
   * no name yields {sub, email}.
   */
  private static Map<String, Object> user(Authentication authentication) {
    if (authentication.getPrincipal() instanceof OidcUser oidc) {
      Map<String, Object> claims = oidc.getClaims();
      Map<String, Object> profile = new LinkedHashMap<>();
      for (String claim : PROFILE_CLAIMS) {
        // skip claims the token does not carry
        if (claims.get(claim) != null) {
          profile.put(claim, claims.get(claim));
        }
      }
      return profile;
    }
    // Map.of rejects null values, so this path needs a non-null name and creator, and its key
    // order is not fixed.
    return Map.of("sub", authentication.getName(), "email", UserNames.creator(authentication));
  }

  @GetMapping("/config")
  public Config config(Authentication authentication) {
    // Spring Security represents anonymous visitors with an AnonymousAuthenticationToken that
    // reports itself authenticated, so that type is excluded explicitly.
    final boolean authenticated =
        authentication != null
            && authentication.isAuthenticated()
            && !(authentication instanceof AnonymousAuthenticationToken);
    return new Config(
        properties.targetAppNames(),
        authenticated,
        authenticated ? user(authentication) : null);
  }
}
