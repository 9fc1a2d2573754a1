/*
 * Holds one editable contact number: its text, whether it is a mobile, phone or fax number, its
 * country code, and an error flag with a message. All fields are plain mutable state. The
 * constructor sets every field except the message, which starts as an empty string.
 */
package au.jallemex.app.entities;

/**
 * One row of the contact numbers editor: a mobile, phone or fax number with its country code,
 * and the server's complaint about it, if any.
 */
public class ContactNumber {

    public enum Type {
        MOBILE, PHONE, FAX
    }

    private String number;
    private Type type;
    private String country_code;
    /**
     * Set separately from errorMsg; nothing in this class keeps the two in step.
     */
    private boolean hasError;
    /**
     * Empty by default, so reading it never yields null unless setErrorMsg is given null.
     */
    private String errorMsg = "";

    public ContactNumber(String number, Type type, String country_code, boolean hasError) {
        this.number = number;
        this.type = type;
        this.country_code = country_code;
        this.hasError = hasError;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
