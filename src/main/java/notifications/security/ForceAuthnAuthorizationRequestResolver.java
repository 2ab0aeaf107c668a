/*
 * Resolves OAuth2 authorization requests like the default resolver and adds prompt=login, so that
 * the identity provider asks for the credentials again instead of reusing its own session.
 */
package notifications.security;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;

public class ForceAuthnAuthorizationRequestResolver implements OAuth2AuthorizationRequestResolver {

  private final OAuth2AuthorizationRequestResolver delegate;

  public ForceAuthnAuthorizationRequestResolver(
      ClientRegistrationRepository clientRegistrationRepository) {
    this.delegate = new DefaultOAuth2AuthorizationRequestResolver(
        clientRegistrationRepository, "/oauth2/authorization");
  }

  @Override
  public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
    return forceAuthn(delegate.resolve(request));
  }

  @Override
  public OAuth2AuthorizationRequest resolve(HttpServletRequest request,
      String clientRegistrationId) {
    return forceAuthn(delegate.resolve(request, clientRegistrationId));
  }

  // null means the request was not an authorization request
  private static OAuth2AuthorizationRequest forceAuthn(OAuth2AuthorizationRequest request) {
    if (request == null) {
      return null;
    }
    Map<String, Object> parameters = new HashMap<>(request.getAdditionalParameters());
    parameters.put("prompt", "login");
    return OAuth2AuthorizationRequest.from(request).additionalParameters(parameters).build();
  }
}
