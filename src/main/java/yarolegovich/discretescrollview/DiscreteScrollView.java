package yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;
import java.util.List;

import yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

/**
 * A horizontal RecyclerView that stops with one item in its centre. While it scrolls, every child goes through
 * the item transformer with its distance from the centre in item widths (-1..1), and the scroll state listeners
 * hear when a scroll starts, how far it has gone and on which item it ends. Items give their width in their
 * layout params, so that the first and the last item can stop in the centre too.
 */
public class DiscreteScrollView extends RecyclerView {

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        /** scrollPosition: how far the current item has moved towards newPosition (0..1, negative backwards). */
        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    private final List<ScrollStateChangeListener<ViewHolder>> scrollStateChangeListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private SnapHelper snapHelper;
    private OnScrollListener scrollListener;
    private int currentPosition;
    private boolean scrolling;

    public DiscreteScrollView(Context context) {
        super(context);
        init();
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), HORIZONTAL, false));
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                int itemWidth = view.getLayoutParams().width >= 0 ? view.getLayoutParams().width : parent.getWidth();
                int side = (parent.getWidth() - itemWidth) / 2;
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) outRect.left = side;
                if (position == state.getItemCount() - 1) outRect.right = side;
            }
        });
        scrollListener = new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState != SCROLL_STATE_IDLE && !scrolling) {
                    scrolling = true;
                    for (ScrollStateChangeListener<ViewHolder> l : scrollStateChangeListeners) {
                        l.onScrollStart(findViewHolderForAdapterPosition(currentPosition), currentPosition);
                    }
                } else if (getScrollState() == SCROLL_STATE_IDLE && scrolling) {
                    // Not while the snap helper (told first) has started moving the item into the centre.
                    scrolling = false;
                    View centred = snapHelper.findSnapView(getLayoutManager());
                    if (centred != null) currentPosition = getChildAdapterPosition(centred);
                    for (ScrollStateChangeListener<ViewHolder> l : scrollStateChangeListeners) {
                        l.onScrollEnd(findViewHolderForAdapterPosition(currentPosition), currentPosition);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformer();
                View current = getLayoutManager().findViewByPosition(currentPosition);
                if (dx == 0 || current == null) return;
                float scrollPosition = (getWidth() / 2f - centreOf(current)) / Math.max(current.getWidth(), 1);
                scrollPosition = Math.max(-1f, Math.min(1f, scrollPosition));
                int newPosition = currentPosition + (scrollPosition >= 0 ? 1 : -1);
                for (ScrollStateChangeListener<ViewHolder> l : scrollStateChangeListeners) {
                    l.onScroll(scrollPosition, currentPosition, newPosition,
                            findViewHolderForAdapterPosition(currentPosition), findViewHolderForAdapterPosition(newPosition));
                }
            }
        };
        setSlideOnFling(false);
    }

    private static float centreOf(View child) {
        return (child.getLeft() + child.getRight()) / 2f;
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float position = (centreOf(child) - getWidth() / 2f) / Math.max(child.getWidth(), 1);
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransformer();
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformer();
    }

    /** true: a fling may slide over several items; false: it moves one item at most. */
    public void setSlideOnFling(boolean slide) {
        if (snapHelper != null) snapHelper.attachToRecyclerView(null);
        // Both snap to the item itself, not to its decorated box (the first and last items carry side room).
        snapHelper = slide ? new LinearSnapHelper() {
            @Override
            public int[] calculateDistanceToFinalSnap(@NonNull LayoutManager layoutManager, @NonNull View targetView) {
                return distanceToCentre(targetView);
            }
        } : new PagerSnapHelper() {
            @Override
            public int[] calculateDistanceToFinalSnap(@NonNull LayoutManager layoutManager, @NonNull View targetView) {
                return distanceToCentre(targetView);
            }
        };
        // RecyclerView tells its scroll listeners last added first: the snap helper, attached after this
        // listener, hears scroll states first, so that a scroll ends only once it has settled.
        removeOnScrollListener(scrollListener);
        addOnScrollListener(scrollListener);
        snapHelper.attachToRecyclerView(this);
    }

    private int[] distanceToCentre(View child) {
        return new int[]{(child.getLeft() + child.getRight()) / 2 - getWidth() / 2, 0};
    }

    @SuppressWarnings("unchecked")
    public void addScrollStateChangeListener(@NonNull ScrollStateChangeListener<?> listener) {
        scrollStateChangeListeners.add((ScrollStateChangeListener<ViewHolder>) listener);
    }

    /** Jumps to the item at position and puts it in the centre. */
    @Override
    public void scrollToPosition(int position) {
        currentPosition = position;
        View child = getChildAt(0);
        int offset = child == null ? 0 : (getWidth() - child.getWidth()) / 2;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, offset);
    }
}
