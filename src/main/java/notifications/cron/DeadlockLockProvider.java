/*
 * Wraps a LockProvider and treats a database deadlock while taking the lock as "lock not
 * acquired": two instances that race for the shedlock row skip the run instead of failing it.
 */
package notifications.cron;

import java.util.Optional;

import net.javacrumbs.shedlock.core.LockConfiguration;
import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.core.SimpleLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.PessimisticLockingFailureException;

public class DeadlockLockProvider implements LockProvider {

  private static final Log LOG = LogFactory.getLog(DeadlockLockProvider.class);

  private final LockProvider delegate;

  public DeadlockLockProvider(LockProvider delegate) {
    this.delegate = delegate;
  }

  @Override
  public Optional<SimpleLock> lock(LockConfiguration lockConfiguration) {
    try {
      return delegate.lock(lockConfiguration);
    } catch (PessimisticLockingFailureException e) {
      LOG.info("Lock " + lockConfiguration.getName() + " not acquired: " + e.getMessage());
      return Optional.empty();
    }
  }
}
