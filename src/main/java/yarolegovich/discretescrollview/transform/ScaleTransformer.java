/*
 * Scales each item by its distance from the centre. The builder changes the bounds and the pivot,
 * and the defaults shrink an item from full size down to 0.8.
 */
package yarolegovich.discretescrollview.transform;

import android.view.View;

/** Scales an item from maxScale at the centre down to minScale one item away. */
public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private Pivot.X pivotX = Pivot.X.CENTER;
    private Pivot.Y pivotY = Pivot.Y.CENTER;
    private float minScale = 0.8f;
    private float maxScale = 1f;

    @Override
    public void transformItem(View item, float position) {
        // The pivot is set on every call because it is worked out from the item's current size.
        pivotX.setOn(item);
        pivotY.setOn(item);
        // Linear between the bounds: with 1 and 0.8, a position of 0.5 or -0.5 gives 0.9, and
        // anything beyond ±1 stays at minScale.
        float scale = maxScale - (maxScale - minScale) * Math.min(Math.abs(position), 1f);
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        /**
         * build returns this same instance, so setters called after build still change it.
         */
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setPivotX(Pivot.X pivot) {
            transformer.pivotX = pivot;
            return this;
        }

        public Builder setPivotY(Pivot.Y pivot) {
            transformer.pivotY = pivot;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
