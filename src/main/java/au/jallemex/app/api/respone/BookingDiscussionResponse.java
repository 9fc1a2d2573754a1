package au.jallemex.app.api.respone;

import java.io.Serializable;

/**
 * Discussion of a booking, handed to the discussion screen as an intent extra; no member is read yet.
 */
public class BookingDiscussionResponse implements Serializable {

}
