/*
 * Holds one tariff's prices as an ObjectBox entity, stored under the Tariff model in MyObjectBox.
 * Objects the store builds through the no-argument constructor start from the Constants prices,
 * while both full constructors take every price from the caller, and only the longer one also sets
 * all_driver.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;
import kg.onlinetaxi.Constants;

/**
 * Класс для таблицы тарифов.
 */
@Entity
public class Tariff {
    /**
     * An id of 0 marks an object not yet stored; ObjectBox assigns the id on the first put.
     */
    public @Id
    long id;
    /**
     * Unique and indexed, so at most one stored tariff has a given siteId.
     */
    @Unique
    @Index
    public int siteId;
    public String title;
    /**
     * These defaults apply when the no-argument constructor is used.
     */
    public double initial_price = Constants.INITIAL_PRICE;
    /**
     * Example: a new Tariff() charges 25 initially, 11 per km and 2 per waiting minute, with no
     * per-minute price, allowance or free kilometres.
     */
    public double per_km_price = Constants.FOR_KM;
    public double wait_min_price = Constants.WAIT_PRICE;
    public double per_min_price = 0.00;
    public double allowance = 0.00;
    public double free_km = 0;
    public boolean all_driver = false;

    public Tariff() {
    }

    /**
     * Leaves all_driver at false.
     */
    public Tariff(int siteId, String title, double initial_price, double per_km_price, double wait_min_price, double per_min_price, double allowance, double free_km) {
        this.siteId = siteId;
        this.title = title;
        this.initial_price = initial_price;
        this.per_km_price = per_km_price;
        this.wait_min_price = wait_min_price;
        this.per_min_price = per_min_price;
        this.allowance = allowance;
        this.free_km = free_km;
    }

    public Tariff(int siteId, String title, double initial_price, double per_km_price, double wait_min_price, double per_min_price, double allowance, double free_km, boolean all_driver) {
        this.siteId = siteId;
        this.title = title;
        this.initial_price = initial_price;
        this.per_km_price = per_km_price;
        this.wait_min_price = wait_min_price;
        this.per_min_price = per_min_price;
        this.allowance = allowance;
        this.free_km = free_km;
        this.all_driver = all_driver;
    }
}
