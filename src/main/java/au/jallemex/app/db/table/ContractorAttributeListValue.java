/*
 * Maps one row of the ContractorAttributeListValue table with ORMLite annotations. Each column has
 * a plain getter and setter, and the parent attribute is held as a foreign reference.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One choice of a list attribute (dropdown, set, multiselect). A value with is_cancel_others 1
 * clears the other choices when picked.
 */
@DatabaseTable(tableName = "ContractorAttributeListValue")
public class ContractorAttributeListValue implements Serializable {

    /**
     * The id is assigned from outside rather than generated, so two values given the same id map
     * to one row.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * Stored as the attribute's id in contractor_attribute_id. Without foreignAutoRefresh, a
     * loaded value holds only that id. The transient keyword keeps the attribute out of Java
     * serialization, so a deserialized copy has it null.
     */
    @DatabaseField(foreign = true, columnName = "contractor_attribute_id")
    private transient ContractorAttribute contractorAttribute;

    @DatabaseField
    private String attribute_value;

    @DatabaseField
    private double cost;

    /**
     * Kept as an int, not a boolean; the class comment gives 1 as the value that clears the other
     * choices.
     */
    @DatabaseField
    private int is_cancel_others;

    public ContractorAttributeListValue() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ContractorAttribute getContractorAttribute() {
        return contractorAttribute;
    }

    public void setContractorAttribute(ContractorAttribute contractorAttribute) {
        this.contractorAttribute = contractorAttribute;
    }

    public String getAttribute_value() {
        return attribute_value;
    }

    public void setAttribute_value(String attribute_value) {
        this.attribute_value = attribute_value;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public int getIs_cancel_others() {
        return is_cancel_others;
    }

    public void setIs_cancel_others(int is_cancel_others) {
        this.is_cancel_others = is_cancel_others;
    }
}
