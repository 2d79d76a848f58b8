/*
 * Checks DBSCAN.clustering on images timed in minutes after a fixed base. Shots linked by gaps of
 * up to 40 minutes must form the first cluster. A shot a day (1440 minutes) later must form a
 * second cluster holding one image, with index -2.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBSCANTest {
    private static final long MIN = 60 * 1000L;

    private static List<Image> takenAt(long... minutes) {
        List<Image> images = new LinkedList<>();
        for (long m : minutes) {
            Image image = new Image();
            // Each minute adds 60,000 ms, so 40 gives the base plus 2,400,000.
            image.createdWhen = 1588320000000L + m * MIN;
            images.add(image);
        }
        return images;
    }

    /** Neighbours of neighbours join the seed's cluster, a lone one included; a day later starts a new event. */
    @Test
    public void growsClustersAlongChainsAndLosesNoImage() {
        // For the five-image list, the first cluster must report and hold 4 images and the second
        // 1; the four-image list expects 3 and 1.
        for (List<Image> images : Arrays.asList(takenAt(0, 40, 80, 85, 1440), takenAt(0, 40, 80, 1440))) {
            int total = images.size();
            List<PhotoEvent> clusters = DBSCAN.clustering(new ArrayList<PhotoEvent>(), images);
            assertEquals(2, clusters.size());
            assertEquals(total - 1, clusters.get(0).getImageCount());
            assertEquals(total - 1, clusters.get(0).getImages().size());
            assertEquals(1, clusters.get(1).getImageCount());
            assertEquals(-2, clusters.get(1).getIndex());
        }
    }
}
