/*
 * Tests the two tile overlays that colour a ride, by speed band and by roll. ride() builds points
 * along one latitude, 0.001 degrees of longitude apart. colourOfLeg() projects a leg's midpoint to
 * zoom-15 pixels, asks the provider for the tile that holds it and reads that pixel. Each test
 * compares the pixels with the overlay's own colour table, so it checks which band a leg falls in,
 * not particular colours. Native graphics mode makes the tiles really drawn and decodable.
 */
package supportUI;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.projection.SphericalMercatorProjection;

import entities.Point;
import entities.User;

import it.syneno.HomeFixtures;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map tiles that colour a ride by speed band or by roll, drawn as the map asks for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoredPolylineTileOverlayTest {
    /**
     * At zoom 15 the world is 256 × 2^15 = 8,388,608 units wide, so a 0.001-degree leg spans about
     * 23 units times density, and its midpoint lies well inside the stroke.
     */
    private static final int ZOOM = 15;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Point> points = new ArrayList<>();

    /** Six points going east, a pair for each value: each pair's leg is drawn in that value's colour. */
    private void ride(int... values) {
        HomeFixtures.session().currentUser = new User();
        for (int i = 0; i < values.length; i++) {
            Point p = new Point();
            p.setLatitude(45.0);
            p.setLongitude(9.0 + 0.001 * i);
            // The points are 10 s apart. Speed and roll take the same value, so one ride serves
            // both tests.
            p.setTimestamp(i * 10_000L);
            p.setSpeed(values[i]);
            p.setRoll(values[i]);
            points.add(p);
        }
    }

    /** The colour the map shows in the middle of the leg from point i to point i + 1. */
    private int colourOfLeg(TileProvider tiles, int i) {
        float density = context.getResources().getDisplayMetrics().density;
        // Tiles are 256 dp wide, so their size in pixels scales with screen density.
        int tileSize = (int) (256 * density);
        // Projects the midpoint between points i and i + 1 into a 256-unit world. Scaling by
        // density and 2^15 gives its pixel position in the zoomed world.
        com.google.maps.android.geometry.Point world = new SphericalMercatorProjection(256).toPoint(new LatLng(45.0, 9.0 + 0.001 * (i + 0.5)));
        double x = world.x * density * Math.pow(2, ZOOM);
        double y = world.y * density * Math.pow(2, ZOOM);
        // Integer division picks the tile's column and row, and the remainder is the pixel inside
        // that tile. For example, x = 1000.5 with 256-pixel tiles gives column 3 and pixel 232.
        Tile tile = tiles.getTile((int) (x / tileSize), (int) (y / tileSize), ZOOM);
        Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        return image.getPixel((int) (x % tileSize), (int) (y % tileSize));
    }

    @Test
    public void speedTilesColourEachLegByItsSpeedBand() {
        ride(20, 20, 100, 100, 130, 130);
        TileProvider tiles = new ColoredPolylineVelocityTileOverlay<Point>(context, () -> points);
        int[] colours = ColoredPolylineVelocityTileOverlay.getSpeedColors(context);

        // Only legs 0, 2 and 4 are checked, since each joins two points of the same value; speeds
        // 20, 100 and 130 must fall in table entries 0, 2 and 3.
        assertEquals(colours[0], colourOfLeg(tiles, 0));
        assertEquals(colours[2], colourOfLeg(tiles, 2));
        assertEquals(colours[3], colourOfLeg(tiles, 4));
    }

    @Test
    public void rollTilesColourEachLegByItsLean() {
        // Rolls of -5, 25 and -40 must map to entries 0, 2 and 3 of the roll overlay's table.
        ride(-5, -5, 25, 25, -40, -40);
        TileProvider tiles = new ColoredPolylineRollTileOverlay<Point>(context, () -> points);
        int[] colours = ColoredPolylineRollTileOverlay.getSpeedColors(context);

        assertEquals(colours[0], colourOfLeg(tiles, 0));
        assertEquals(colours[2], colourOfLeg(tiles, 2));
        assertEquals(colours[3], colourOfLeg(tiles, 4));
    }
}
