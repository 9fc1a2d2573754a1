/*
 * Gson adapter that turns the server's mixed flag encodings into a Boolean on read and writes a
 * flag back as a number.
 */
package au.jallemex.app.api.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a flag the server sends as 0/1, "0"/"1" or true/false. Null reads as false.
 */
public class NumberToBooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Writes 1 or 0 rather than a JSON boolean, so true round-trips as 1 and reads back as
            // true.
            out.value(value ? 1 : 0);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any non-zero number is true: 2 and 0.5 give true, while 0 and 0.0 give false.
                return in.nextDouble() != 0;
            case STRING:
                String value = in.nextString().trim();
                // Only "1", or "true" in any letter case, counts as true after trimming, so " 1 "
                // is true while "2" or "yes" is false.
                return value.equals("1") || value.equalsIgnoreCase("true");
            case NULL:
                in.nextNull();
                return false;
            default:
                // Arrays and objects are consumed whole so the reader stays in step for the next
                // field, then count as false.
                in.skipValue();
                return false;
        }
    }
}
