package au.jallemex.app.api.respone;

import au.jallemex.app.db.table.ImageTag;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * Reply of save-image-tags: the company's photo tags, stored locally by RequestWrapper.saveImageTags.
 */
public class ImageTagsResponse {

    @SerializedName("image_tags")
    private ArrayList<ImageTag> image_tags;

    public ArrayList<ImageTag> getImage_tags() {
        return image_tags;
    }
}
