/*
 * Configures ShedLock so that a scheduled job holds a lock while it runs. Outside tests, the locks
 * are backed by the database through JdbcTemplate. In tests, the lock always succeeds. The two
 * beans are selected by opposite profile conditions, so exactly one LockProvider exists in any
 * run.
 */
package notifications.cron;

import java.util.Optional;

import javax.sql.DataSource;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.core.SimpleLock;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@EnableSchedulerLock(defaultLockAtMostFor = "PT10M")
public class ShedLockConfig {

  @Bean
  @Profile("!test")
  public LockProvider lockProvider(DataSource dataSource) {
    // Using the database clock lets instances with skewed clocks agree on lock expiry.
    LockProvider delegate =
        new JdbcTemplateLockProvider(
            JdbcTemplateLockProvider.Configuration.builder()
                .withJdbcTemplate(new JdbcTemplate(dataSource))
                // compute lock times on the database clock
                .usingDbTime()
                .build());
    return new DeadlockLockProvider(delegate);
  }

  @Bean
  @Profile("test")
  public LockProvider noOpLockProvider() {
    // Every acquisition succeeds, so scheduled tasks in tests run without any coordination.
    return lockConfiguration ->
        Optional.of(
            new SimpleLock() {
              @Override
              public void unlock() {
                // No-op for tests
              }
            });
  }
}
