/*
 * Defines an ORMLite table whose rows hold only an int primary key, which the caller sets because
 * the database does not generate it.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BookingMultipleDaysSubworker")
public class BookingMultipleDaysSubworker {

    @DatabaseField(id = true)
    private int id;

    public BookingMultipleDaysSubworker() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
