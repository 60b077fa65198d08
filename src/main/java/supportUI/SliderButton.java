/*
 * A vertical slide-to-confirm control: a pill-shaped track with four guide dots, and a round knob
 * carrying a tinted icon that the user drags from its rest end to the opposite end. onMeasure
 * stores the view size, sets the padding to 10% of the width, and places the knob at its rest
 * offset through setSliderDirection. onTouchEvent updates the knob offset dy while the finger
 * moves. When dy reaches the far end, it vibrates, animates the knob back to rest and notifies the
 * OnSlideCompleteListener. Releasing early only animates the knob back. dispatchDraw paints track,
 * dots, knob and icon from dy, then the children.
 */
package supportUI;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import it.syneno.app.R;

public class SliderButton extends RelativeLayout
{
    /**
     * downTop rests the knob at the bottom and completes at the top; topDown does the reverse.
     */
    private SliderDirection sliderDirection = SliderDirection.downTop;

    private SliderOrentation sliderOrentation = SliderOrentation.vertical;

    private OnSlideCompleteListener onSlideCompleteListener;

    /**
     * Current knob offset read by dispatchDraw: the knob centre sits at y = (width/2 -
     * paddingButton) + dy.
     */
    float dy = 0;
    /**
     * Rest offset set by setSliderDirection. dy is reset to it at each accepted press, and release
     * animations return to it.
     */
    float offsetY = 0;
    /**
     * Y of the ACTION_DOWN that started the drag.
     */
    float startY = 0;
    float currentY = 0;

    int measureHeight;
    int measureWidth;
    /**
     * 10% of the width. It is the gap between knob and track, and also twice the guide-dot radius.
     */
    float paddingButton;

    int colorSliderBorder;
    int colorSliderInner;

    int colorButton;

    Paint paintSlider;
    Paint paintButton;
    Paint paintInnerPoints;
    Paint paintBitmap;
    Paint paintSliderSolid;

    /**
     * True from an accepted ACTION_DOWN until the drag completes or is released; while false,
     * every non-DOWN event is refused.
     */
    boolean touched = false;

    Context mContext;

    Bitmap iconBitmap;

    public SliderButton(Context context) {
        super(context);
        init(context,null,-1);
    }

    public SliderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,-1);
    }

    public SliderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr);
    }

    public SliderButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs,defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        mContext = context;

        // getBitmapFromDrawable throws for drawables that are neither bitmaps nor vectors, so this
        // resource must be one of those.
        iconBitmap = getBitmapFromDrawable(context,R.drawable.ic_armed);
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        // resolveAttribute writes into typedValue.data. The same TypedValue is reused for the next
        // lookup, so each result is copied out first.
        theme.resolveAttribute(com.chaos.view.R.attr.colorAccent, typedValue, true);
        int colorAccent = typedValue.data;

        theme.resolveAttribute(android.R.attr.textColorTertiary, typedValue, true);
        int textColorGray = typedValue.data;

        // Border, knob and the colorButton field take the theme accent; the colorSliderInner field
        // takes the transparent resource color.
        colorSliderBorder = colorAccent;
        colorSliderInner = mContext.getResources().getColor(R.color.colorTrasparent);
        colorButton = colorAccent;
        // These locals shadow the fields of the same name. The inner fill and dot paints below use
        // these resource colors, while the fields keep the values set just above.
        int colorButton = mContext.getResources().getColor(R.color.colorTextGray);
        int colorSliderInner = mContext.getResources().getColor(R.color.colorInnerSlider);

        paintSlider = new Paint();
        paintSlider.setStyle(Paint.Style.STROKE);
        paintSlider.setColor(colorSliderBorder);
        paintSlider.setStrokeWidth(4);
        paintSlider.setAntiAlias(true);

        paintSliderSolid = new Paint();
        paintSliderSolid.setStyle(Paint.Style.FILL);
        paintSliderSolid.setColor(colorSliderInner);
        paintSliderSolid.setAntiAlias(true);

        paintButton = new Paint();
        paintButton.setStyle(Paint.Style.FILL);
        paintButton.setColor(colorSliderBorder);
        // Soft black shadow of radius 10, offset 2px downward, under the knob.
        paintButton.setShadowLayer(10.0f, 0.0f, 2.0f, Color.BLACK);
        paintButton.setAntiAlias(true);


        paintInnerPoints = new Paint();
        paintInnerPoints.setStyle(Paint.Style.FILL);
        paintInnerPoints.setColor(colorButton);
        paintInnerPoints.setAntiAlias(true);


        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
        paintBitmap.setDither(true);

        // Tint the icon with the tertiary text color
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(textColorGray, PorterDuff.Mode.SRC_IN);
        paintBitmap.setColorFilter(porterDuffColorFilter);



    }

    public static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

        // A BitmapDrawable hands back its own bitmap. Vector drawables are rasterised at their
        // intrinsic size into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The track spans the whole measured size with corner radius width/2, so a tall view gets
        // semicircular ends. It is filled first, then stroked with the border.
        RectF slider = new RectF(0, 0, measureWidth, measureHeight);

        canvas.drawRoundRect(slider, measureWidth/2, measureWidth/2, paintSliderSolid);

        //  Draw slider
        canvas.drawRoundRect(slider, measureWidth/2, measureWidth/2, paintSlider);

        // For example, width 100 gives padding 10 and radius 40; at rest offset dy 10 the knob
        // centre is at y 50, touching the top curve's centre.
        float radius = (measureWidth/2 - paddingButton) ;
        float yc = radius + dy;

        // The dots sit at the centres of four equal vertical bands. With height 400 they are at y
        // 50, 150, 250 and 350; the integer division truncates.
        float innerY = (float)(measureHeight/4/2);

        float innerX = measureWidth/2;
        float innerRadius = paddingButton/2;
        for (int i = 1; i<=4;i++)
        {
            canvas.drawCircle(innerX, innerY, innerRadius, paintInnerPoints);
            innerY+=(measureHeight/4);
        }

        //  Draw button
        canvas.drawCircle(measureWidth/2, yc, radius, paintButton);

        //  Draw bitmap icon
        if (iconBitmap!=null) {

            // resize
            float radiusBitmap = measureWidth * 0.8f;
            // The icon square is centred on the knob. With width 100: radiusBitmap 80 and rpadding
            // 20 give x 20..80 and y dy+10..dy+70, centred at y dy+40, the same as the knob
            // centre.
            float rpadding = measureWidth-radiusBitmap;
            RectF destination = new RectF(rpadding, dy+rpadding/2, radiusBitmap, dy+radiusBitmap-rpadding/2);
            Rect srcRect = new Rect(
                    (int)(radius/2),
                    (int)(radius/2),
                    (int)(radius),
                    (int)(radius));
            // A null source rect scales the whole bitmap into the destination; the paint's color
            // filter tints it.
            canvas.drawBitmap(iconBitmap, null, destination, paintBitmap);
        }

        // Children draw after the slider, so they appear above it.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, so wrap_content takes the full size the
        // parent offers.
        measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        paddingButton = measureWidth*0.1f;

        setMeasuredDimension(measureWidth,measureHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Places the knob now that the sizes are known. After that, the early return in
        // setSliderDirection stops later measures from resetting a knob whose rest offset is
        // non-zero.
        setSliderDirection(sliderDirection);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Events from a gesture whose DOWN was refused, or whose drag already ended, are rejected
        // until a new DOWN.
        if (!touched && event.getAction()!= MotionEvent.ACTION_DOWN)
        {
            return false;
        }

        if (sliderDirection == SliderDirection.topDown)
        {
            // For example, height 400 and width 100 give rest 10 and completion 310.
            float minBegin = paddingButton;
            float maxEnd = (measureHeight-measureWidth)+paddingButton;


            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    startY = event.getY();

                    // Only a press inside the top width-sized square, where the knob rests, starts
                    // a drag; returning false gives up the rest of the gesture.
                    if (startY>=measureWidth)
                        return false;

                    dy = offsetY;
                    touched = true;

                    break;

                case MotionEvent.ACTION_MOVE:

                    //  Drag
                    if (dy>=maxEnd) {

                        vibrator.vibrate(200);

                        dy = maxEnd;

                        // Animates the knob back to rest over 200 ms, redrawing on each animated
                        // value.
                        ValueAnimator valueAnimator=ValueAnimator.ofFloat(dy,minBegin);
                        valueAnimator.setDuration(200);
                        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator)
                            {
                                dy=(float)(valueAnimator.getAnimatedValue());
                                invalidate();
                            }
                        });
                        valueAnimator.start();


                        //  onSlide complete
                        if (onSlideCompleteListener!=null)
                        {
                            onSlideCompleteListener.onSlideComplete();
                        }

                        invalidate();
                        // Clearing touched makes the remaining events of this gesture fail the
                        // check at the top.
                        touched = false;

                        return true;
                    }
                    else if (dy < minBegin)
                    {
                        dy = minBegin;
                        invalidate();
                        return false;
                    }

                    // dy follows the distance from the press, but only while that distance exceeds
                    // minBegin. For example, a press at y 40 moved to y 200 gives dy 160.
                    if ((event.getY() -startY)>minBegin) {
                        dy = event.getY() - startY;
                    }

                    invalidate();

                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // An early release returns the knob to rest over 300 ms without notifying the
                    // listener.
                    ValueAnimator valueAnimator=ValueAnimator.ofFloat(dy,minBegin);
                    valueAnimator.setDuration(300);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator)
                        {
                            dy=(float)(valueAnimator.getAnimatedValue());
                            invalidate();
                        }
                    });
                    valueAnimator.start();
                    vibrator.cancel();
                    touched = false;

                    return false;

            }

        } else

            if (sliderDirection == SliderDirection.downTop)
            {
                // Here rest is the larger offset and completion is reached at paddingButton. For
                // example, height 400 and width 100 give rest 310 and end 10.
                float maxBegin = offsetY;
                float minEnd = paddingButton;


                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        startY = event.getY();

                        // Only a press in the bottom width-sized square counts: with height 400
                        // and width 100, y must be at least 300.
                        if (startY<measureHeight-measureWidth)
                            return false;

                        dy = offsetY;
                        touched = true;

                        break;

                    case MotionEvent.ACTION_MOVE:

                        //  Drag
                        if (dy <= minEnd) {

                            // Vibrates for 200 ms as the slide completes.
                            vibrator.vibrate(200);

                            dy = minEnd;

                            ValueAnimator valueAnimator=ValueAnimator.ofFloat(dy, maxBegin);
                            valueAnimator.setDuration(200);
                            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                            {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator)
                                {
                                    dy=(float)(valueAnimator.getAnimatedValue());
                                    invalidate();
                                }
                            });
                            valueAnimator.start();


                            //  onSlide complete
                            if (onSlideCompleteListener!=null)
                            {
                                onSlideCompleteListener.onSlideComplete();
                            }

                            invalidate();
                            touched = false;

                            return false;
                        }

                        // Pulls dy back to rest if it has gone past maxBegin.
                        if (dy > maxBegin)
                        {
                            dy = maxBegin;
                            invalidate();
                            return false;
                        }

                        // In this direction dy takes the finger's absolute y, not its distance
                        // from the press, and only while y is not below maxBegin.
                        if (event.getY()<=maxBegin) {
                            dy = event.getY();
                        }

                        invalidate();

                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:


                        // An early release returns the knob to rest over 300 ms without notifying
                        // the listener.
                        ValueAnimator valueAnimator=ValueAnimator.ofFloat(dy, maxBegin);
                        valueAnimator.setDuration(300);
                        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator)
                            {
                                dy=(float)(valueAnimator.getAnimatedValue());
                                invalidate();
                            }
                        });
                        valueAnimator.start();
                        vibrator.cancel();
                        touched = false;

                        return true;

                }
            }

        // An accepted DOWN breaks out of the switch to here and triggers a redraw.
        invalidate();

        return true;
    }

    /**
     * Recomputes the rest offset from the current measured size and moves the knob there; before
     * measurement both sizes are 0. Passing the current direction changes nothing once the rest
     * offset is set.
     */
    public void setSliderDirection(SliderDirection direction)
    {
        if (direction == sliderDirection && offsetY != 0)
        {
            return;
        }

        sliderDirection = direction;

        if (direction == SliderDirection.topDown)
        {
            offsetY=paddingButton;
        } else
            if (sliderDirection == SliderDirection.downTop)
        {
            // For example, height 400 and width 100 give 310, which puts the knob centre at y 350,
            // half a width above the bottom.
            offsetY = (measureHeight-measureWidth)+paddingButton;
        }

        //  Update dy
        dy = offsetY;
        // postInvalidate schedules the redraw on the UI thread, so this also works from other
        // threads.
        postInvalidate();
    }

    private void vibrate()
    {
        // API 26 and later take a VibrationEffect one-shot of 150 ms; earlier versions use the
        // duration overload.
        if (Build.VERSION.SDK_INT >= 26) {
            ((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
        }
    }

    /**
     * Called from onTouchEvent each time the knob reaches the completion end during a drag; never
     * called on an early release.
     */
    public interface OnSlideCompleteListener
    {
        public void onSlideComplete();
    }

    public void setOnSlideCompleteListener (OnSlideCompleteListener listener)
    {
        onSlideCompleteListener = listener;

    }

    /**
     * Chooses the rest end: topDown rests at the top, downTop at the bottom.
     */
    public enum  SliderDirection
    {
        topDown, downTop
    }

    public enum  SliderOrentation
    {
        horizontal, vertical
    }
}
