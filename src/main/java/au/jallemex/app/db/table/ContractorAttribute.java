/*
 * Maps one contractor-service attribute to an ORMLite table. It holds the attribute's limits,
 * cost, flags and view type, its parent ContractorServices row and its stored choice values. The
 * stored choices load with the attribute. The choices picked on screen live only in an in-memory
 * list, and its getter hands that list out directly for callers to change. Most yes/no flags are
 * int columns; isNew is the only boolean, stored in is_new.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An attribute of a contractor service that a booking asks for (quantity, price, a dropdown of
 * choices, a checkbox, ...). Its view type decides how it is asked and how its value is sent.
 */
@DatabaseTable(tableName = "ContractorAttribute")
public class ContractorAttribute implements Serializable {

    /**
     * How an attribute is shown and answered. The order matters: the finish-job upload picks the
     * way a value is sent by the ordinal.
     */
    public enum ViewTypeContractor {
        /**
         * Ordinals count from 0 in this order: set is 0, dropdown 9, unknown 13. Inserting a
         * constant before dropdown would make dropdown 10 and change how its values are sent. New
         * constants are safest added at the end.
         */
        set, number, checkbox, Enum, text_input, long_text, date, multiselect, size, dropdown,
        time, imagepicker, textView, unknown
    }

    /**
     * Not generated: the value is set by the caller before the row is stored.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int attribute_id;

    @DatabaseField
    private int service_id;

    @DatabaseField
    private int service_group_id;

    @DatabaseField
    private String title;

    /**
     * Stored as attribute_order because ORDER is an SQL keyword and cannot be used as a bare
     * column name.
     */
    @DatabaseField (columnName = "attribute_order")
    private int order;

    @DatabaseField
    private double cost;

    /**
     * Kept as text, like max, so this class neither parses nor compares the limits.
     */
    @DatabaseField
    private String min;

    @DatabaseField
    private String max;

    @DatabaseField
    private int isMandatory;

    @DatabaseField
    private int is_dependent;

    @DatabaseField
    private int position_in_pager;

    @DatabaseField
    private String contractor_attribute_name;

    /**
     * ORMLite stores an enum by its name by default, so renaming a constant means rows saved under
     * the old name no longer match it.
     */
    @DatabaseField
    private ViewTypeContractor contractor_attribute_type;

    @DatabaseField
    private int contractor_attribute_type_id;

    @DatabaseField
    private String contractor_attribute_variable_name;

    @DatabaseField
    private String contractor_attribute_default_value;

    @DatabaseField
    private int contractor_company_id;

    @DatabaseField
    private String contractor_extra_info;

    @DatabaseField
    private int contractor_is_list;

    @DatabaseField
    private int contractor_is_price_attribute;

    @DatabaseField
    private int contractor_is_readonly;

    @DatabaseField(columnName = "is_new")
    private boolean isNew;

    /**
     * foreignAutoRefresh makes ORMLite load the full ContractorServices row whenever an attribute
     * is read. That costs an extra query for each attribute.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "contractor_service_id")
    private ContractorServices contractorServices;

    /**
     * Filled by ORMLite from the ContractorAttributeListValue rows whose foreign field points to
     * this attribute. Because it is eager, they are read together with the attribute instead of on
     * first use.
     */
    @ForeignCollectionField(eager = true)
    private Collection<ContractorAttributeListValue> contractorAttributeListValue;

    /** The choices picked on the booking screens; not stored. */
    private ArrayList<ContractorAttributeListValue> contractorAttributeSelectedListValue = new ArrayList<>();

    /**
     * ORMLite needs this constructor to build objects from rows. Calling it also creates the empty
     * list of selected values.
     */
    public ContractorAttribute() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAttribute_id() {
        return attribute_id;
    }

    public void setAttribute_id(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public int getService_group_id() {
        return service_group_id;
    }

    public void setService_group_id(int service_group_id) {
        this.service_group_id = service_group_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public int getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(int isMandatory) {
        this.isMandatory = isMandatory;
    }

    public int getIs_dependent() {
        return is_dependent;
    }

    public void setIs_dependent(int is_dependent) {
        this.is_dependent = is_dependent;
    }

    public int getPosition_in_pager() {
        return position_in_pager;
    }

    public void setPosition_in_pager(int position_in_pager) {
        this.position_in_pager = position_in_pager;
    }

    public String getContractor_attribute_name() {
        return contractor_attribute_name;
    }

    public void setContractor_attribute_name(String contractor_attribute_name) {
        this.contractor_attribute_name = contractor_attribute_name;
    }

    public ViewTypeContractor getContractor_attribute_type() {
        return contractor_attribute_type;
    }

    public void setContractor_attribute_type(ViewTypeContractor contractor_attribute_type) {
        this.contractor_attribute_type = contractor_attribute_type;
    }

    public int getContractor_attribute_type_id() {
        return contractor_attribute_type_id;
    }

    public void setContractor_attribute_type_id(int contractor_attribute_type_id) {
        this.contractor_attribute_type_id = contractor_attribute_type_id;
    }

    public String getContractor_attribute_variable_name() {
        return contractor_attribute_variable_name;
    }

    public void setContractor_attribute_variable_name(String contractor_attribute_variable_name) {
        this.contractor_attribute_variable_name = contractor_attribute_variable_name;
    }

    public String getContractor_attribute_default_value() {
        return contractor_attribute_default_value;
    }

    public void setContractor_attribute_default_value(String contractor_attribute_default_value) {
        this.contractor_attribute_default_value = contractor_attribute_default_value;
    }

    public int getContractor_company_id() {
        return contractor_company_id;
    }

    public void setContractor_company_id(int contractor_company_id) {
        this.contractor_company_id = contractor_company_id;
    }

    public String getContractor_extra_info() {
        return contractor_extra_info;
    }

    public void setContractor_extra_info(String contractor_extra_info) {
        this.contractor_extra_info = contractor_extra_info;
    }

    public int getContractor_is_list() {
        return contractor_is_list;
    }

    public void setContractor_is_list(int contractor_is_list) {
        this.contractor_is_list = contractor_is_list;
    }

    public int getContractor_is_price_attribute() {
        return contractor_is_price_attribute;
    }

    public void setContractor_is_price_attribute(int contractor_is_price_attribute) {
        this.contractor_is_price_attribute = contractor_is_price_attribute;
    }

    public int getContractor_is_readonly() {
        return contractor_is_readonly;
    }

    public void setContractor_is_readonly(int contractor_is_readonly) {
        this.contractor_is_readonly = contractor_is_readonly;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Named setNew to pair with isNew() as a boolean bean property.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }

    /**
     * For an object made with new and never read from the database, this is null until the setter
     * is called.
     */
    public Collection<ContractorAttributeListValue> getContractorAttributeListValue() {
        return contractorAttributeListValue;
    }

    public void setContractorAttributeListValue(Collection<ContractorAttributeListValue> contractorAttributeListValue) {
        this.contractorAttributeListValue = contractorAttributeListValue;
    }

    /**
     * Returns the live list, not a copy. Adding or removing items changes this attribute's
     * selection, and there is no setter to replace it.
     */
    public ArrayList<ContractorAttributeListValue> getContractorAttributeSelectedListValue() {
        return contractorAttributeSelectedListValue;
    }
}
