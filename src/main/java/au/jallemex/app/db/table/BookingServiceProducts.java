/*
 * Maps one product line of a booking service to an ORMLite table. It holds the product and
 * catalogue id, cost, quantity, sale price, subtotal, discount, markup and tax rate. The class
 * only stores and returns these values and computes no price, so the subtotal, discount and tax
 * fields hold whatever the caller set. Each row points to its BookingService through
 * booking_service_id.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A product used on a booking service (is_custom 1: named by hand; 0: from the catalogue).
 */
@DatabaseTable(tableName = "booking_service_products")
public class BookingServiceProducts implements Serializable {

    /**
     * The database assigns the id on insert, so a new object holds 0 until it is created.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Only the BookingService's id is stored. Without foreignAutoRefresh, a row read back has a
     * BookingService with just its id filled in.
     */
    @DatabaseField(foreign = true, columnName = "booking_service_id")
    private BookingService bookingService;

    @DatabaseField
    private String product;

    @DatabaseField
    private int productID;

    @DatabaseField
    private double productCost;

    @DatabaseField
    private double quantity;

    @DatabaseField
    private double sale_price;

    @DatabaseField
    private double subTotal;

    @DatabaseField
    private double discount;

    /**
     * Stored and returned as the caller gives it. Nothing in this class checks the text, and it
     * does not affect the discount value here.
     */
    @DatabaseField
    private String discountType;

    @DatabaseField
    private double markup;

    /**
     * Free text like discountType; this class applies no markup calculation with it.
     */
    @DatabaseField
    private String markup_type;

    /**
     * Kept as an int column, not a boolean. The values 1 and 0 carry the meaning given in the
     * class comment.
     */
    @DatabaseField
    private int is_custom;

    @DatabaseField
    private int tax_rate_id;

    /**
     * Stored beside tax_rate_id. This class never looks the rate up from the id, so keeping the
     * two in step is up to the caller.
     */
    @DatabaseField
    private double tax_rate_value;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows.
     */
    public BookingServiceProducts() {
    }

    public int getId() {
        return id;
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

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public double getProductCost() {
        return productCost;
    }

    public void setProductCost(double productCost) {
        this.productCost = productCost;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getSale_price() {
        return sale_price;
    }

    public void setSale_price(double sale_price) {
        this.sale_price = sale_price;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public double getMarkup() {
        return markup;
    }

    public void setMarkup(double markup) {
        this.markup = markup;
    }

    public String getMarkup_type() {
        return markup_type;
    }

    public void setMarkup_type(String markup_type) {
        this.markup_type = markup_type;
    }

    public int getIs_custom() {
        return is_custom;
    }

    public void setIs_custom(int is_custom) {
        this.is_custom = is_custom;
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
}
