package cn.com.ixriro.crop.edge;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * The four edges of the crop window, each holding its coordinate in the view.
 */
public enum Edge {

    LEFT, TOP, RIGHT, BOTTOM;

    /**
     * The window is never narrower or lower than this, in view pixels.
     */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float mCoordinate;

    public void initCoordinate(float coordinate) {
        mCoordinate = coordinate;
    }

    public void offset(float distance) {
        mCoordinate += distance;
    }

    public float getCoordinate() {
        return mCoordinate;
    }

    public static float getWidth() {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    public static float getHeight() {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }

    /**
     * True when this edge lies past the same side of the rectangle.
     */
    public boolean isOutsideMargin(@NonNull RectF rect) {
        switch (this) {
            case LEFT:
                return mCoordinate < rect.left;
            case TOP:
                return mCoordinate < rect.top;
            case RIGHT:
                return mCoordinate > rect.right;
            default:
                return mCoordinate > rect.bottom;
        }
    }

    /**
     * Moves this edge after the touch point (x, y).
     * <p>
     * Free mode (aspectRatioX 0): the edge follows the touch inside the image, snaps to the image's
     * border within snapMargin and keeps the minimum size.
     * <p>
     * Fixed ratio: the corner being dragged moves along the line of slope ratioY / ratioX through
     * the opposite corner, which stays where it is, so the window keeps width:height =
     * |ratioX|:ratioY. A negative ratioX is the other diagonal (bottom-left and top-right corners);
     * it also tells an edge which of the two other edges holds the opposite corner.
     */
    public void updateCoordinate(float x, float y, @NonNull RectF bounds, float snapMargin, float ratioX, float ratioY, int aspectRatioX) {
        if (aspectRatioX == 0) {
            updateFree(x, y, bounds, snapMargin);
            return;
        }
        boolean mainDiagonal = ratioX > 0;
        float rx = Math.abs(ratioX);
        // The fixed corner and the directions the window grows in from it.
        float cornerX;
        float cornerY;
        boolean growsLeft;
        boolean growsUp;
        switch (this) {
            case TOP:
                growsUp = true;
                growsLeft = mainDiagonal;
                break;
            case BOTTOM:
                growsUp = false;
                growsLeft = !mainDiagonal;
                break;
            case LEFT:
                growsLeft = true;
                growsUp = mainDiagonal;
                break;
            default:
                growsLeft = false;
                growsUp = !mainDiagonal;
                break;
        }
        cornerX = growsLeft ? RIGHT.mCoordinate : LEFT.mCoordinate;
        cornerY = growsUp ? BOTTOM.mCoordinate : TOP.mCoordinate;
        float maxWidth = growsLeft ? cornerX - bounds.left : bounds.right - cornerX;
        float maxHeight = growsUp ? cornerY - bounds.top : bounds.bottom - cornerY;

        float width = Math.max(growsLeft ? cornerX - x : x - cornerX, 0);
        float height = Math.max(growsUp ? cornerY - y : y - cornerY, 0);
        // The larger of the two, at the ratio.
        if (width * ratioY > height * rx) {
            height = width * ratioY / rx;
        } else {
            width = height * rx / ratioY;
        }
        float smallest = Math.min(width, height);
        if (smallest < MIN_CROP_LENGTH_PX) {
            width = width * MIN_CROP_LENGTH_PX / Math.max(smallest, 1);
            height = width * ratioY / rx;
        }
        if (width > maxWidth) {
            width = maxWidth;
            height = width * ratioY / rx;
        }
        if (height > maxHeight) {
            height = maxHeight;
            width = height * rx / ratioY;
        }
        switch (this) {
            case LEFT:
            case RIGHT:
                mCoordinate = growsLeft ? cornerX - width : cornerX + width;
                break;
            default:
                mCoordinate = growsUp ? cornerY - height : cornerY + height;
                break;
        }
    }

    private void updateFree(float x, float y, RectF bounds, float snapMargin) {
        switch (this) {
            case LEFT:
                mCoordinate = x - bounds.left < snapMargin ? bounds.left : Math.min(x, RIGHT.mCoordinate - MIN_CROP_LENGTH_PX);
                mCoordinate = Math.max(mCoordinate, bounds.left);
                break;
            case TOP:
                mCoordinate = y - bounds.top < snapMargin ? bounds.top : Math.min(y, BOTTOM.mCoordinate - MIN_CROP_LENGTH_PX);
                mCoordinate = Math.max(mCoordinate, bounds.top);
                break;
            case RIGHT:
                mCoordinate = bounds.right - x < snapMargin ? bounds.right : Math.max(x, LEFT.mCoordinate + MIN_CROP_LENGTH_PX);
                mCoordinate = Math.min(mCoordinate, bounds.right);
                break;
            default:
                mCoordinate = bounds.bottom - y < snapMargin ? bounds.bottom : Math.max(y, TOP.mCoordinate + MIN_CROP_LENGTH_PX);
                mCoordinate = Math.min(mCoordinate, bounds.bottom);
                break;
        }
    }
}
