package au.jallemex.app.api.respone;


/**
 * Address of a customer primary field value; the app reads no member of it yet.
 */
public class CustomerProperitiesAddress {

}
