/*
 * Maps the CustomerCustomFieldValues table with ORMLite; each row keeps only an integer id,
 * assigned by the caller rather than generated.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CustomerCustomFieldValues")
public class CustomerCustomFieldValues {

    @DatabaseField(id = true)
    private int id;

    public CustomerCustomFieldValues() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
