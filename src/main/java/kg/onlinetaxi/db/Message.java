/*
 * ObjectBox entity that starts with id 0 and read false, so a fresh message counts as new and
 * unread; no two stored ones may share a siteId.
 */
package kg.onlinetaxi.db;

import java.util.Date;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

/**
 * A message to the driver; unread ones count on the events badge.
 */
@Entity
public class Message {
    public @Id
    long id;
    @Unique
    @Index
    public long siteId;
    public String message;
    public boolean fromAdmin;
    public Date createdAt;
    public boolean read;

    public Message() {
    }
}
