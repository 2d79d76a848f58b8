// Stand-in for the web-storage SDK's net.yostore.aws.api.helper.GetVideoSnapshotHelper (not on Maven Central): fetches a video's
// snapshot from the web relay.
package net.yostore.aws.api.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.BaseApi;
import net.yostore.aws.api.entity.ApiCookies;
import net.yostore.aws.api.exception.APIException;
import net.yostore.utility.Base64;

public class GetVideoSnapshotHelper {
    private final long id;

    public GetVideoSnapshotHelper(long id) {
        this.id = id;
    }

    public Bitmap process(ApiConfig cfg) throws APIException, IOException {
        return image(cfg, "/webrelay/getvideosnapshot/", "fi=" + id + ",pv=false");
    }

    static Bitmap image(ApiConfig cfg, String api, String header) throws APIException, IOException {
        byte[] data = BaseApi.send(cfg.webRelay, api + cfg.token + "/" + Base64.encodeToBase64String(header)
                + ".jpg?dis=" + ApiCookies.sid + "&ecd=1", null);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) throw new APIException(999, "reply is no image");
        return bmp;
    }
}
