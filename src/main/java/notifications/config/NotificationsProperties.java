/*
 * Binds the notifications.* configuration, mainly the list of target apps, and offers name lookups
 * for the API.
 */
package notifications.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "notifications")
public class NotificationsProperties {

  /**
   * Defaults to empty, so with nothing configured isTargetApp returns false for every name.
   */
  private List<TargetApp> targetApps = new ArrayList<>();

  public List<String> targetAppNames() {
    return targetApps.stream().map(TargetApp::getName).toList();
  }

  public boolean isTargetApp(String name) {
    // Exact, case-sensitive match; duplicate configured names still just yield true.
    return targetApps.stream().anyMatch(app -> app.getName().equals(name));
  }

  @Getter
  @Setter
  public static class TargetApp {
    private String name;
    private String password;
  }

  private String requiredMemberOf;
}
