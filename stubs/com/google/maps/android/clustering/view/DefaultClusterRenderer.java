// Stand-in for android-maps-utils' DefaultClusterRenderer: one marker per item, made from the item and onBeforeClusterItemRendered; renderItems is the stand-in's own.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> rendered = new HashMap<>();

    /**
     * The context and map are ignored here; the library's renderer uses them to build icons and
     * draw on the map.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    public void renderItems(Collection<T> items) {
        clusterManager.getMarkerCollection().clear();
        rendered.clear();
        for (T item : items) {
            MarkerOptions options = new MarkerOptions().position(item.getPosition())
                    .title(item.getTitle()).snippet(item.getSnippet());
            onBeforeClusterItemRendered(item, options);
            rendered.put(clusterManager.getMarkerCollection().addMarker(options), item);
        }
    }

    public T getClusterItem(Marker marker) {
        return rendered.get(marker);
    }
}
