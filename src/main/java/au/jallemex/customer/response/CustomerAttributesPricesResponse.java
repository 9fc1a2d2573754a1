/*
 * Gson model of a price reply: total_price as text and, under result, a list of entries that each
 * give an attribute id and its ContractorAttribute.ViewTypeContractor type. A key missing from the
 * JSON leaves its field null, or 0 for attribute_id.
 */
package au.jallemex.customer.response;

import au.jallemex.app.db.table.ContractorAttribute;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

public class CustomerAttributesPricesResponse {

    /**
     * Kept as text, so callers parse it before doing any arithmetic.
     */
    @SerializedName("total_price")
    private String total_price;

    @SerializedName("result")
    private Result result;

    public String getTotal_price() {
        return total_price;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("attributes_prices_app")
        private ArrayList<AttributesPricesApp> attributes_prices_app;

        public ArrayList<AttributesPricesApp> getAttributes_prices_app() {
            return attributes_prices_app;
        }
    }

    public static class AttributesPricesApp {

        @SerializedName("attribute_id")
        private int attribute_id;

        @SerializedName("contractor_attribute_type")
        private ContractorAttribute.ViewTypeContractor viewTypeContractor;

        public int getAttribute_id() {
            return attribute_id;
        }

        public ContractorAttribute.ViewTypeContractor getViewTypeContractor() {
            return viewTypeContractor;
        }
    }
}
