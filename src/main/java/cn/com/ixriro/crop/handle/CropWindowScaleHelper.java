package cn.com.ixriro.crop.handle;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import cn.com.ixriro.crop.edge.Edge;

/**
 * Helper class for calculating the crop window edges.
 */
class CropWindowScaleHelper {

    /**
     * Either edge may be null: a side handle moves only one edge, and the move helper passes null
     * for both.
     */
    private Edge mHorizontalEdge;
    private Edge mVerticalEdge;

    /**
     * Constructor
     *
     * @param horizontalEdge the edge that will adjust horizontally
     * @param verticalEdge   the edge that will adjust vertically
     */
    CropWindowScaleHelper(Edge horizontalEdge, Edge verticalEdge) {
        mHorizontalEdge = horizontalEdge;
        mVerticalEdge = verticalEdge;
    }

    /**
     * Updates the horizontal and vertical edges to follow the touch point.
     * A null edge is skipped. For the bottom-left and top-right corners the
     * horizontal ratio is negated before both edges are updated.
     *
     * @param x      the new x-coordinate of this handle
     * @param y      the new y-coordinate of this handle
     * @param bounds the bounding rectangle of the image
     */
    void updateCropWindow(float x,
                          float y,
                          @NonNull RectF bounds,
                          float snapMargin,
                          float ratioX,
                          float ratioY,
                          int aspectRatioX) {

        // 左下角与右上角：横向比例取反
        if (mHorizontalEdge != null && mVerticalEdge != null &&
                ((mVerticalEdge.equals(Edge.LEFT) && mHorizontalEdge.equals(Edge.BOTTOM))
                        || (mVerticalEdge.equals(Edge.RIGHT) && mHorizontalEdge.equals(Edge.TOP)))) {
            // Only these two corner pairs get -ratioX; every other combination, including
            // single-edge handles, passes ratioX unchanged.
            mHorizontalEdge.updateCoordinate(x, y, bounds, snapMargin, -ratioX, ratioY, aspectRatioX);
            mVerticalEdge.updateCoordinate(x, y, bounds, snapMargin, -ratioX, ratioY, aspectRatioX);
        } else {
            // 纵向/横向 扩展或压缩
            if (mHorizontalEdge != null) {
                // Each non-null edge gets the same touch point and ratios, and the horizontal edge
                // is always updated before the vertical one.
                mHorizontalEdge.updateCoordinate(x, y, bounds, snapMargin, ratioX, ratioY, aspectRatioX);
            }
            if (mVerticalEdge != null) {
                mVerticalEdge.updateCoordinate(x, y, bounds, snapMargin, ratioX, ratioY, aspectRatioX);
            }
        }

    }

}
