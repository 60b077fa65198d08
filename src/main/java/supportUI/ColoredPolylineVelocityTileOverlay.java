/*
 * Draws a point trail as a Google Maps raster tile overlay and colors each stretch by the speed
 * stored on its points. Speeds fall into four bands given by the Ride range limits, and
 * miles-based users get their own limits. The constructor records the current user's unit in a
 * static field, so all instances share the unit set by the last one built. It then caches the
 * projected points, midpoints and per-segment speeds. getTile renders those caches into a fresh
 * transparent bitmap through renderTrail, which places the points in tile pixels with MutPoint.set
 * and colors them with getSpeedProportion and interpolateColor. The bitmap is returned as a PNG.
 */
package supportUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import entities.Ride;
import entities.User;

import it.syneno.app.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

import supportUI.PolylineSupport.MutPoint;
import supportUI.PolylineSupport.PointCollection;
import supportUI.PolylineSupport.PointHolder;
import tools.manager.SessionManager;

public class ColoredPolylineVelocityTileOverlay<T extends PointHolder> implements TileProvider

{

    public static final double LOW_SPEED_CLAMP_MpS = 0.0; // in m/s
    public static final double LOW_SPEED_CLAMP_KMpH = 0.0; // in km/h

    /**
     * 51 km/h divided by 3.6 gives this value in m/s.
     */
    public static final double HIGH_SPEED_CLAMP_MpS = 14.166666666666666; // in m/s
    public static final double HIGH_SPEED_CLAMP_KMH = 51; // in km/h

    /**
     * Static and therefore shared: every overlay's getSpeedProportion reads whatever value was
     * written here last.
     */
    public static int unitOfMEasurement = User.UnitOfMeasurement.km;


    protected final Context context;
    protected final PointCollection<T> pointsCollection;
    protected LatLng[] trailLatLngs;
    protected Point[] projectedPts;
    protected Point[] projectedPtMids;
    protected double[] speeds;

    /**
     * The array index equals the band returned by getSpeedProportion, 0 through 3.
     */
    public static int[] getSpeedColors(Context context) {
        return new int[]{
                context.getResources().getColor(R.color.colorBatteryGreen),
                context.getResources().getColor(R.color.colorAccent),
                context.getResources().getColor(R.color.colorBatteryOrange),
                context.getResources().getColor(R.color.colorBatteryRed)};
    }


    protected final int[] speedColors;

    protected final float density;

    protected final SphericalMercatorProjection projection;
    protected final int tileDimension;

    public static final int BASE_TILE_SIZE = 256;


    /**
     * Returns band 0 to 3 by comparing the speed against three ascending limits, each of them
     * inclusive. For miles the speed is divided by 1.609 and checked against the miles limits, so
     * 80 becomes about 49.7 before the comparison. A speed exactly equal to the urban limit still
     * lands in band 0, and anything above the main limit lands in band 3.
     */
    public static int getSpeedProportion(double speed) {
        double sinistraLimit = Ride.RangeKm.urban;
        double centralLimit = Ride.RangeKm.secondary;
        double destraLimit = Ride.RangeKm.main;

        if (unitOfMEasurement == User.UnitOfMeasurement.miles) {
            sinistraLimit = Ride.RangeMiles.urban;
            centralLimit = Ride.RangeMiles.secondary;
            destraLimit = Ride.RangeMiles.main;
            speed = speed / 1.609;
        }

        if (speed <= sinistraLimit) {
            return 0;
        } else if (speed <= centralLimit) {
            return 1;
        } else if (speed <= destraLimit) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Takes no blend between colors: the proportion is truncated to an index, and values at or
     * past the array length clamp to the last color.
     */
    public static int interpolateColor(int[] colors, float proportion) {
        if (proportion >= colors.length) {
            return colors[colors.length - 1];
        } else {
            return colors[(int) proportion];
        }
    }

    public ColoredPolylineVelocityTileOverlay(Context context, PointCollection pointsCollection) {
        // Writes the shared unit before anything else. This requires a current user in the
        // session, whose unit then applies to every instance.
        unitOfMEasurement = SessionManager.getInstance(context).currentUser.getUnitOfMeasurement();
        this.context = context;
        this.pointsCollection = pointsCollection;
        speedColors = getSpeedColors(context);
        density = context.getResources().getDisplayMetrics().density;
        // Tiles follow screen density; density 3 gives 768-pixel tiles.
        tileDimension = (int) (BASE_TILE_SIZE * density);
        projection = new SphericalMercatorProjection(256);
        calculatePointsAndSpeeds();
    }

    /**
     * Rebuilds every cache from the present point list. Call it again after the list changes,
     * since renderTrail indexes these arrays by the list's live size.
     */
    public void calculatePointsAndSpeeds() {
        trailLatLngs = new LatLng[pointsCollection.getPoints().size()];
        projectedPts = new Point[pointsCollection.getPoints().size()];
        // A trail of n points has n - 1 segments; the clamp stops an empty list from requesting
        // length -1.
        projectedPtMids = new Point[Math.max(pointsCollection.getPoints().size() - 1, 0)];
        speeds = new double[Math.max(pointsCollection.getPoints().size() - 1, 0)];

        List<T> pts = pointsCollection.getPoints();

        for (int i = 0; i < pts.size(); i++) {
            PointHolder curPoint = pts.get(i);
            LatLng curLatLng = curPoint.getLatLng();
            trailLatLngs[i] = curLatLng;
            Point p = projection.toPoint(curLatLng);
            projectedPts[i] = p;
            if (i > 0) {
                // The midpoint comes from a spherical interpolation halfway between the two points
                // and only then is projected.
                LatLng midLatLng = SphericalUtil.interpolate(pts.get(i - 1).getLatLng(), curLatLng, 0.5);
                projectedPtMids[i - 1] = projection.toPoint(midLatLng);
                PointHolder prevPoint = pts.get(i - 1);
                double speed = curPoint.getSpeed();
                // A segment stores its end point's speed, so speeds[0] is the second point's
                // speed.
                speeds[i - 1] = speed;
            }
        }
    }

    /**
     * Overrides the Maps TileProvider callback; x and y index the tile at this zoom.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        //renders the color strips, based on speed

        Bitmap b = Bitmap.createBitmap(tileDimension, tileDimension, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Matrix shaderMat = new Matrix();

        Paint trailPaint = new Paint();
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(3 * density);
        trailPaint.setStrokeCap(Paint.Cap.BUTT);
        trailPaint.setStrokeJoin(Paint.Join.ROUND);
        trailPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The gradient spans one unit along x with all four band colors evenly spaced. The
        // matrix-taking drawLine repositions it through shaderMat.
        Shader shader = new LinearGradient(0, 0, 1, 0, speedColors, null, Shader.TileMode.CLAMP);
        trailPaint.setShader(shader);
        trailPaint.getShader().setLocalMatrix(shaderMat);

        Paint colorPaint = new Paint();
        colorPaint.setStyle(Paint.Style.STROKE);
        colorPaint.setStrokeWidth(3 * density);
        colorPaint.setStrokeCap(Paint.Cap.BUTT);
        colorPaint.setStrokeJoin(Paint.Join.ROUND);
        colorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The pixel scale is density × 2^zoom. At density 2 and zoom 4 it is 32, so world x 10
        // maps to pixel 320 before the tile offset is removed.
        renderTrail(c, shaderMat, trailPaint, colorPaint, (float) (density * Math.pow(2, zoom)), x, y);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return new Tile(tileDimension, tileDimension, stream.toByteArray());
    }

    /**
     * Uses three layouts. One point becomes a dot, two points become a solid line colored by
     * speeds[0], and anything else is drawn per segment with gradients. An empty list reaches the
     * loop with bound -1 and draws nothing.
     */
    public void renderTrail(Canvas canvas, Matrix shaderMat, Paint trailPaint, Paint colorPaint, float scale, int tx, int ty) {
        List<T> pts = pointsCollection.getPoints();

        MutPoint pt1 = new MutPoint();
        MutPoint pt2 = new MutPoint();
        MutPoint pt1Start = new MutPoint();
        MutPoint pt1Mid = new MutPoint();
        MutPoint pt2End = new MutPoint();

        // With no segment, a lone point is colored as if its speed were 0. The dot's radius is
        // half the stroke width, and the style returns to STROKE after drawing.
        if (pts.size() == 1) {
            pt1.set(projectedPts[0], scale, tx, ty, tileDimension);
            float ratio = getSpeedProportion(0);
            colorPaint.setStyle(Paint.Style.FILL);
            colorPaint.setColor(interpolateColor(speedColors, ratio));
            canvas.drawCircle((float) pt1.x, (float) pt1.y, colorPaint.getStrokeWidth() / 2, colorPaint);
            colorPaint.setStyle(Paint.Style.STROKE);
        } else if (pts.size() == 2) {
            pt1.set(projectedPts[0], scale, tx, ty, tileDimension);
            pt2.set(projectedPts[1], scale, tx, ty, tileDimension);
            float ratio = getSpeedProportion(speeds[0]);
            drawLine(canvas, colorPaint, pt1, pt2, ratio);
        } else {
            // Per segment, a dot in the end point's band color is drawn first and the segment line
            // over it. Speeds are read from the points here, not from the speeds cache.
            for (int i = 0; i < pts.size() - 1; i++) {
                pt1.set(projectedPts[i], scale, tx, ty, tileDimension);
                pt2.set(projectedPts[i + 1], scale, tx, ty, tileDimension);

                pt1Mid.set(projectedPtMids[i], scale, tx, ty, tileDimension);

                double speed1 = pts.get(i).getSpeed();
                double speed2 = pts.get(i + 1).getSpeed();
                float ratio1 = getSpeedProportion(speed1);
                float ratio2 = getSpeedProportion((speed1 + speed2) / 2f);
                float ratio3 = getSpeedProportion(speed2);

                colorPaint.setStyle(Paint.Style.FILL);
                // The width is reset each pass so the dot radius stays 1.5 × density.
                colorPaint.setStrokeWidth(3 * density);
                colorPaint.setColor(interpolateColor(speedColors, ratio3));
                canvas.drawCircle((float) pt2.x, (float) pt2.y, colorPaint.getStrokeWidth() / 2, colorPaint);
                colorPaint.setStyle(Paint.Style.STROKE);

                Paint linePaint;

                linePaint = new Paint();
                linePaint.setAntiAlias(true);
                linePaint.setStrokeWidth(3 * density);
                linePaint.setStyle(Paint.Style.STROKE);

                linePaint.setColor(interpolateColor(speedColors, ratio2));

                int[] colors = new int[3];
                colors[0] = interpolateColor(speedColors, ratio1);
                colors[1] = interpolateColor(speedColors, ratio2);
                colors[2] = interpolateColor(speedColors, ratio3);

                // The stops run from the start point's band color, through the band of the two
                // speeds' average, to the end point's band color. For speeds of 10 and 60, the
                // middle stop uses the band for 35.
                Shader shader = new LinearGradient((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, colors, null, Shader.TileMode.CLAMP);
                linePaint.setShader(shader);

                canvas.drawLine((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, linePaint);
            }
        }
    }

    /**
     * Maps the unit gradient so that startRatio lands on pt1 and endRatio on pt2, then draws with
     * trailPaint.
     */
    public void drawLine(Canvas canvas, Matrix shaderMat, Paint trailPaint, Paint colorPaint, MutPoint pt1, MutPoint pt2, float startRatio, float endRatio) {
        // Equal ratios would make the scale below 1/0, so the single-color overload is used
        // instead.
        if (startRatio == endRatio) {
            drawLine(canvas, colorPaint, pt1, pt2, startRatio);
            return;
        }
        shaderMat.reset();
        // The pre-calls take effect in reverse: shift by -startRatio, scale by 1 / (endRatio -
        // startRatio) and by the segment length, translate to pt1, then rotate about pt1 to follow
        // the segment.
        shaderMat.preRotate((float) Math.toDegrees(Math.atan2(pt2.y - pt1.y, pt2.x - pt1.x)), (float) pt1.x, (float) pt1.y);
        shaderMat.preTranslate((float) pt1.x, (float)pt1.y);
        float dist = (float) Math.sqrt(Math.pow(pt2.x - pt1.x, 2) + Math.pow(pt2.y - pt1.y, 2));
        shaderMat.preScale(dist, dist);
        float scale = 1.0f / (endRatio - startRatio);
        shaderMat.preScale(scale, scale);
        shaderMat.preTranslate(-startRatio, 0f);
        trailPaint.getShader().setLocalMatrix(shaderMat);
        canvas.drawLine((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, trailPaint);
    }

    /**
     * Strokes a line in the band color for ratio, changing colorPaint's color as a side effect.
     */
    public void drawLine(Canvas canvas, Paint colorPaint, MutPoint pt1, MutPoint pt2, float ratio) {
        colorPaint.setColor(interpolateColor(speedColors, ratio));
        canvas.drawLine((float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, colorPaint);
    }
}
