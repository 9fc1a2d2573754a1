/*
 * Maps a service attribute row that belongs to a booked service through the booking_service_id
 * column. The row holds the attribute's names, view type and hidden flag, and ORMLite loads its
 * values eagerly with it. getValuesByService collects the stored values for one booked service in
 * two steps. It first queries this table for the service's attributes, then queries the value
 * table once for each attribute id, through the DAOs held statically on MainApplication.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An attribute of a service booked in a booking, as the booking came from the server. Its value
 * is kept in {@link ServiceAttributeValue}.
 */
@DatabaseTable(tableName = "ServiceAttribute")
public class ServiceAttribute {

    @DatabaseField(id = true)
    private int id;

    /**
     * The transient keyword only keeps this link out of Java serialization; ORMLite still stores
     * it as booking_service_id, and getValuesByService filters on that column.
     */
    @DatabaseField(foreign = true, columnName = "booking_service_id")
    private transient BookingService bookingService;

    @DatabaseField
    private int attribute_id;

    @DatabaseField
    private String attribute_name;

    @DatabaseField
    private String variable_name;

    @DatabaseField
    private ContractorAttribute.ViewTypeContractor type;

    @DatabaseField
    private boolean is_hidden;

    /** The values as the server sends them with the attribute; saved rows point back here. */
    @ForeignCollectionField(eager = true)
    private Collection<ServiceAttributeValue> values;

    public ServiceAttribute() {
    }

    /** The id as text, the form the value look-ups take. */
    public String getId() {
        // ServiceAttributeValue parses this text back with Integer.parseInt, so id 42 goes out as
        // "42" and is matched as 42 again.
        return String.valueOf(id);
    }

    public void setId(int id) {
        this.id = id;
    }

    public BookingService getBookingService() {
        return bookingService;
    }

    public void setBookingService(BookingService bookingService) {
        this.bookingService = bookingService;
    }

    public int getAttributeID() {
        return attribute_id;
    }

    public void setAttributeID(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    public String getServiceAttrubuteName() {
        return attribute_name;
    }

    public void setServiceAttrubuteName(String attribute_name) {
        this.attribute_name = attribute_name;
    }

    public String getServiceAttributeVariableName() {
        return variable_name;
    }

    public void setServiceAttributeVariableName(String variable_name) {
        this.variable_name = variable_name;
    }

    public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
        return type;
    }

    public void setViewTypeContractor(ContractorAttribute.ViewTypeContractor type) {
        this.type = type;
    }

    public boolean is_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(boolean is_hidden) {
        this.is_hidden = is_hidden;
    }

    public Collection<ServiceAttributeValue> getServiceAttributeValues() {
        return values;
    }

    /** The stored values of every attribute of this booked service; empty when there are none. */
    public static List<ServiceAttributeValue> getValuesByService(BookingService bookingService) {
        List<ServiceAttributeValue> values = new ArrayList<>();
        // A null service returns the empty list before any DAO is touched, so callers never
        // receive null.
        if (bookingService == null) {
            return values;
        }
        try {
            // There is one query for the attributes and then one more query per attribute, so a
            // service with five attributes costs six queries. The values keep the attribute
            // query's order.
            List<ServiceAttribute> attributes = MainApplication.serviceattributeDao.queryBuilder()
                    .where().eq("booking_service_id", bookingService.getId()).query();
            for (ServiceAttribute attribute : attributes) {
                // Uses the int field directly, which matches the integer service_attribute_id
                // column without a text round trip.
                values.addAll(MainApplication.serviceattributevalueDao.queryBuilder()
                        .where().eq("service_attribute_id", attribute.id).query());
            }
        } catch (SQLException e) {
            // If a later query fails, the values added before the failure are still returned, so
            // the list can be partial.
            e.printStackTrace();
        }
        return values;
    }
}
