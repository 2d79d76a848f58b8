// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.GetResizedPhotoHelper (not on Maven Central): fetches a photo's
// thumbnail from the web relay (size 0 full, 1 up to 100 px, 2 up to 50, 3 up to 640, 4 up to 150).
package net.yostore.aws.api.helper;

import android.graphics.Bitmap;
import java.io.IOException;
import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.exception.APIException;

public class GetResizedPhotoHelper {
    private final long id;
    private final int size;

    public GetResizedPhotoHelper(long id, int size) {
        this.id = id;
        this.size = size;
    }

    public Bitmap process(ApiConfig cfg) throws APIException, IOException {
        return GetVideoSnapshotHelper.image(cfg, "/webrelay/getresizedphoto/", "pfd=" + id + ",size=" + size + ",pv=true");
    }
}
