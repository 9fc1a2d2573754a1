/*
 * Maps a customer row and its contacts with ORMLite. The flat columns hold the name, up to three
 * each of emails, phones and mobiles, and a split street address. Contacts live in the
 * customer_contact table and reach this object through a lazy foreign collection. The
 * package-level save writes a customer and then each of its contacts, pointing each contact back
 * at the customer so its customer_id column is filled, which means a contact is always written
 * after its customer.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The customer of a booking, with their contacts.
 */
@DatabaseTable(tableName = "customer")
public class Customer implements Serializable {

    /**
     * Ids are not generated, so createOrUpdate in save updates the existing row when the id is
     * already stored and inserts otherwise.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String first_name1;

    @DatabaseField
    private String last_name1;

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

    @DatabaseField
    private String customer_type;

    @DatabaseField
    private String country;

    @DatabaseField
    private String unit_lot_number;

    @DatabaseField
    private String street_number;

    @DatabaseField
    private String street_address;

    @DatabaseField
    private String suburb;

    @DatabaseField
    private String postcode;

    /**
     * Not a column of customer. For a row read from the database, ORMLite fills this with a
     * collection that queries customer_contact when iterated. An object built elsewhere may carry
     * a plain collection instead, which save copies out.
     */
    @ForeignCollectionField(eager = false)
    private Collection<CustomerContact> customerContacts;

    public Customer() {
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

    public String getFirst_name1() {
        return first_name1;
    }

    public void setFirst_name1(String first_name1) {
        this.first_name1 = first_name1;
    }

    public String getLast_name1() {
        return last_name1;
    }

    public void setLast_name1(String last_name1) {
        this.last_name1 = last_name1;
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

    public String getCustomer_type() {
        return customer_type;
    }

    public void setCustomer_type(String customer_type) {
        this.customer_type = customer_type;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    public String getStreet_number() {
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public Collection<CustomerContact> getCustomerContacts() {
        return customerContacts;
    }

    public void setCustomerContacts(Collection<CustomerContact> customerContacts) {
        this.customerContacts = customerContacts;
    }

    /**
     * Stores the customer with the contacts it carries (from the server).
     */
    static void save(Customer customer) throws SQLException {
        // The contacts are snapshotted into a list before the customer row is written, so the loop
        // uses the collection as it was handed in. A null collection skips the contact step
        // entirely.
        List<CustomerContact> contacts = customer.customerContacts == null ? null : new ArrayList<>(customer.customerContacts);
        // The customer is written first. An SQLException here stops before any contact is written
        // and passes to the caller.
        MainApplication.customerDao.createOrUpdate(customer);
        if (contacts != null) {
            for (CustomerContact contact : contacts) {
                // Setting the back reference is what fills customer_id; without it, a contact
                // would be stored with no link to this customer. Contacts already stored but
                // absent from the list are not removed.
                contact.setCustomer(customer);
                // Each contact is inserted or updated by its own id. No transaction wraps the
                // loop, so a failure part way leaves the customer and the earlier contacts
                // written.
                MainApplication.customerContactDao.createOrUpdate(contact);
            }
        }
    }
}
