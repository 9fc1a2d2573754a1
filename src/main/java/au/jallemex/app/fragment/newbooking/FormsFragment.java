package au.jallemex.app.fragment.newbooking;

import androidx.fragment.app.Fragment;

import au.jallemex.app.db.table.UpdateBookingAnswer;

import java.util.HashMap;

/**
 * The forms page of a new booking: the answers given to the booking's questions, keyed by question
 * id. The question adapters read and fill this map.
 */
public class FormsFragment extends Fragment {

    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
}
