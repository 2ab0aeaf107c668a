/*
 * Used with the local profile only: signs every request in as one fixed local user, so that the
 * API and /config work without an identity provider. The token is not an OIDC user.
 */
package notifications.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class LocalDevelopmentAuthenticationFilter extends OncePerRequestFilter {

  static final String LOCAL_USER = "local-developer";

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {
    if (SecurityContextHolder.getContext().getAuthentication() == null) {
      SecurityContextHolder.getContext().setAuthentication(
          UsernamePasswordAuthenticationToken.authenticated(
              LOCAL_USER, null, List.of(new SimpleGrantedAuthority("ROLE_USER"))));
    }
    filterChain.doFilter(request, response);
  }
}
