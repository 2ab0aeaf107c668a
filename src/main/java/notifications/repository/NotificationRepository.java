/*
 * Spring Data JPA repository for notifications, with derived queries that filter, sort and delete
 * by time.
 */
package notifications.repository;

import java.time.Instant;
import java.util.List;

import notifications.model.Notification;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationRepository extends JpaRepository<Notification, Long> {

  /**
   * Matches the app's rows with startAt at or before the first instant and endsAt strictly after
   * the second, newest start first.
   */
  List<Notification> findByTargetAppAndStartAtLessThanEqualAndEndsAtGreaterThanOrderByStartAtDesc(
      String targetApp, Instant startAt, Instant endsAt);

  List<Notification> findAllByOrderByStartAtDesc();

  long deleteByEndsAtBefore(Instant endsAt);
}
