/*
 * Shows its first child as a tip bubble and draws a triangular arrow on one side of it, in the
 * colour used to tint the bubble's background. Measuring adds the arrow height to the child's size
 * on the side named by the arrow gravity. Layout shifts the child past the arrow when that side is
 * the top or left. Drawing runs after the children and places the tip from the child's measured
 * size plus an offset along the edge, so the arrow point is only meaningful after measure. Only
 * the exact gravities TOP, BOTTOM, LEFT and RIGHT give an arrow; any other value reserves no space
 * and draws nothing.
 */
package com.galsanex.helptips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.vigour.funtouchui.R;

public class BbkTipsLayout extends ViewGroup {
    private static final String TAG = "BbkTipsLayout";
    /**
     * Reused on every draw; its colour is reset from backgroundColor each time, so colour changes
     * reach the arrow on the next draw.
     */
    private Paint arrowPaint;
    /**
     * Reused across frames and reset at the start of each draw, so the previous triangle is not
     * drawn again.
     */
    private Path arrowPath;
    /**
     * Tints both the content background and the arrow, so the two match.
     */
    private int backgroundColor;
    /**
     * Stays null when the style attribute is absent; the child then keeps its own background.
     */
    private Drawable contentBackground;
    /**
     * Moves the tip along its edge, away from the centre of the child's side: positive values move
     * it right for TOP and BOTTOM, and down for LEFT and RIGHT.
     */
    private float arrowOffset = 0.0f;
    /**
     * Compared by exact equality with Gravity.TOP, BOTTOM, LEFT and RIGHT. A combined value, such
     * as TOP with a horizontal centre flag, matches none of them.
     */
    private int arrowGravity;
    /**
     * Length of the arrow's base; integer half of it goes on each side of the tip, so a width of
     * 15 gives 7 each side and a 14-pixel base.
     */
    private int arrowWidth;

    public int getArrowHeight() {
        return this.arrowHeight;
    }

    /**
     * Depth of the arrow out from the bubble: the extra space onMeasure reserves and the distance
     * onLayout shifts the child for TOP and LEFT.
     */
    private int arrowHeight;
    /**
     * Cached first child, refreshed by applyContentBackground and getContentSize; measure, layout
     * and drawing call getChildAt(0) themselves.
     */
    private View tipsContent;

    /**
     * Arrow width and height default to 0, so no arrow shows until they are styled or set; the
     * gravity defaults to TOP. The typed array is recycled once all values are read.
     */
    public BbkTipsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.contentBackground = null;
        this.arrowPaint = new Paint();
        this.arrowPath = new Path();
        this.tipsContent = null;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BbkHelpTips, defStyleAttr, defStyleRes);
        this.arrowGravity = a.getInt(R.styleable.BbkHelpTips_android_gravity, Gravity.TOP);
        this.arrowWidth = a.getDimensionPixelSize(R.styleable.BbkHelpTips_tipsArrowWidth, 0);
        this.arrowHeight = a.getDimensionPixelSize(R.styleable.BbkHelpTips_tipsArrowHeight, 0);
        this.backgroundColor = a.getColor(R.styleable.BbkHelpTips_tipsBackgroundColor, 0);
        this.contentBackground = a.getDrawable(R.styleable.BbkHelpTips_tipsContentBackground);
        a.recycle();
    }

    public BbkTipsLayout(Context context) {
        this(context, null);
    }

    public BbkTipsLayout(Context context, AttributeSet attrs) {
        // Chains to the style attribute and then to the default style resource, so inflated views
        // and views built in code get the same defaults.
        this(context, attrs, R.attr.BbkHelpTipsStyle);
    }

    public BbkTipsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.BbkHelpTips);
    }

    /**
     * Does nothing until a child exists, so call it after the content is added. The same Drawable
     * object is tinted and given to the child.
     */
    public void applyContentBackground() {
        this.tipsContent = getChildAt(0);
        Log.d(TAG, "BbkTipsLayout mTipsContent: " + this.tipsContent);
        if (this.tipsContent != null && this.contentBackground != null) {
            this.contentBackground.setTint(this.backgroundColor);
            this.tipsContent.setBackground(this.contentBackground);
        }
    }

    /**
     * Does not call the superclass, so this view's own background is untouched; the colour goes
     * only to the child's background and to the arrow.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        applyContentBackground();
        requestLayout();
    }

    public void setArrowGravity(int gravity) {
        this.arrowGravity = gravity;
        requestLayout();
    }

    public void setArrowWidth(int width) {
        this.arrowWidth = width;
        requestLayout();
    }

    public int getArrowWidth() {
        return this.arrowWidth;
    }

    public void setArrowHeight(int height) {
        this.arrowHeight = height;
        requestLayout();
    }

    public void setArrowOffset(float topOffset) {
        this.arrowOffset = topOffset;
        requestLayout();
    }

    /**
     * For BOTTOM and RIGHT the child stays at the padding origin, and the extra measured space
     * after it holds the arrow. Example: padding 8, arrow height 12, child 100x40, TOP gives
     * bounds (8, 20, 108, 60).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        Log.d(TAG, "onLayout mGravity:" + this.arrowGravity);
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int contentRight = child.getMeasuredWidth() + paddingLeft;
        int contentBottom = child.getMeasuredHeight() + paddingTop;
        int gravity = this.arrowGravity;
        if (gravity != Gravity.BOTTOM) {
            if (gravity != Gravity.LEFT) {
                if (gravity == Gravity.TOP) {
                    paddingTop += this.arrowHeight;
                    contentBottom = child.getMeasuredHeight() + paddingTop;
                }
            } else {
                paddingLeft += this.arrowHeight;
                contentRight = child.getMeasuredWidth() + paddingLeft;
            }
        }
        child.layout(paddingLeft, paddingTop, contentRight, contentBottom);
    }

    /**
     * measureChild already subtracts padding from the specs. The child's measured state is passed
     * to resolveSizeAndState, so a too-small flag from the child reaches this view's parent.
     * Example: child 100x40, arrow height 12, LEFT, no padding gives a desired size of 112x40.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View tipsContentView = getChildAt(0);
        if (tipsContentView == null) {
            // With no child the view takes no space and nothing is drawn.
            setMeasuredDimension(0, 0);
            return;
        }
        measureChild(tipsContentView, widthMeasureSpec, heightMeasureSpec);
        int contentWidth = tipsContentView.getMeasuredWidth();
        int contentHeight = tipsContentView.getMeasuredHeight();
        int childState = combineMeasuredStates(0, tipsContentView.getMeasuredState());
        int gravity = this.arrowGravity;
        if (gravity != Gravity.BOTTOM) {
            if (gravity != Gravity.LEFT) {
                if (gravity != Gravity.RIGHT) {
                    if (gravity == Gravity.TOP) {
                        contentHeight += this.arrowHeight;
                    }
                } else {
                    contentWidth += this.arrowHeight;
                }
            } else {
                contentWidth += this.arrowHeight;
            }
        } else {
            contentHeight += this.arrowHeight;
        }
        setMeasuredDimension(resolveSizeAndState(contentWidth + (getPaddingLeft() + getPaddingRight()), widthMeasureSpec, childState), resolveSizeAndState(contentHeight + (getPaddingTop() + getPaddingBottom()), heightMeasureSpec, childState));
    }

    /**
     * The arrow is drawn after the children, so it paints over any child pixels it overlaps.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawArrow(canvas);
    }

    /**
     * The path goes from one end of the base, to the tip, to the other end; the default fill style
     * closes it into a triangle. Example: TOP, child width 100, arrow width 20, height 12, offset
     * 0 gives a tip at (50, 0) and a base from (40, 12) to (60, 12).
     */
    protected void drawArrow(Canvas canvas) {
        Log.d(TAG, "drawArrow mGravity:" + this.arrowGravity + " mArrowWidth: " + this.arrowWidth + " mArrowHeight:" + this.arrowHeight + " mArrowTopOffset:" + this.arrowOffset);
        this.arrowPaint.setColor(this.backgroundColor);
        this.arrowPaint.setAntiAlias(true);
        this.arrowPath.reset();
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        PointF arrowPoint = getArrowTopPoint();
        int gravity = this.arrowGravity;
        if (gravity != Gravity.BOTTOM) {
            if (gravity != Gravity.LEFT) {
                if (gravity != Gravity.RIGHT) {
                    if (gravity == Gravity.TOP) {
                        this.arrowPath.moveTo(arrowPoint.x - (this.arrowWidth / 2), this.arrowHeight);
                        this.arrowPath.lineTo(arrowPoint.x, arrowPoint.y);
                        this.arrowPath.lineTo((this.arrowWidth / 2) + arrowPoint.x, this.arrowHeight);
                    }
                } else {
                    // The base lies on the child's right edge and the tip on the view's right
                    // edge.
                    this.arrowPath.moveTo(childWidth, arrowPoint.y - (this.arrowWidth / 2));
                    this.arrowPath.lineTo(arrowPoint.x, arrowPoint.y);
                    this.arrowPath.lineTo(childWidth, (this.arrowWidth / 2) + arrowPoint.y);
                }
            } else {
                this.arrowPath.moveTo(this.arrowHeight, arrowPoint.y - (this.arrowWidth / 2));
                this.arrowPath.lineTo(arrowPoint.x, arrowPoint.y);
                this.arrowPath.lineTo(this.arrowHeight, (this.arrowWidth / 2) + arrowPoint.y);
            }
        } else {
            // The base lies on the child's bottom edge and the tip on the view's bottom edge.
            this.arrowPath.moveTo(arrowPoint.x - (this.arrowWidth / 2), childHeight);
            this.arrowPath.lineTo(arrowPoint.x, arrowPoint.y);
            this.arrowPath.lineTo((this.arrowWidth / 2) + arrowPoint.x, childHeight);
        }
        canvas.drawPath(this.arrowPath, this.arrowPaint);
    }

    /**
     * Builds a new point on each call, so callers may keep or change it. It reads measured sizes
     * and is only meaningful after onMeasure.
     */
    public PointF getArrowTopPoint() {
        return applyArrowOffset(computeArrowTopPoint());
    }

    /**
     * Puts the tip at the middle of the named side. For RIGHT and BOTTOM it uses the view's full
     * measured size, which includes the arrow and padding. Float division keeps halves: a child
     * width of 101 gives x = 50.5. With no child or any other gravity it stays at (0, 0).
     */
    protected PointF computeArrowTopPoint() {
        PointF arrowPoint = new PointF(0.0f, 0.0f);
        View child = getChildAt(0);
        if (child == null) {
            return arrowPoint;
        }
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        int gravity = this.arrowGravity;
        if (gravity != Gravity.BOTTOM) {
            if (gravity != Gravity.LEFT) {
                if (gravity != Gravity.RIGHT) {
                    if (gravity == Gravity.TOP) {
                        arrowPoint.x = childWidth / 2.0f;
                        arrowPoint.y = 0.0f;
                    }
                } else {
                    arrowPoint.x = getMeasuredWidth();
                    arrowPoint.y = childHeight / 2.0f;
                }
            } else {
                arrowPoint.x = 0.0f;
                arrowPoint.y = childHeight / 2.0f;
            }
        } else {
            arrowPoint.x = childWidth / 2.0f;
            arrowPoint.y = getMeasuredHeight();
        }
        return arrowPoint;
    }

    /**
     * Changes and returns the given point; the whole triangle moves with it, because drawArrow
     * builds the base from the tip. Example: TOP, child width 100, offset -20 moves x from 50 to
     * 30.
     */
    protected PointF applyArrowOffset(PointF arrowPoint) {
        int gravity = this.arrowGravity;
        if (gravity != Gravity.BOTTOM) {
            if (gravity == Gravity.LEFT) {
                arrowPoint.y += this.arrowOffset;
            } else if (gravity != Gravity.RIGHT) {
                if (gravity == Gravity.TOP) {
                    arrowPoint.x += this.arrowOffset;
                }
            } else {
                arrowPoint.y += this.arrowOffset;
            }
        } else {
            arrowPoint.x += this.arrowOffset;
        }
        return arrowPoint;
    }

    /**
     * Returns null without a child. Re-measures the child at exactly its current measured size, so
     * the size returned is the one it was laid out at.
     */
    public Size getContentSize() {
        Size contentSize = null;
        this.tipsContent = getChildAt(0);
        if (this.tipsContent != null) {
            this.tipsContent.measure(MeasureSpec.makeMeasureSpec(this.tipsContent.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.tipsContent.getMeasuredHeight(), MeasureSpec.EXACTLY));
            contentSize = new Size(this.tipsContent.getMeasuredWidth(), this.tipsContent.getMeasuredHeight());
        }
        return contentSize;
    }
}
