/*
 * Adds HomeCloud tasks for two different folders to DbManager and reads back the tasks for one of
 * them, checking that only its task returns, with its file path and cloud type homecloud.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** HomeCloud tasks kept in the database come back with their file path and cloud type. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    @Test
    public void storedTasksAreReadBackForTheirFolder() throws Exception {
        DbManager db = new DbManager(RuntimeEnvironment.getApplication());
        HcFolder folder = new HcFolder("owner", "dev1", "NAS", "f1", "/Photos");
        db.addTask(folder, "/sdcard/DCIM/Camera/p.jpg");
        db.addTask(new HcFolder("owner", "dev1", "NAS", "f2", "/Other"), "/sdcard/DCIM/Camera/q.jpg");
        List<UploadTask> tasks = null;
        // Polls up to 200 times, about two seconds, because the added tasks may not be readable
        // the moment addTask returns.
        for (int i = 0; i < 200 && (tasks == null || tasks.isEmpty()); i++) {
            Thread.sleep(10);
            tasks = db.readHcUploadTasks(folder);
        }
        // Only the task added with this folder comes back; the one added with the f2 folder is
        // left out.
        assertEquals(1, tasks.size());
        assertEquals("/sdcard/DCIM/Camera/p.jpg", tasks.get(0).getFilePath());
        assertEquals("homecloud", tasks.get(0).getCloudType());
        db.close();
    }
}
