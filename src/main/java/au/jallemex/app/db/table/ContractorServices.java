package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import au.jallemex.app.api.respone.customer.ServiceRates;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.sql.SQLException;

/**
 * A service the contractor offers, keyed by the service id. How it is charged decides how a
 * booked service shows its quantity: once off, by time, or as a plain quantity.
 */
@DatabaseTable(tableName = "ContractorServices")
public class ContractorServices implements Serializable {

    public enum ChargeBY {
        one_off, time, quantity
    }

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int user_id;

    @DatabaseField
    private String service_name;

    @DatabaseField
    private ChargeBY charge_by;

    private ArrayList<ServiceRates> serviceRates;

    public ContractorServices() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<ServiceRates> getServiceRates() {
        return serviceRates;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public ChargeBY getCharge_by() {
        return charge_by;
    }

    public void setCharge_by(ChargeBY charge_by) {
        this.charge_by = charge_by;
    }

    /** The stored service with this service id, or null. */
    public static ContractorServices getByID(int serviceId) {
        try {
            return MainApplication.contractorServicesDao.queryForId(serviceId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Same lookup as {@link #getByID(int)}: the row id is the service id. */
    public static ContractorServices getContractorServiceByServicesId(int serviceId) {
        return getByID(serviceId);
    }

    /** How many services are stored for this user; 0 with no user. */
    public static long getContractorServicesCount(User user) {
        if (user == null) {
            return 0;
        }
        try {
            return MainApplication.contractorServicesDao.queryBuilder().where().eq("user_id", user.getUser_id()).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
