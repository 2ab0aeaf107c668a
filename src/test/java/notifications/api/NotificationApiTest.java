/*
 * The admin API and /config as the local profile signs every request in, against the real
 * database; writes carry the XSRF token from the cookie that CsrfCookieFilter makes Spring write.
 */
package notifications.api;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.http.Cookie;

import notifications.repository.NotificationRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The tests share one database, which is why each test begins by wiping it in clean.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({"test", "local"})
class NotificationApiTest {

  @Autowired
  private MockMvc mvc;

  @Autowired
  private NotificationRepository repository;

  @BeforeEach
  void clean() {
    // Runs before each test, so list sizes such as hasSize(2) count only the rows that test
    // created.
    repository.deleteAll();
  }

  // Each call fetches a fresh XSRF-TOKEN cookie from /config and sends it back both as the cookie
  // and as the X-XSRF-TOKEN header, the pair the cookie CSRF check compares. Without it, writes
  // get 403, as SecurityTest shows.
  private MockHttpServletRequestBuilder write(MockHttpServletRequestBuilder request, String body)
      throws Exception {
    Cookie cookie = mvc.perform(get("/config")).andReturn().getResponse().getCookie("XSRF-TOKEN");
    return request.cookie(cookie).header("X-XSRF-TOKEN", cookie.getValue())
        .contentType(MediaType.APPLICATION_JSON).content(body);
  }

  // Values are put into the JSON without escaping, so callers pass only plain text with no quotes
  // or backslashes.
  private static String body(String startAt, String endsAt, String text, String app) {
    return """
        {"startAt": "%s", "endsAt": "%s", "htmlText": "%s", "targetApp": "%s"}
        """.formatted(startAt, endsAt, text, app);
  }

  // Posts with endsAt fixed at 2030 and target app portal. It checks that the server filled in
  // creator and createdAt, then returns the new id as a string.
  private String create(String startAt, String text) throws Exception {
    String json = mvc.perform(write(post("/api/notifications"),
            body(startAt, "2030-01-01T00:00:00Z", text, "portal")))
        .andExpect(status().isCreated())
        .andExpect(jsonPath("$.creator").value("local-developer"))
        .andExpect(jsonPath("$.createdAt").exists())
        .andReturn().getResponse().getContentAsString();
    // The greedy regex keeps the digits after the last "id": in the body; for example
    // {"id":7,"htmlText":"older"} yields "7".
    return json.replaceAll(".*\"id\":(\\d+).*", "$1");
  }

  @Test
  void configShowsAppsAndLocalUser() throws Exception {
    // Expects the apps in the order portal, mobile, and the local user reported as the subject.
    mvc.perform(get("/config"))
        .andExpect(jsonPath("$.targetApps[0]").value("portal"))
        .andExpect(jsonPath("$.targetApps[1]").value("mobile"))
        .andExpect(jsonPath("$.authenticated").value(true))
        .andExpect(jsonPath("$.user.sub").value("local-developer"));
  }

  @Test
  void createListReadUpdateDelete() throws Exception {
    // The older-starting notification is created first. The list expects the one created second,
    // with the later start, at index 0.
    String older = create("2025-01-01T00:00:00Z", "older");
    create("2026-01-01T00:00:00Z", "newer");
    mvc.perform(get("/api/notifications"))
        .andExpect(jsonPath("$", hasSize(2)))
        .andExpect(jsonPath("$[0].htmlText").value("newer"));
    // Captures createdAt from the read, so the update can be checked not to change it.
    String createdAt = mvc.perform(get("/api/notifications/" + older))
        .andExpect(jsonPath("$.htmlText").value("older"))
        .andReturn().getResponse().getContentAsString().replaceAll(".*\"createdAt\":\"([^\"]+)\".*", "$1");

    // The update changes every editable field, and creator and createdAt are then expected to keep
    // their earlier values.
    mvc.perform(write(put("/api/notifications/" + older),
            body("2025-02-01T00:00:00Z", "2031-01-01T00:00:00Z", "changed", "mobile")))
        .andExpect(status().isOk());
    mvc.perform(get("/api/notifications/" + older))
        .andExpect(jsonPath("$.htmlText").value("changed"))
        .andExpect(jsonPath("$.targetApp").value("mobile"))
        .andExpect(jsonPath("$.startAt").value("2025-02-01T00:00:00Z"))
        .andExpect(jsonPath("$.endsAt").value("2031-01-01T00:00:00Z"))
        .andExpect(jsonPath("$.creator").value("local-developer"))
        .andExpect(jsonPath("$.createdAt").value(createdAt));

    // DELETE also needs the XSRF pair, so it goes through write with an empty body.
    mvc.perform(write(delete("/api/notifications/" + older), ""))
        .andExpect(status().isNoContent());
    mvc.perform(get("/api/notifications/" + older))
        .andExpect(status().isNotFound());
  }

  @Test
  void rejectsInvalidNotifications() throws Exception {
    // Each post breaks one rule: endsAt equal to startAt, an unknown app, blank text, and text of
    // 10001 characters. The put targets id 0, which does not exist.
    String start = "2026-01-01T00:00:00Z";
    mvc.perform(write(post("/api/notifications"), body(start, start, "text", "portal")))
        .andExpect(status().isBadRequest());
    mvc.perform(write(post("/api/notifications"),
            body(start, "2027-01-01T00:00:00Z", "text", "unknown")))
        .andExpect(status().isBadRequest());
    mvc.perform(write(post("/api/notifications"), body(start, "2027-01-01T00:00:00Z", " ", "portal")))
        .andExpect(status().isBadRequest());
    mvc.perform(write(post("/api/notifications"),
            body(start, "2027-01-01T00:00:00Z", "x".repeat(10001), "portal")))
        .andExpect(status().isBadRequest());
    mvc.perform(write(put("/api/notifications/0"),
            body(start, "2027-01-01T00:00:00Z", "text", "portal")))
        .andExpect(status().isNotFound());
    // None of the rejected requests may have saved a row.
    mvc.perform(get("/api/notifications")).andExpect(jsonPath("$", hasSize(0)));
  }
}
