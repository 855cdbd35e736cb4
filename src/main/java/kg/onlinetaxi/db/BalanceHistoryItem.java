/*
 * ObjectBox entity whose no-argument constructor leaves id 0, so the store assigns the next ID on
 * put; status may stay null.
 */
package kg.onlinetaxi.db;

import java.util.Date;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * One change of the driver's balance.
 */
@Entity
public class BalanceHistoryItem {
    public @Id
    long id;
    public Integer status;
    public String explainText;
    public String summ;
    public Date date;
    public int tariff_id;

    public BalanceHistoryItem() {
    }
}
