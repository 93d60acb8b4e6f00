// Stand-in for android-maps-utils' Cluster (a group of items; the stand-in never groups, so it stays a bare type).
package com.google.maps.android.clustering;

/**
 * The library's Cluster has getPosition, getItems and getSize; this one is empty.
 */
public interface Cluster<T extends ClusterItem> {
}
