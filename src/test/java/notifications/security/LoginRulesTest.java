/*
 * The login rules: CustomOidcUserService's group rule and the failure handler's two targets.
 */
package notifications.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

class LoginRulesTest {

  /**
   * The delegate returns a user named jane whose memberOf claim is set only when memberOf is
   * non-null. loadUser(null) works because the delegate ignores its request.
   */
  private static CustomOidcUserService service(Object memberOf, String required) {
    Map<String, Object> claims = new HashMap<>(Map.of("sub", "jane"));
    if (memberOf != null) {
      claims.put(CustomOidcUserService.MEMBER_OF_CLAIM, memberOf);
    }
    OidcIdToken token = new OidcIdToken("token", Instant.now(), Instant.now().plusSeconds(60), claims);
    return new CustomOidcUserService(
        request -> new DefaultOidcUser(AuthorityUtils.NO_AUTHORITIES, token), required);
  }

  @Test
  void requiredGroupDecidesLogin() {
    // A list claim passes when one entry equals the required group, and a single string equal to
    // it passes too.
    assertThat(service(List.of("other", "staff"), "staff").loadUser(null).getSubject())
        .isEqualTo("jane");
    assertThat(service("staff", "staff").loadUser(null)).isNotNull();
    // A null or blank required group lets anyone in, even when the claim is absent.
    assertThat(service(null, null).loadUser(null)).isNotNull();
    assertThat(service(null, " ").loadUser(null)).isNotNull();
    // A missing claim, a string differing only in case and a list without the group all fail with
    // the NOT_A_MEMBER code, so the match is case-sensitive.
    for (Object memberOf : new Object[] {null, "Staff", List.of("other")}) {
      assertThatThrownBy(() -> service(memberOf, "staff").loadUser(null))
          .isInstanceOfSatisfying(OAuth2AuthenticationException.class, e -> assertThat(
              e.getError().getErrorCode()).isEqualTo(CustomOidcUserService.NOT_A_MEMBER));
    }
  }

  @Test
  void failureHandlerTellsNonMembersFromOtherFailures() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest();
    // The context path /app shows that both redirect targets are built relative to the context.
    request.setContextPath("/app");
    MockHttpServletResponse notMember = new MockHttpServletResponse();
    new NotAllowedAuthenticationFailureHandler().onAuthenticationFailure(request, notMember,
        new OAuth2AuthenticationException(new OAuth2Error(CustomOidcUserService.NOT_A_MEMBER)));
    // The NOT_A_MEMBER error code sends the caller to the plain not-allowed page.
    assertThat(notMember.getRedirectedUrl()).isEqualTo("/app/not-allowed");

    MockHttpServletResponse other = new MockHttpServletResponse();
    new NotAllowedAuthenticationFailureHandler().onAuthenticationFailure(request, other,
        new BadCredentialsException("bad"));
    // Any other failure goes to the same page with reason=error added.
    assertThat(other.getRedirectedUrl()).isEqualTo("/app/not-allowed?reason=error");
  }
}
