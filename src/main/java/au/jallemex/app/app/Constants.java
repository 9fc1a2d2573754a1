package au.jallemex.app.app;

import au.jallemex.app.db.table.User;

public class Constants {
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String COMPANY_ID = "1";
    public static final String COUNTRY_CODE = "+61";
    public static final String COUNTRY_NAME_CODE = "AU";

    // Attachment folders on the files server; the customer settings may replace them.
    public static String IMAGE_ATTACHMENT = "images/";
    public static String COMPANY_IMAGE_ATTACHMENT = "company_images/";
    public static String AUDIO_ATTACHMENT = "audio/";
    public static String FILES_ATTACHMENT = "files/";
    public static String USER_ATTACHMENT = "users/";
    public static String CUSTOMERS_PIC_ATTACHMENT = "customers/";
    public static String CUSTOMER_PROPERTY_ATTACHMENT = "customer_properties/";

    public static String COMPANY_NAME;

    /** Takes the company name of the user who is logged in. */
    public static void setCompanyName() {
        User user = MainApplication.getLoginUser();
        COMPANY_NAME = user == null ? null : user.getCompany_name();
    }
}
