/*
 * ObjectBox entity built only through its full constructor; a null id marks it as new, so put
 * assigns the next ID and writes it back.
 */
package kg.onlinetaxi.db;

import java.util.Date;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

/**
 * A message between the driver and a client.
 */
@Entity
public class ClientMessage {
    public @Id
    Long id;
    /**
     * Because siteId is unique, a put whose siteId another stored message already has throws
     * UniqueViolationException.
     */
    @Unique
    @Index
    public Long siteId;
    public String message;
    public String mtype;
    public boolean driverRead;
    public boolean clientRead;
    public Date createdAt;

    public ClientMessage(Long id, Long siteId, String message, String mtype, boolean driverRead, boolean clientRead, Date createdAt) {
        this.id = id;
        this.siteId = siteId;
        this.message = message;
        this.mtype = mtype;
        this.driverRead = driverRead;
        this.clientRead = clientRead;
        this.createdAt = createdAt;
    }
}
