/*
 * Provides create, read, update and delete for stored notifications under /api/notifications. Each
 * write passes bean validation and then validate(). After that, apply() copies the request fields
 * onto an entity, which is saved and mapped to a NotificationResponse. Every lookup by id goes
 * through find(), so a missing id yields 404 for read, update and delete alike.
 */
package notifications.api;

import jakarta.validation.Valid;

import java.time.Instant;
import java.util.List;

import notifications.config.NotificationsProperties;
import notifications.model.Notification;
import notifications.repository.NotificationRepository;
import notifications.security.UserNames;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/notifications")
public class NotificationController {

  private final NotificationRepository repository;
  private final NotificationsProperties properties;

  public NotificationController(
      NotificationRepository repository, NotificationsProperties properties) {
    this.repository = repository;
    this.properties = properties;
  }

  @GetMapping
  public List<NotificationResponse> all() {
    // Returns every notification regardless of target app or time window, newest start first.
    return repository.findAllByOrderByStartAtDesc().stream().map(NotificationResponse::of).toList();
  }

  @GetMapping("/{id}")
  public NotificationResponse one(@PathVariable Long id) {
    return NotificationResponse.of(find(id));
  }

  @PostMapping
  @ResponseStatus(HttpStatus.CREATED)
  public NotificationResponse create(
      @Valid @RequestBody NotificationRequest request, Authentication authentication) {
    // Validation runs before any entity is built, so a rejected request writes nothing.
    validate(request);
    final Notification notification = new Notification();
    notification.setCreatedAt(Instant.now());
    // Creator and creation time are set only here, since apply() never touches them; both come
    // from the server and the authenticated caller, not from the request body.
    notification.setCreator(UserNames.creator(authentication));
    apply(notification, request);
    return NotificationResponse.of(repository.save(notification));
  }

  @PutMapping("/{id}")
  public NotificationResponse update(
      @PathVariable Long id, @Valid @RequestBody NotificationRequest request) {
    validate(request);
    final Notification notification = find(id);
    // creator and createdAt are deliberately left untouched
    apply(notification, request);
    return NotificationResponse.of(repository.save(notification));
  }

  @DeleteMapping("/{id}")
  public ResponseEntity<Void> delete(@PathVariable Long id) {
    // find() runs first, so an unknown id gives 404 instead of reaching the repository.
    repository.delete(find(id));
    return ResponseEntity.noContent().build();
  }

  private Notification find(Long id) {
    return repository
        .findById(id)
        .orElseThrow(
            () -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Notification not found"));
  }

  /**
   * Copies the four client-editable fields; id, createdAt and creator keep their values.
   */
  private void apply(Notification notification, NotificationRequest request) {
    notification.setStartAt(request.startAt());
    notification.setEndsAt(request.endsAt());
    notification.setHtmlText(request.htmlText());
    notification.setTargetApp(request.targetApp());
  }

  private void validate(NotificationRequest request) {
    // endsAt must be strictly after startAt, so a start of 10:00 with an end of 10:00 is rejected
    // with 400. Both values are non-null here because @Valid fails before the method body runs.
    if (!request.endsAt().isAfter(request.startAt())) {
      throw new ResponseStatusException(
          HttpStatus.BAD_REQUEST, "endsAt must be after startAt");
    }
    // The name must exactly match a configured target app, case included.
    if (!properties.isTargetApp(request.targetApp())) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unknown targetApp");
    }
  }
}
