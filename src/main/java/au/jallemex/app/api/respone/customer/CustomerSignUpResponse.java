/*
 * Maps a customer sign-up reply: the message type and text, contact numbers, a
 * workers_name_singular string, and a flag with its own message for when a contractor already uses
 * the same email.
 */
package au.jallemex.app.api.respone.customer;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class CustomerSignUpResponse {

    @SerializedName("type")
    private Utils.MessageType type;

    @SerializedName("msg")
    private String msg;

    /**
     * Parsed with the shared ContactNumbersResponse type; null when the key is missing.
     */
    @SerializedName("contact_numbers")
    private ContactNumbersResponse contact_numbers;

    @SerializedName("workers_name_singular")
    private String workers_name_singular;

    /**
     * Read through NumberToBooleanAdapter into a primitive, so it is false when the key is absent.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("there_is_contractor_with_same_email")
    private boolean there_is_contractor_with_same_email;

    /**
     * Read alongside the flag above; null when the server sends no such message.
     */
    @SerializedName("there_is_contractor_with_same_email_msg")
    private String there_is_contractor_with_same_email_msg;

    public Utils.MessageType getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public ContactNumbersResponse getContact_numbers() {
        return contact_numbers;
    }

    public String getWorkers_name_singular() {
        return workers_name_singular;
    }

    public boolean isThere_is_contractor_with_same_email() {
        return there_is_contractor_with_same_email;
    }

    public String getThere_is_contractor_with_same_email_msg() {
        return there_is_contractor_with_same_email_msg;
    }
}
