/*
 * Gson fills result from the reply's "result" array, and getResult returns that same list. The
 * list is null when the server omits the key.
 */
package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.RejectQuestions;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of get-all-reject-questions: the company's reject questions.
 */
public class RejectQuestionsResponse {

    @SerializedName("result")
    private ArrayList<RejectQuestions> result;

    public ArrayList<RejectQuestions> getResult() {
        return result;
    }
}
