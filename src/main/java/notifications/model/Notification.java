/*
 * Maps one row of the notifications table: a text, a target app and a time window from startAt to
 * endsAt, plus creation data. Every column except the id is declared non-null.
 */
package notifications.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "notifications")
public class Notification {

  /**
   * The database's identity column assigns this value on insert, so it stays null until the entity
   * is first saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Left out of SQL UPDATEs, so the stored creation time persists even if the field changes in
   * memory.
   */
  @Column(name = "created_at", nullable = false, updatable = false)
  private Instant createdAt;

  @Column(name = "start_at", nullable = false)
  private Instant startAt;

  @Column(name = "ends_at", nullable = false)
  private Instant endsAt;

  @Column(name = "creator", nullable = false)
  private String creator;

  /**
   * The length matches the request's 10000-character limit on htmlText.
   */
  @Column(name = "html_text", nullable = false, length = 10000)
  private String htmlText;

  @Column(name = "target_app", nullable = false)
  private String targetApp;
}
