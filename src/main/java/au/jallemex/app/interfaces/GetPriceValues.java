package au.jallemex.app.interfaces;

import au.jallemex.customer.response.CustomerAttributesPricesResponse;

/**
 * Receives the prices the server computed for a service's attributes.
 */
public interface GetPriceValues {
    void getPriceValues(CustomerAttributesPricesResponse customerAttributesPricesResponse);
}
