package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout which allows you to place children which fill system screen decorations and can allow the
 * system to provide a scrim to those areas.
 *
 * <p>{@code ScrimInsetsFrameLayout} works just like {@link FrameLayout} except it allows you to
 * specify a {@link android.graphics.drawable.Drawable} which will be drawn in the areas of the
 * system decorations (status bar, navigation bar, etc.).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * The drawable which will be drawn in the inset areas.
     */
    private Drawable scrimDrawable;

    /**
     * The rect which contains all of the insets which will be used to draw the scrim.
     */
    private Rect insets;

    /**
     * A reusable {@link Rect} which saves re-allocations and just gets set to the correct bounds.
     */
    private Rect scrimBounds = new Rect();

    /**
     * The callback set through {@link #setOnInsetsCallback(OnInsetsCallback)}.
     */
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Both constructors end in init; there is no one-argument form.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Reads only index 0 of the styleable as the scrim drawable. Drawing stays off until
     * fitSystemWindows supplies insets.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Super runs first so the scrim is painted over the children. The translation keeps the
        // bands on the visible edges when the content is scrolled.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top. This also includes the area behind the status bar.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        // Drawing is turned on only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Super is not called, so no padding is applied for the insets. Returning true marks them
        // consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable request redraws of this view. It is cleared on detach so the
            // drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the insets callback of this layout.
     *
     * @param insetsCallback Instance to store.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * A callback that can be set on a {@link ScrimInsetsFrameLayout} through
     * {@link #setOnInsetsCallback(OnInsetsCallback)}.
     */
    public static interface OnInsetsCallback {
    }
}
