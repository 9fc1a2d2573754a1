package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.QuestionForms;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-update-booking-questions: the question forms, each with its questions and their options.
 */
public class UpdateBookingQuestionsResponse {

    @SerializedName("result")
    private ArrayList<QuestionForms> result;

    public ArrayList<QuestionForms> getResult() {
        return result;
    }
}
