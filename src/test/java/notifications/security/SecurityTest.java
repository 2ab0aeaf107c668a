/*
 * The security chains without the local profile: anonymous callers, the XSRF rule, the login
 * redirect, the target apps' HTTP Basic API and the forward of the browser routes.
 */
package notifications.security;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import notifications.model.Notification;
import notifications.repository.NotificationRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Without the local profile no one is signed in automatically, so requests are anonymous unless a
 * test adds user() or httpBasic().
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class SecurityTest {

  @Autowired
  private MockMvc mvc;

  @Autowired
  private NotificationRepository repository;

  @Test
  void anonymousCallersAreNotLoggedIn() throws Exception {
    // Anonymous callers can read /config but see no user. The admin API answers 401, and
    // /internal/health stays open.
    mvc.perform(get("/config"))
        .andExpect(jsonPath("$.authenticated").value(false))
        .andExpect(jsonPath("$.user").doesNotExist());
    mvc.perform(get("/api/notifications")).andExpect(status().isUnauthorized());
    mvc.perform(get("/internal/health")).andExpect(status().isOk());
  }

  @Test
  void writeWithoutXsrfTokenIsForbidden() throws Exception {
    // Even a signed-in staff user gets 403 on a POST without the XSRF pair. The security chain
    // rejects it before the empty body is looked at.
    mvc.perform(post("/api/notifications").with(user("staff"))
            .contentType("application/json").content("{}"))
        .andExpect(status().isForbidden());
  }

  @Test
  void loginRedirectForcesAuthentication() throws Exception {
    // Starting login for the oidc registration redirects to the provider's authorize endpoint. The
    // prompt=login in Location shows that ForceAuthnAuthorizationRequestResolver is in use.
    mvc.perform(get("/oauth2/authorization/oidc"))
        .andExpect(status().is3xxRedirection())
        .andExpect(header().string("Location", allOf(
            containsString("/default/authorize?"), containsString("prompt=login"))));
  }

  @Test
  void browserRoutesForwardToIndex() throws Exception {
    // Browser routes, including one with an id, are forwarded to index.html, so reloading such a
    // path serves the page.
    for (String route : new String[] {"/new", "/edit/3", "/logged-out", "/not-allowed"}) {
      mvc.perform(get(route)).andExpect(forwardedUrl("/index.html"));
    }
  }

  private void save(String app, Instant startAt, Instant endsAt, String text) {
    Notification notification = new Notification();
    notification.setCreatedAt(Instant.now());
    notification.setCreator("staff");
    notification.setTargetApp(app);
    notification.setStartAt(startAt);
    notification.setEndsAt(endsAt);
    notification.setHtmlText(text);
    repository.save(notification);
  }

  @Test
  void targetAppGetsItsActiveNotifications() throws Exception {
    repository.deleteAll();
    Instant now = Instant.now();
    // Only the first row is both current and for portal: the second ended yesterday, the third
    // starts tomorrow and the fourth belongs to mobile.
    save("portal", now.minus(1, ChronoUnit.DAYS), now.plus(1, ChronoUnit.DAYS), "*active*");
    save("portal", now.minus(2, ChronoUnit.DAYS), now.minus(1, ChronoUnit.DAYS), "ended");
    save("portal", now.plus(1, ChronoUnit.DAYS), now.plus(2, ChronoUnit.DAYS), "future");
    save("mobile", now.minus(1, ChronoUnit.DAYS), now.plus(1, ChronoUnit.DAYS), "other app");

    // With the portal Basic credentials only portal's current row comes back. The html format
    // renders its markdown, including commonmark's trailing newline.
    mvc.perform(get("/api/external/notifications?format=html")
            .with(httpBasic("portal", "portal-secret")))
        .andExpect(jsonPath("$", hasSize(1)))
        .andExpect(jsonPath("$[0].text").value("<p><em>active</em></p>\n"))
        .andExpect(jsonPath("$[0].format").value("html"));
    // The markdown format returns the stored text unchanged.
    mvc.perform(get("/api/external/notifications?format=markdown")
            .with(httpBasic("portal", "portal-secret")))
        .andExpect(jsonPath("$[0].text").value("*active*"));
    // A wrong password for a known app user is rejected with 401.
    mvc.perform(get("/api/external/notifications").with(httpBasic("portal", "wrong")))
        .andExpect(status().isUnauthorized());
    // Being signed in as staff is not enough for the external API; it answers 403.
    mvc.perform(get("/api/external/notifications").with(user("staff")))
        .andExpect(status().isForbidden());
  }
}
