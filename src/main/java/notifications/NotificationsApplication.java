/*
 * Starts the notifications service: registers NotificationsProperties and enables the scheduled
 * cleanup job.
 */
package notifications;

import notifications.config.NotificationsProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties(NotificationsProperties.class)
public class NotificationsApplication {

  public static void main(String[] args) {
    // Command-line arguments such as --notifications.cleanup-cron=... reach the Spring environment
    // here and override the file settings.
    SpringApplication.run(NotificationsApplication.class, args);
  }
}
