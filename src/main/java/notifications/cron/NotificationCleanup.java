/*
 * Removes notifications whose window has ended. Runs on the cron of notifications.cleanup-cron,
 * hourly by default, and under a ShedLock lock so that only one instance runs it at a time.
 */
package notifications.cron;

import java.time.Instant;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;
import notifications.repository.NotificationRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class NotificationCleanup {

  private static final Log LOG = LogFactory.getLog(NotificationCleanup.class);

  private final NotificationRepository repository;

  public NotificationCleanup(NotificationRepository repository) {
    this.repository = repository;
  }

  @Scheduled(cron = "${notifications.cleanup-cron}")
  @SchedulerLock(name = "notificationCleanup")
  @Transactional
  public void removeEnded() {
    long removed = repository.deleteByEndsAtBefore(Instant.now());
    LOG.info("Removed " + removed + " ended notifications");
  }
}
