package com.teltario.photoclusteringservice;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class DBSCAN {


    /**
     * Empties `images` and grows `existingClusters` in place, then returns that same list. New
     * clusters get indexes -1, -2, … so later code can tell them from stored rows, which have
     * non-negative ids.
     */
    public static  List<PhotoEvent> clustering(List<PhotoEvent> existingClusters, List<Image> images) {

        int newPhotoEventIndex = -1;
        while(!images.isEmpty()) {
            // Take the first image and skip it if it was already visited
            Image aImage = images.remove(0);
            if (aImage.visited) {
                continue;
            }

            aImage.visited = true;

            // check for neighbors
            List<Image> neighbors = getNeighbors(aImage, images);

            // The seed is appended after its neighbors, so `neighbors` is never empty past this
            // point.
            neighbors.add(aImage);
            PhotoEvent cluster = getClosestCluster(existingClusters, aImage);

            if (cluster == null) {
                cluster = new PhotoEvent(newPhotoEventIndex--);
            }

            cluster.addAllImages(neighbors);

            if (neighbors.size() > 0) {
                // Any more neighbors add them in
                for (int neighborIndex=0; neighbors.size() > neighborIndex; neighborIndex++) {
                    Image neighbor = neighbors.get(neighborIndex);
                    if (neighbor.visited) {
                        continue;
                    }
                    neighbor.visited = true;
                    List<Image> neighborOfNeighbor = getNeighbors(neighbor, images);
                    // A neighbor's own neighbors are merged only when there are at least two of
                    // them; otherwise they go back to be clustered on their own.
                    if (neighborOfNeighbor.size() > 1) {
                        cluster.addAllImages(neighborOfNeighbor);
                    } else {
                        images.addAll(0, neighborOfNeighbor);
                    }
                }
                // Keeps an existing cluster from being listed twice when it absorbs several seeds.
                if (!existingClusters.contains(cluster)) {
                    existingClusters.add(cluster);
                }
            } else {
                Log.w(DBSCAN.class.getName(), "Noise photo?");
            }
        }
        return existingClusters;
    }

    /**
     * Scans only the leading run of `images` that is SAME_EVENT with `image`, and stops at the
     * first mismatch, so the result depends on the list's order. Matches are removed from
     * `images` and left unvisited, so that the caller expands each of them in turn.
     */
    private static  List<Image> getNeighbors(Image image, List<Image> images) {
        List<Image> neighbors = new LinkedList<>();
        for (int i=0; i < images.size() ; i++) {
            Image otherImage = images.get(i);
            Image.IMAGE_RELATION relation = image.checkRelatioWith(otherImage);
            if (relation != Image.IMAGE_RELATION.SAME_EVENT) {
                break;
            } else {
                neighbors.add(otherImage);
            }
        }


        images.removeAll(neighbors);
        return neighbors;
    }
    /**
     * Time-range containment is tried on every cluster before the looser inclusion check. The
     * first match in list order wins, and null means a new cluster is needed.
     */
    private static  PhotoEvent getClosestCluster(List<PhotoEvent> clusters, Image image) {
        if (clusters.isEmpty()) {
            return null;
        }
        for (PhotoEvent event:clusters) {
            if (event.getStartTime() <= image.createdWhen && event.getEndTime() >= image.createdWhen) {
                return event; // the image falls into the time boundary of this event
            }

        }

        for (PhotoEvent clust:clusters) {
            if (clust.chekcShouldIncludeImage(image)) {
                return clust;
            }
        }

        return null;
    }
}
