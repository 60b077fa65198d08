package yarolegovich.discretescrollview.transform;

import android.view.View;

@SuppressWarnings("WeakerAccess")
/**
 * Interface used to animate child views based on their scroll position.
 */
public interface DiscreteScrollItemTransformer {

    /**
     * @param item     view to transform according to {@param position}
     * @param position position of view, showing how far it is from the center.
     */
    void transformItem(View item, float position);
}
