/*
 * Carries one chosen service through the new-booking flow as a serializable value. It holds the
 * service object and its name, how the service is charged, the chosen rate id and size, the price
 * before and after discount, and a free flag. It also holds lists of attributes, of attribute ids
 * to show on estimates, and of products. Each list starts empty, and the getters return the live
 * lists, so callers add to them in place. Nothing here works out a price from the size or rate;
 * prices are stored as given.
 */
package au.jallemex.app.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;

/**
 * A service chosen in the new-booking flow: the service itself, how it is charged, the chosen
 * rate and size, its answered attributes, products and the prices worked out for it.
 */
public class NewBookingServices implements Serializable {
    /**
     * For an instance to serialize, the ContractorServices, attribute and product objects held in
     * these fields must be serializable too.
     */
    private ContractorServices servicesObject;
    private String serviceName;
    private ContractorServices.ChargeBY chargeBY;
    private int selectedServiceRateID;
    private double size;
    private double price;
    private double price_before_discount;
    private boolean is_free;
    /**
     * These three lists start empty, never null, and their getters return these same instances
     * rather than copies.
     */
    private List<ContractorAttribute> serviceAttributeList = new ArrayList<>();
    private List<Integer> showInEstimateAttributeIds = new ArrayList<>();
    private List<BookingServiceProducts> bookingServiceProducts = new ArrayList<>();

    public ContractorServices getServicesObject() {
        return servicesObject;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ContractorServices.ChargeBY getChargeBY() {
        return chargeBY;
    }

    public int getSelectedServiceRateID() {
        return selectedServiceRateID;
    }

    public double getSize() {
        return size;
    }

    public double getPrice() {
        return price;
    }

    public double getPrice_before_discount() {
        return price_before_discount;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public List<ContractorAttribute> getServiceAttributeList() {
        return serviceAttributeList;
    }

    public List<Integer> getShowInEstimateAttributeIds() {
        return showInEstimateAttributeIds;
    }

    public List<BookingServiceProducts> getBookingServiceProducts() {
        return bookingServiceProducts;
    }

    public void setServicesObject(ContractorServices servicesObject) {
        this.servicesObject = servicesObject;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setChargeBY(ContractorServices.ChargeBY chargeBY) {
        this.chargeBY = chargeBY;
    }

    public void setSelectedServiceRateID(int selectedServiceRateID) {
        this.selectedServiceRateID = selectedServiceRateID;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPrice_before_discount(double price_before_discount) {
        this.price_before_discount = price_before_discount;
    }
}
