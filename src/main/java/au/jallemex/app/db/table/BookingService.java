/*
 * Stores a booking's services locally through MainApplication's DAOs, together with their
 * products, attribute values and assigned technicians. save writes the service row and then the
 * children held in its collections and technician list. deleteChildren removes all three kinds of
 * child row by booking_service_id, and each delete path calls it before removing service rows. The
 * package-private save and deleteAllOfBooking pass SQLException on to the caller, while the public
 * methods catch and log it. Services are found either by their own id or by booking, service id
 * and clone number.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A service of a booking, with its products and attribute values.
 */
@DatabaseTable(tableName = "booking_service")
public class BookingService implements Serializable {

    /**
     * Not generated: the id arrives with the object, and createOrUpdate, update and deleteById all
     * match on it.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * foreignAutoRefresh loads the full Booking with each service read. save reads the booking's
     * id for the technician rows.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "booking_id")
    private Booking booking;

    /**
     * A service id separate from the row key. Together with clone it selects the row in
     * getServiceByServiceIDAndClone and updateQuantity.
     */
    @DatabaseField
    private int serviceID;

    @DatabaseField
    private int serviceRateID;

    @DatabaseField
    private String service_name;

    @DatabaseField
    private String serviceManual;

    /**
     * ORMLite stores an enum by its constant name by default, so stored rows with a renamed
     * constant's old name no longer map to a constant.
     */
    @DatabaseField
    private ContractorServices.ChargeBY chargeBY;

    @DatabaseField
    private int clone;

    /**
     * Kept as text. updateQuantity writes String.valueOf of a double here.
     */
    @DatabaseField
    private String quantity;

    @DatabaseField
    private double unit_price;

    @DatabaseField
    private double total;

    @DatabaseField
    private double min_price;

    @DatabaseField
    private int consider_min_price;

    @DatabaseField
    private double estimate_hours;

    @DatabaseField
    private double service_time;

    @DatabaseField
    private boolean is_free;

    @DatabaseField
    private int tax_rate_id;

    @DatabaseField
    private double tax_rate_value;

    @DatabaseField
    private boolean for_products;

    @DatabaseField
    private boolean is_distance;

    /**
     * A local delete flag. deleteServicesByFlagAndBookingID removes the flagged rows together with
     * their children.
     */
    @DatabaseField
    private boolean is_deleted;

    // Whether the service row is expanded in the list; not stored.
    private boolean expand;

    /**
     * A lazy foreign collection, which save copies before writing.
     */
    @ForeignCollectionField(eager = false)
    private Collection<BookingServiceProducts> bookingServiceProducts;

    @ForeignCollectionField(eager = false)
    private Collection<ServiceAttribute> serviceAttributes;

    /**
     * The field workers assigned to this service, as the server lists them (not a column); save
     * stores them as ServiceTechnicians rows.
     */
    private ArrayList<ServiceTechnicians> technicians;

    public BookingService() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getServiceID() {
        return serviceID;
    }

    public void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }

    public int getServiceRateID() {
        return serviceRateID;
    }

    public void setServiceRateID(int serviceRateID) {
        this.serviceRateID = serviceRateID;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getServiceManual() {
        return serviceManual;
    }

    public void setServiceManual(String serviceManual) {
        this.serviceManual = serviceManual;
    }

    public ContractorServices.ChargeBY getChargeBY() {
        return chargeBY;
    }

    public void setChargeBY(ContractorServices.ChargeBY chargeBY) {
        this.chargeBY = chargeBY;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public double getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(double unit_price) {
        this.unit_price = unit_price;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getMin_price() {
        return min_price;
    }

    public void setMin_price(double min_price) {
        this.min_price = min_price;
    }

    public int getConsider_min_price() {
        return consider_min_price;
    }

    public void setConsider_min_price(int consider_min_price) {
        this.consider_min_price = consider_min_price;
    }

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public void setEstimate_hours(double estimate_hours) {
        this.estimate_hours = estimate_hours;
    }

    public double getService_time() {
        return service_time;
    }

    public void setService_time(double service_time) {
        this.service_time = service_time;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public int getTax_rate_id() {
        return tax_rate_id;
    }

    public void setTax_rate_id(int tax_rate_id) {
        this.tax_rate_id = tax_rate_id;
    }

    public double getTax_rate_value() {
        return tax_rate_value;
    }

    public void setTax_rate_value(double tax_rate_value) {
        this.tax_rate_value = tax_rate_value;
    }

    public boolean isFor_products() {
        return for_products;
    }

    public void setFor_products(boolean for_products) {
        this.for_products = for_products;
    }

    public boolean isIs_distance() {
        return is_distance;
    }

    public void setIs_distance(boolean is_distance) {
        this.is_distance = is_distance;
    }

    public boolean isIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public Collection<BookingServiceProducts> getBookingServiceProducts() {
        return bookingServiceProducts;
    }

    public Collection<ServiceAttribute> getServiceAttributes() {
        return serviceAttributes;
    }

    /**
     * Updates the row with this id from all stored fields. It does not create a missing row, and
     * it does not touch products, attributes or technicians.
     */
    public void update() {
        try {
            MainApplication.bookingServiceDao.update(this);
        } catch (SQLException e) {
            Log.e("BookingService", "update", e);
        }
    }

    /**
     * Stores the service with the products and attributes it carries (from the server).
     */
    static void save(BookingService service) throws SQLException {
        // The collections are copied before the write. On an object read from the database they
        // are ForeignCollections that query only when iterated, so copying fixes the items to
        // store.
        List<BookingServiceProducts> products = service.bookingServiceProducts == null ? null : new ArrayList<>(service.bookingServiceProducts);
        List<ServiceAttribute> attributes = service.serviceAttributes == null ? null : new ArrayList<>(service.serviceAttributes);
        // The service row is written first so the children linked to it refer to a stored id.
        MainApplication.bookingServiceDao.createOrUpdate(service);
        if (products != null) {
            for (BookingServiceProducts product : products) {
                product.setBookingService(service);
                // Uses create, not createOrUpdate, so saving the same service again without
                // removing its children first adds a second copy of each product.
                MainApplication.bookingServiceProductsDao.create(product);
            }
        }
        if (attributes != null) {
            for (ServiceAttribute attribute : attributes) {
                attribute.setBookingService(service);
                // Attributes are matched by their own id, so a repeated save updates them instead
                // of adding copies.
                MainApplication.serviceattributeDao.createOrUpdate(attribute);
            }
        }
        if (service.technicians != null) {
            for (ServiceTechnicians technician : service.technicians) {
                // service.getBooking() must be set whenever technicians are present, because its
                // id is read here.
                technician.setBooking_id(service.getBooking().getId());
                technician.setBooking_service_id(service.getId());
                // Technicians are inserted like products, so a repeated save without
                // deleteChildren in between duplicates them.
                MainApplication.serviceTechniciansDao.create(technician);
            }
        }
    }

    /**
     * Removes the product, attribute and technician rows of one service and leaves the service row
     * to the caller.
     */
    private static void deleteChildren(int serviceId) throws SQLException {
        Booking.deleteWhere(MainApplication.bookingServiceProductsDao.deleteBuilder(), "booking_service_id", serviceId);
        Booking.deleteWhere(MainApplication.serviceattributeDao.deleteBuilder(), "booking_service_id", serviceId);
        Booking.deleteWhere(MainApplication.serviceTechniciansDao.deleteBuilder(), "booking_service_id", serviceId);
    }

    static void deleteAllOfBooking(int bookingId) throws SQLException {
        // The service ids are read before the service rows are deleted, because the children are
        // found through those ids. One delete then removes all of the booking's services.
        for (BookingService service : MainApplication.bookingServiceDao.queryForEq("booking_id", bookingId)) {
            deleteChildren(service.getId());
        }
        Booking.deleteWhere(MainApplication.bookingServiceDao.deleteBuilder(), "booking_id", bookingId);
    }

    public static void delete(BookingService service) {
        try {
            // Children go first. A SQLException stops the remaining steps and is logged, so the
            // service row can remain after some of its children are gone.
            deleteChildren(service.getId());
            MainApplication.bookingServiceDao.deleteById(service.getId());
        } catch (SQLException e) {
            Log.e("BookingService", "delete", e);
        }
    }

    /**
     * Deletes the booking's services flagged as deleted locally (is_deleted).
     */
    public static void deleteServicesByFlagAndBookingID(int bookingId) {
        try {
            // query() returns the whole list before the loop starts, so deleting services inside
            // the loop does not disturb the iteration. Each delete logs its own failure and the
            // loop carries on.
            for (BookingService service : MainApplication.bookingServiceDao.queryBuilder().where()
                    .eq("booking_id", bookingId).and().eq("is_deleted", true).query()) {
                delete(service);
            }
        } catch (SQLException e) {
            Log.e("BookingService", "deleteServicesByFlagAndBookingID", e);
        }
    }

    public static BookingService getBookingServiceByID(int id) {
        try {
            // queryForId returns null for an unknown id, the same result as on an error.
            return MainApplication.bookingServiceDao.queryForId(id);
        } catch (SQLException e) {
            Log.e("BookingService", "getBookingServiceByID", e);
            return null;
        }
    }

    /**
     * The booking's service with this service id and clone number, or null.
     */
    public static BookingService getServiceByServiceIDAndClone(int bookingId, int serviceId, int clone) {
        try {
            // There is no is_deleted condition, so a service flagged deleted is still found. If
            // several rows share the triple, the first match is returned.
            return MainApplication.bookingServiceDao.queryBuilder().where().eq("booking_id", bookingId).and()
                    .eq("serviceID", serviceId).and().eq("clone", clone).queryForFirst();
        } catch (SQLException e) {
            Log.e("BookingService", "getServiceByServiceIDAndClone", e);
            return null;
        }
    }

    /**
     * Sets the quantity of the booking's service (a distance service gets the tracked distance).
     */
    public static void updateQuantity(double quantity, int bookingId, int serviceId, int clone) {
        try {
            UpdateBuilder<BookingService, Integer> updateBuilder = MainApplication.bookingServiceDao.updateBuilder();
            // String.valueOf gives Java's text for the double: 12.5 becomes "12.5", 3 becomes
            // "3.0" and 12345678 becomes "1.2345678E7". SelectArg binds that text as a query
            // argument.
            updateBuilder.updateColumnValue("quantity", new SelectArg(String.valueOf(quantity)));
            // Every service row of the booking with this service id and clone is updated. If none
            // match, nothing changes.
            updateBuilder.where().eq("booking_id", bookingId).and().eq("serviceID", serviceId).and().eq("clone", clone);
            updateBuilder.update();
        } catch (SQLException e) {
            Log.e("BookingService", "updateQuantity", e);
        }
    }
}
