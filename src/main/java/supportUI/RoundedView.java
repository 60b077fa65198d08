/*
 * Paints a RelativeLayout's background as a rounded rectangle filled with a horizontal two-color
 * gradient, with an optional stroked border and optional shadow, and then draws the children on
 * top. init reads the styled attributes once and sets up three shared Paint objects. Public
 * setters change those paints or flags and invalidate the view. draw() rebuilds the gradient from
 * the stored start and end colors on every frame, because the shader spans the current width.
 * Measurement reports the parent's size plus 2 pixels of height, and can set the corner radius to
 * half that height.
 */
package supportUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.syneno.app.R;

public class RoundedView extends RelativeLayout {

    private float borderWidth;
    private Paint paint;
    private Paint paintShadow;
    private Paint paintBorder;
    private Drawable drawable;
    /**
     * Set on touch down and cleared on touch up by the click-animation listener; draw() reads it
     * to choose the paints' alpha.
     */
    private boolean clicked;
    /**
     * Smaller side of the last canvas drawn. The measure helpers fall back to it for UNSPECIFIED
     * specs, so it is 0 until the first draw.
     */
    private int canvasSize;

    //Shadow
    private float shadowRadius;
    private int shadowColor=Color.BLACK;

    //Stroke
    private int storkeColor = Color.WHITE;
    /**
     * Gradient endpoints that draw() and onMeasure re-apply. Both start white, and setStrokeColor
     * sets them to one color for a flat fill.
     */
    private int storkeColorStart = Color.WHITE;
    private int storkeColorEnd = Color.WHITE;

    //Angle
    private static final float DEFAULT_CORNER_RADIUS = 0.0F;
    private static final float DEFAULT_BORDER_WIDTH = 4.0F;
    private static final float DEFAULT_SHADOW_RADIUS = 8.0F;

    /**
     * Used as both the x and y radius of the background and border. When roundendHalf is set,
     * onMeasure overwrites it with half the measured height.
     */
    private float cornerRadius;
    boolean cornerTop = true;
    boolean cornerBottom = true;
    private boolean borderDraw = false;
    private boolean animationClick;
    private boolean enable=true;
    private boolean roundendHalf;

    View viewContent;
    public RoundedView(final Context context) {
        this(context, null);
    }

    public RoundedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // A ViewGroup normally skips its own drawing pass. Clearing this flag makes draw() run, so
        // the rounded background gets painted.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paintShadow = new Paint();
        paintShadow.setStyle(Paint.Style.STROKE);
        paintShadow.setAntiAlias(true);

        paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorder.setAntiAlias(true);
        paintBorder.setStrokeWidth(3);
        paintBorder.setStyle( Paint.Style.STROKE );
        paintBorder.setStrokeJoin( Paint.Join.ROUND ); // set the join to round you want

        // Attributes are read by index within the CircularView styleable. The array must be
        // recycled, which happens once all reads are done.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularView, defStyleAttr, 0);
        borderDraw = a.getBoolean(1, false);
        // Converts 4dp to pixels, e.g. 12px at density 3.0. The same value is the default corner
        // radius further down.
        float defaultBorderWidth = (getContext().getResources().getDisplayMetrics().density * DEFAULT_BORDER_WIDTH);
        setBorderWidth(a.getDimension(3, defaultBorderWidth));
        setBorderColor(a.getColor(2, Color.WHITE));

        // When this boolean is set, the fill paint gets a shadow layer with the radius and color
        // from the neighbouring indexes, which also switches the view to a software layer.
        if (a.getBoolean(9, false)) {
            shadowRadius = DEFAULT_SHADOW_RADIUS;
            drawShadow(a.getFloat(11, DEFAULT_SHADOW_RADIUS), a.getColor(10, shadowColor));
        }

        //  Stroke
        drawStroke(a.getColor(12, storkeColor));
        // Both gradient colors default to the stroke color just read, so without those attributes
        // the fill is a flat color.
        drawGradient(a.getColor(14, storkeColor), a.getColor(13, storkeColor));

        //  ---- Angle

        cornerRadius = a.getDimension(5, defaultBorderWidth);

        cornerTop = a.getBoolean(7, cornerTop);
        cornerBottom = a.getBoolean(4, cornerBottom);

        animationClick = a.getBoolean(0, false);
        roundendHalf = a.getBoolean(6, false);
        enable = a.getBoolean(8, true);
        a.recycle();

        // The listener is installed only when click animation is enabled; otherwise touches get
        // the normal RelativeLayout handling.
        if (animationClick) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While disabled, every event is consumed with no dimming and no click.
                    if (!enable) return true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // TOUCHED!

                        clicked = true;
                        postInvalidate();
                    } else
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        clicked = false;
                        postInvalidate();
                        // CLICKED!
                        performClick();
                    }
                    // Returning true keeps the gesture with this view so ACTION_UP arrives; other
                    // actions leave clicked unchanged.
                    return true;
                }
            });
        }
        // Applies the flag to the View's enabled state and alpha once the listener is in place.
        setEnable(enable);
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        // paintBorder is null only before init has built it.
        if (paintBorder != null)
            paintBorder.setColor(borderColor);
        invalidate();
    }

    public void setBorder(boolean enalbe) {
        borderDraw = enalbe;
        invalidate();
    }

    public void addShadow() {
        // A radius of 0 means no shadow has been configured yet, so the default of 8 is used;
        // otherwise the last radius is reused.
        if (shadowRadius == 0) shadowRadius = DEFAULT_SHADOW_RADIUS;
        drawShadow(shadowRadius, shadowColor);
        invalidate();

    }

    public void setShadowRadius(float radius) {
        drawShadow(radius, shadowColor);
        invalidate();
    }

    public void setShadowColor(int color) {
        drawShadow(shadowRadius, color);
        invalidate();
    }

    /**
     * Setting a gradient from the color to itself makes the fill flat, and draw() keeps
     * re-applying that pair.
     */
    public void setStrokeColor(int color) {
        drawStroke(color);
        drawGradient(color,color);
        invalidate();
    }

    /**
     * The flag gates the click animation's touch handling and the view's enabled state gates plain
     * clicks; the alpha change is just the visual cue.
     */
    public void setEnable(boolean value)
    {
        enable = value;
        setEnabled(value);
        if (enable)
            setAlpha(1.0f);
        else
            setAlpha(0.4f);
        requestLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        // Rebuilt on every frame because the gradient runs from x 0 to getWidth(), which is 0
        // before layout and changes when the view resizes.
        drawGradient(storkeColorStart, storkeColorEnd);
        if (isInEditMode()) {

        } else {
            // Keeps the smaller canvas side; in the layout editor the previous value is kept
            // instead.
            canvasSize = canvas.getWidth();
            if (canvas.getHeight() < canvasSize) {
                canvasSize = canvas.getHeight();
            }
        }

        int viewSize = (int) ((float) canvasSize - borderWidth * 2f);
        final int radius = viewSize / 2;
        // Dimming to alpha 125 while pressed applies only with click animation on and the view
        // enabled; otherwise the paints keep their alpha.
        if (animationClick && enable) {
            if (clicked) {
                paint.setAlpha(125);
                paintBorder.setAlpha(125);
            } else {
                paint.setAlpha(255);
                paintBorder.setAlpha(255);
            }
        }
        //  ---- Angle
        RectF backgroundRect = new RectF(
                0,
                0,
                canvas.getWidth(),
                canvas.getHeight()
        );

        // Fill and border use the full canvas rect and the same radius. Because a stroke is
        // centred on the edge, part of the 3px border falls outside the canvas.
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);
        if (borderDraw) {
            RectF backgroundRect1 = new RectF(
                    0,
                    0,
                    canvas.getWidth(),
                    canvas.getHeight()
            );
            canvas.drawRoundRect(backgroundRect1, cornerRadius, cornerRadius, paintBorder);
        }
        // super.draw draws the children after the background, so they appear on top of it.
        super.draw(canvas);
    }

    private void drawShadow(float radius, int color) {
        shadowRadius = radius;
        shadowColor = color;
        // Switches the whole view to a software layer so the fill's shadow layer can render, at
        // the cost of an offscreen bitmap the size of the view.
        setLayerType(LAYER_TYPE_SOFTWARE, paintShadow);
        // The shadow has no offset and sits on the fill paint, so it follows the rounded
        // rectangle's outline.
        paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
    }

    private void drawStroke(int color) {
        storkeColor = color;
        paint.setColor(storkeColor);
    }

    private void drawGradient(int color1, int color2) {
        storkeColorStart = color1;
        storkeColorEnd = color2;
        // CLAMP extends color2 past the right edge. The shader depends on getWidth(), so it has to
        // be rebuilt once the view has a width.
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, color1, color2, Shader.TileMode.CLAMP));
    }

    private Bitmap cropBitmap(Bitmap bitmap) {
        Bitmap output;

        // Cuts out the centred square of the shorter side. For example, a 400x300 bitmap yields
        // the 300x300 square that starts at x 50.
        if (bitmap.getWidth() >= bitmap.getHeight()) {

            output = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());

        } else {

            output = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        }

        return output;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        // RelativeLayout.onMeasure then measures the children and sets the measured dimension
        // itself.
        setMeasuredDimension(measureWidth, measureHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Half-height radius makes the short ends semicircular. For example, an exact height spec
        // of 48 gives measureHeight 50 and radius 25; integer division drops .5 for odd heights.
        if (roundendHalf) {cornerRadius = measureHeight / 2;}
        drawGradient(storkeColorStart, storkeColorEnd);
        postInvalidate();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            // We were told how big to be
            return specSize;
        }

        // UNSPECIFIED falls back to the last drawn canvas's smaller side, which is 0 before any
        // draw.
        return canvasSize;
    }

    private int measureHeight(int measureSpecHeight) {
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            // We were told how big to be
            return specSize + 2;

        }
        return canvasSize + 2;
    }

    /**
     * Getter method to check stroke color
     *
     * @return stroke color
     */
    public int getStorkeColor() {
        return storkeColor;
    }

}
