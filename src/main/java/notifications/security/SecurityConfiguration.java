package notifications.security;

import java.util.List;

import notifications.config.NotificationsProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

@Configuration
public class SecurityConfiguration {

  /**
   * Basic authentication for the external API. This chain is only triggered by the
   * /api/external/** matcher, so it neither interferes with the other endpoints nor with the other
   * security chains. Every target app has its own credentials.
   */
  @Configuration
  @Order(1)
  public static class ExternalApiSecurity {

    @Bean
    public SecurityFilterChain externalApiSecurityFilterChain(HttpSecurity security,
        NotificationsProperties properties) throws Exception {

      // Each target app becomes a user named after it with role TARGET_APP; the {noop} prefix
      // makes the password compare as plain text. InMemoryUserDetailsManager refuses a repeated
      // user name, so duplicate app names fail at startup.
      List<UserDetails> users = properties.getTargetApps().stream()
          .map(targetApp -> User.withUsername(targetApp.getName())
              .password("{noop}" + targetApp.getPassword())
              .roles("TARGET_APP")
              .build())
          .toList();

      // Every request here needs role TARGET_APP, and no session is created, so each call must
      // resend its credentials.
      security
          .securityMatcher("/api/external/**")
          // stateless HTTP Basic clients need no CSRF protection
          .csrf(csrf -> csrf.disable())
          .authorizeHttpRequests(authorize -> authorize.anyRequest().hasRole("TARGET_APP"))
          .httpBasic(Customizer.withDefaults())
          .userDetailsService(new InMemoryUserDetailsManager(users))
          .sessionManagement(session -> session
              .sessionCreationPolicy(SessionCreationPolicy.STATELESS));

      return security.build();
    }
  }

  @Configuration
  @Order(2)
  public static class GuiSecurity {

    @Bean
    public SecurityFilterChain guiSecurityFilterChain(HttpSecurity security, Environment environment,
        ClientRegistrationRepository clientRegistrationRepository,
        NotificationsProperties properties)
        throws Exception {
      security
          .csrf(csrf -> csrf
              .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
              .csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler()))
          .addFilterAfter(new CsrfCookieFilter(), BasicAuthenticationFilter.class)
          .authorizeHttpRequests(authorize -> authorize
              .requestMatchers("/internal/**").permitAll()
              .requestMatchers("/api/**").authenticated()
              .anyRequest().permitAll())
          .oauth2Login(oauth2 -> oauth2
              .authorizationEndpoint(endpoint -> endpoint.authorizationRequestResolver(
                  new ForceAuthnAuthorizationRequestResolver(clientRegistrationRepository)))
              .userInfoEndpoint(endpoint -> endpoint.oidcUserService(
                  new CustomOidcUserService(properties.getRequiredMemberOf())))
              .failureHandler(new NotAllowedAuthenticationFailureHandler())
              .defaultSuccessUrl("/", true))
          .exceptionHandling(handling -> handling
              .defaultAuthenticationEntryPointFor(
                  new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
                  PathPatternRequestMatcher.pathPattern("/api/**")))
          .logout(logout -> logout
              .logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler(HttpStatus.OK)));

      // bypass the OIDC login when running with the local profile
      if (environment.acceptsProfiles(Profiles.of("local"))) {
        // Placed before AnonymousAuthenticationFilter, which only installs an anonymous user when
        // no authentication exists yet.
        security.addFilterBefore(new LocalDevelopmentAuthenticationFilter(), AnonymousAuthenticationFilter.class);
      }

      return security.build();
    }
  }
}
