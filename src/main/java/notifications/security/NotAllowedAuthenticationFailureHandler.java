/*
 * Turns a login failure into a redirect under the application's context path, choosing the target
 * from the OAuth2 error code.
 */
package notifications.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * Redirects a failed login to the "not allowed" page. A login that failed because the user is not
 * a member of the required group is distinguished from other authentication errors.
 */
public class NotAllowedAuthenticationFailureHandler implements AuthenticationFailureHandler {

  @Override
  public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
      AuthenticationException exception) throws IOException {
    // Only an OAuth2AuthenticationException with code NOT_A_MEMBER counts; other exceptions and
    // codes take the error variant.
    boolean notAMember = exception instanceof OAuth2AuthenticationException oauth
        && CustomOidcUserService.NOT_A_MEMBER.equals(oauth.getError().getErrorCode());
    // With context path /app, a non-member goes to /app/not-allowed and others to
    // /app/not-allowed?reason=error.
    response.sendRedirect(request.getContextPath()
        + (notAMember ? "/not-allowed" : "/not-allowed?reason=error"));
  }
}
