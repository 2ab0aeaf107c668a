/*
 * Reads the deferred CSRF token on every request, so that CookieCsrfTokenRepository writes the
 * XSRF-TOKEN cookie that the page sends back as the X-XSRF-TOKEN header.
 */
package notifications.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.filter.OncePerRequestFilter;

public class CsrfCookieFilter extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {
    CsrfToken csrfToken = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
    if (csrfToken != null) {
      // loading the token makes the repository save it as a cookie
      csrfToken.getToken();
    }
    filterChain.doFilter(request, response);
  }
}
