/*
 * Stores the company's services with a flag for whether this contractor offers them, keyed by the
 * id the caller sets. save inserts or replaces one row. The two static queries read the table
 * back, either only the offered services or every service, and both sort by name. Query failures
 * are printed and turned into an empty list.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A service of the company and whether this contractor offers it (is_contractor_service). */
@DatabaseTable(tableName = "ServiceAvailabilityItem")
public class ServiceAvailabilityItem implements Serializable {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean is_contractor_service;

    public ServiceAvailabilityItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean is_contractor_service() {
        return is_contractor_service;
    }

    public void setIs_contractor_service(boolean is_contractor_service) {
        this.is_contractor_service = is_contractor_service;
    }

    /**
     * createOrUpdate looks the row up by id. It inserts when no row has that id and otherwise
     * overwrites the stored row, so saving the same id twice leaves one row.
     */
    public void save() {
        try {
            MainApplication.serviceAvailabilityItemDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The services this contractor offers, by name. */
    public static List<ServiceAvailabilityItem> getActiveServices() {
        try {
            return MainApplication.serviceAvailabilityItemDao.queryBuilder()
                    .orderBy("name", true)
                    .where().eq("is_contractor_service", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            // Callers get an empty list rather than null or an exception when the query fails.
            return new ArrayList<>();
        }
    }

    /** Every service, the offered ones first, each part by name. */
    public static List<ServiceAvailabilityItem> getAllServicesSortedByActive() {
        try {
            return MainApplication.serviceAvailabilityItemDao.queryBuilder()
                    .orderBy("is_contractor_service", false)
                    .orderBy("name", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
