/*
 * Moves the whole crop window so its center follows the touch point, keeping its width and height,
 * then shifts it back inside the image bounds. It overrides the scale helper's update entry point,
 * passes null for both edges, and works directly on the shared Edge coordinates; snapMargin, the
 * ratios and aspectRatioX are not used.
 */
package cn.com.ixriro.crop.handle;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import cn.com.ixriro.crop.edge.Edge;

class CropWindowMoveHelper extends CropWindowScaleHelper {

    CropWindowMoveHelper() {
        super(null, null);
    }

    @Override
    void updateCropWindow(float x, float y, @NonNull RectF imageRect, float snapMargin, float ratioX, float ratioY, int aspectRatioX) {
        // 以触点为新的中心，计算整体平移量
        float oldLeft = Edge.LEFT.getCoordinate();
        float oldTop = Edge.TOP.getCoordinate();
        float oldRight = Edge.RIGHT.getCoordinate();
        float oldBottom = Edge.BOTTOM.getCoordinate();
        // Example: edges at 100 and 300 give a center of 200, so a touch at x=250 yields dx=50 and
        // moves the edges to 150 and 350.
        final float dx = x - (oldLeft + oldRight) / 2;
        final float dy = y - (oldTop + oldBottom) / 2;
        // 先直接移动，然后针对边界做矫正
        Edge.LEFT.offset(dx);
        Edge.TOP.offset(dy);
        Edge.RIGHT.offset(dx);
        Edge.BOTTOM.offset(dy);
        // 边界矫正
        // 优先矫正 left，再矫 right，与下边对应，确保宽高不变
        if (Edge.LEFT.isOutsideMargin(imageRect)) {
            oldLeft = Edge.LEFT.getCoordinate();
            Edge.LEFT.initCoordinate(imageRect.left);
            // The change actually applied to LEFT is read back and given to RIGHT, so the width
            // stays the same.
            float offsetDx = Edge.LEFT.getCoordinate() - oldLeft;
            Edge.RIGHT.offset(offsetDx);
        } else if (Edge.RIGHT.isOutsideMargin(imageRect)) {
            oldRight = Edge.RIGHT.getCoordinate();
            Edge.RIGHT.initCoordinate(imageRect.right);
            float offsetDx = Edge.RIGHT.getCoordinate() - oldRight;
            Edge.LEFT.offset(offsetDx);
        }
        // 矫 top，与左边对应
        if (Edge.TOP.isOutsideMargin(imageRect)) {
            oldTop = Edge.TOP.getCoordinate();
            Edge.TOP.initCoordinate(imageRect.top);
            float offsetDy = Edge.TOP.getCoordinate() - oldTop;
            Edge.BOTTOM.offset(offsetDy);
        } else if (Edge.BOTTOM.isOutsideMargin(imageRect)) {
            oldBottom = Edge.BOTTOM.getCoordinate();
            Edge.BOTTOM.initCoordinate(imageRect.bottom);
            float offsetDy = Edge.BOTTOM.getCoordinate() - oldBottom;
            Edge.TOP.offset(offsetDy);
        }
    }

}
