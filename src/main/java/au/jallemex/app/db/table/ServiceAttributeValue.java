package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

/**
 * The value given to one {@link ServiceAttribute}. For list types the value is a JSON array of
 * {"value_id", "value", "cost"} objects; for a dropdown value_id and cost name the one choice.
 */
@DatabaseTable(tableName = "ServiceAttributeValue")
public class ServiceAttributeValue {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "service_attribute_id")
    private transient ServiceAttribute service_attribute;

    @DatabaseField
    private String value;

    @DatabaseField
    private String value_id;

    @DatabaseField
    private String cost;

    public ServiceAttributeValue() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ServiceAttribute getService_attribute() {
        return service_attribute;
    }

    public void setService_attribute(ServiceAttribute service_attribute) {
        this.service_attribute = service_attribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue_id() {
        return value_id;
    }

    public void setValue_id(String value_id) {
        this.value_id = value_id;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    private static ServiceAttributeValue getByServiceAttributeId(String serviceAttributeId) {
        try {
            return MainApplication.serviceattributevalueDao.queryBuilder()
                    .where().eq("service_attribute_id", Integer.parseInt(serviceAttributeId)).queryForFirst();
        } catch (SQLException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The value stored for the service attribute with this id, or "" when there is none. */
    public static String getServiceAtrributeID(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getByServiceAttributeId(serviceAttributeId);
        return attributeValue != null && attributeValue.value != null ? attributeValue.value : "";
    }

    /** The chosen value id stored for the service attribute with this id, or "". */
    public static String getServiceAtrributeValueID(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getByServiceAttributeId(serviceAttributeId);
        return attributeValue != null && attributeValue.value_id != null ? attributeValue.value_id : "";
    }

    /** The cost stored for the service attribute with this id, or "". */
    public static String getServiceAttributeValueCostByAttributeId(String serviceAttributeId) {
        ServiceAttributeValue attributeValue = getByServiceAttributeId(serviceAttributeId);
        return attributeValue != null && attributeValue.cost != null ? attributeValue.cost : "";
    }

    /**
     * The value of the attribute with this variable name on the booked service, e.g. the unit of
     * "unit_price"; "" when the service has no such attribute or no value for it.
     */
    public static String getServiceAttributeIDByName(String variableName, int bookingServiceId) {
        try {
            List<ServiceAttribute> attributes = MainApplication.serviceattributeDao.queryBuilder()
                    .where().eq("booking_service_id", bookingServiceId)
                    .and().eq("variable_name", variableName).query();
            for (ServiceAttribute attribute : attributes) {
                String value = getServiceAtrributeID(attribute.getId());
                if (!value.isEmpty()) {
                    return value;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }
}
