/*
 * Maps the CustomerCustomField table with ORMLite; each row holds only an integer id, set by the
 * caller and not generated.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CustomerCustomField")
public class CustomerCustomField {

    @DatabaseField(id = true)
    private int id;

    public CustomerCustomField() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
