/*
 * Lists the notifications active right now for the calling client. The caller's authenticated name
 * is used as the target app, so each client sees only rows addressed to it. Each row's stored text
 * is returned either unchanged or rendered to HTML, as the format parameter asks.
 */
package notifications.api;

import java.time.Instant;
import java.util.List;

import notifications.markdown.MarkdownRenderer;
import notifications.model.Notification;
import notifications.repository.NotificationRepository;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/external")
public class ExternalNotificationController {

  /**
   * The constants are lowercase because they bind directly to the format query value, e.g.
   * ?format=markdown.
   */
  public enum Format {
    html,
    markdown
  }

  public record ExternalNotification(
      Long id, Instant startAt, Instant endsAt, String creator, String text, Format format) {}

  private final NotificationRepository repository;
  private final MarkdownRenderer markdownRenderer;

  public ExternalNotificationController(
      NotificationRepository repository, MarkdownRenderer markdownRenderer) {
    this.repository = repository;
    this.markdownRenderer = markdownRenderer;
  }

  @GetMapping("/notifications")
  public List<ExternalNotification> notifications(
      Authentication authentication, @RequestParam(defaultValue = "html") Format format) {
    // One instant serves as both bounds, so a row qualifies when startAt <= now < endsAt; a row
    // ending exactly at now is already excluded. The newest start comes first.
    final Instant now = Instant.now();
    final List<Notification> active =
        repository.findByTargetAppAndStartAtLessThanEqualAndEndsAtGreaterThanOrderByStartAtDesc(
            authentication.getName(), now, now);
    // With format=html the stored text goes through markdownRenderer.toHtml; with markdown it is
    // passed through as stored.
    return active.stream()
        .map(
            n ->
                new ExternalNotification(
                    n.getId(),
                    n.getStartAt(),
                    n.getEndsAt(),
                    n.getCreator(),
                    format == Format.html
                        ? markdownRenderer.toHtml(n.getHtmlText())
                        : n.getHtmlText(),
                    format))
        .toList();
  }
}
