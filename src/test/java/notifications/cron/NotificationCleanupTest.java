/*
 * The removal job against the real database, and the deadlock rule of DeadlockLockProvider.
 */
package notifications.cron;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Duration;
import java.time.Instant;

import net.javacrumbs.shedlock.core.LockConfiguration;
import notifications.model.Notification;
import notifications.repository.NotificationRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.test.context.ActiveProfiles;

/**
 * removeEnded is called directly on the bean instead of waiting for the cron.
 */
@SpringBootTest
@ActiveProfiles("test")
class NotificationCleanupTest {

  @Autowired
  private NotificationCleanup cleanup;

  @Autowired
  private NotificationRepository repository;

  /**
   * Every row starts one day before it ends, so the cases differ only in endsAt.
   */
  private void save(Instant endsAt, String text) {
    Notification notification = new Notification();
    notification.setCreatedAt(Instant.now());
    notification.setCreator("staff");
    notification.setTargetApp("portal");
    notification.setStartAt(endsAt.minus(Duration.ofDays(1)));
    notification.setEndsAt(endsAt);
    notification.setHtmlText(text);
    repository.save(notification);
  }

  @Test
  void removesOnlyEndedNotifications() {
    // Clears the table first, because other test classes write to the same database.
    repository.deleteAll();
    // At the moment of deletion, a row that ended a minute ago lies before now and is removed.
    // Rows ending in an hour or in three days stay.
    save(Instant.now().minusSeconds(60), "ended");
    save(Instant.now().plusSeconds(3600), "active");
    save(Instant.now().plus(Duration.ofDays(3)), "future");
    cleanup.removeEnded();
    assertThat(repository.findAll()).extracting(Notification::getHtmlText)
        .containsExactlyInAnyOrder("active", "future");
  }

  @Test
  void deadlockSkipsTheRunAndOtherErrorsGoOn() {
    // The lock is taken now for at most one minute with no minimum hold; the values don't matter,
    // because each delegate throws before using them.
    LockConfiguration configuration = new LockConfiguration(
        Instant.now(), "job", Duration.ofMinutes(1), Duration.ZERO);
    // CannotAcquireLockException is a PessimisticLockingFailureException, so the wrapper swallows
    // it and returns empty.
    assertThat(new DeadlockLockProvider(lock -> {
      throw new CannotAcquireLockException("Deadlock found");
    }).lock(configuration)).isEmpty();
    // DataIntegrityViolationException is outside that hierarchy, so it reaches the caller
    // unchanged.
    assertThatThrownBy(() -> new DeadlockLockProvider(lock -> {
      throw new DataIntegrityViolationException("other");
    }).lock(configuration)).isInstanceOf(DataIntegrityViolationException.class);
  }
}
