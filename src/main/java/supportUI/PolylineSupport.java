/*
 * Defines the point interfaces the tile overlays read, plus a mutable point that holds tile-pixel
 * coordinates.
 */
package supportUI;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

import java.util.List;

public class PolylineSupport {
    public interface PointCollection<T extends PointHolder> {
        public List<T> getPoints();
    }

    public static interface PointHolder {
        long getTimestamp();
        LatLng getLatLng();

        int getRoll();

        int getSpeed();
    }

    public static class MutPoint {
        public double x;
        public double y;

        /**
         * Converts a world point to pixels within one tile. For world x 200, scale 4, tile 1 and
         * size 512: 800 - 512 = 288.
         */
        public MutPoint set(Point point, float scale, int tx, int ty, int tileDimension) {
            this.x = (point.x * scale - tx * tileDimension);
            this.y = (point.y * scale - ty * tileDimension);
            return this;
        }
    }
}
