package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ImageOffline")
public class ImageOffline {

    @DatabaseField(id = true)
    private int id;

    public ImageOffline() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
