/*
 * Maps a row of customer_contact: a person's name and up to three each of emails, phones and
 * mobiles, linked to a customer through the customer_id column. Customer.save writes these rows,
 * setting the customer link before storing each contact.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A contact person of a customer.
 */
@DatabaseTable(tableName = "customer_contact")
public class CustomerContact implements Serializable {

    /**
     * Ids are assigned outside, not generated, so saving a contact twice with the same id updates
     * the one row.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * With foreignAutoRefresh, ORMLite loads the full customer whenever a contact is read, at the
     * cost of an extra query per contact. With no customer set, customer_id is stored as null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "customer_id")
    private Customer customer;

    @DatabaseField
    private String first_name;

    @DatabaseField
    private String last_name;

    @DatabaseField
    private String email1;

    @DatabaseField
    private String email2;

    @DatabaseField
    private String email3;

    @DatabaseField
    private String phone1;

    @DatabaseField
    private String phone2;

    @DatabaseField
    private String phone3;

    @DatabaseField
    private String mobile1;

    @DatabaseField
    private String mobile2;

    @DatabaseField
    private String mobile3;

    /**
     * ORMLite builds the rows it reads through this no-argument constructor and then sets the
     * fields.
     */
    public CustomerContact() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }
}
