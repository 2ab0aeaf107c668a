/*
 * Wraps a delegate OIDC user loader and, when a required group is configured, lets a login through
 * only if the user's membership claim names that group. The delegate always loads the user first,
 * and the membership check then reads the claim from that user's claims. A failed check is logged
 * and raised as an OAuth2AuthenticationException whose error code is NOT_A_MEMBER, which
 * NotAllowedAuthenticationFailureHandler compares to choose its redirect.
 */
package notifications.security;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/**
 * Loads the OIDC user and rejects logins from users that are not a member of a required group.
 */
public class CustomOidcUserService implements OAuth2UserService<OidcUserRequest, OidcUser> {

  /**
   * Error code carried by the exception for rejected non-members;
   * NotAllowedAuthenticationFailureHandler matches on this exact value.
   */
  public static final String NOT_A_MEMBER = "not_a_member";
  public static final String MEMBER_OF_CLAIM = "edumember_is_member_of";

  private static final Log LOG = LogFactory.getLog(CustomOidcUserService.class);

  private final OAuth2UserService<OidcUserRequest, OidcUser> delegate;
  private final String requiredMemberOf;

  /**
   * Creates the service. When requiredMemberOf is null or blank, every successfully authenticated
   * user is granted access.
   */
  public CustomOidcUserService(String requiredMemberOf) {
    this(new OidcUserService(), requiredMemberOf);
  }

  CustomOidcUserService(OAuth2UserService<OidcUserRequest, OidcUser> delegate, String requiredMemberOf) {
    this.delegate = delegate;
    this.requiredMemberOf = requiredMemberOf;
  }

  @Override
  public OidcUser loadUser(OidcUserRequest userRequest) throws OAuth2AuthenticationException {
    OidcUser oidcUser = delegate.loadUser(userRequest);
    if (requiredMemberOf == null || requiredMemberOf.isBlank()) {
      return oidcUser;
    }
    Map<String, Object> claims = oidcUser.getClaims();
    if (!isMember(claims.get(MEMBER_OF_CLAIM))) {
      LOG.warn("User %s is not a member of %s".formatted(oidcUser.getSubject(), requiredMemberOf));
      OAuth2Error error = new OAuth2Error(NOT_A_MEMBER, "Not a member of " + requiredMemberOf, null);
      throw new OAuth2AuthenticationException(error);
    }
    return oidcUser;
  }

  private boolean isMember(Object claim) {
    // The claim may be a collection, a single value or absent: a lone value "x" becomes [x], and
    // null becomes an empty list, which never matches.
    Collection<?> values = claim instanceof Collection<?> c ? c :
        claim == null ? List.of() : List.of(claim);
    // Each value is compared through String.valueOf, so non-string entries match on their string
    // form; the match is exact and case-sensitive.
    return values.stream().anyMatch(value -> requiredMemberOf.equals(String.valueOf(value)));
  }
}
