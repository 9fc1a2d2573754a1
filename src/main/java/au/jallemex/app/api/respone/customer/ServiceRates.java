/*
 * Serves both as a Gson-readable rate and as an ORMLite row in the ServiceRates table, linked to
 * its service by service_id. It is Serializable so it can travel in bundles or intent extras.
 */
package au.jallemex.app.api.respone.customer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A rate a service can be booked at (e.g. a one-off price for a size), from the server. */
@DatabaseTable(tableName = "ServiceRates")
public class ServiceRates implements Serializable {

    /**
     * The server id is also the table's primary key, so two rates with the same id cannot both be
     * stored.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int service_id;

    @DatabaseField
    private String name;

    @DatabaseField
    private double price;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows read out of the table.
     */
    public ServiceRates() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
