/*
 * Mirrors a stored notification as a record for JSON output, including server-set fields such as
 * id, createdAt and creator.
 */
package notifications.api;

import java.time.Instant;

import notifications.model.Notification;

public record NotificationResponse(
    Long id,
    Instant createdAt,
    Instant startAt,
    Instant endsAt,
    String creator,
    String htmlText,
    String targetApp) {

  public static NotificationResponse of(Notification n) {
    return new NotificationResponse(
        n.getId(),
        n.getCreatedAt(),
        n.getStartAt(),
        n.getEndsAt(),
        n.getCreator(),
        n.getHtmlText(),
        n.getTargetApp());
  }
}
