package cn.com.ixriro.crop.handle;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import cn.com.ixriro.crop.edge.Edge;

/**
 * The parts of the crop window that a touch can hold: four corners, four sides and the centre.
 */
public enum Handle {

    TOP_LEFT(new CropWindowScaleHelper(Edge.TOP, Edge.LEFT)),
    TOP_RIGHT(new CropWindowScaleHelper(Edge.TOP, Edge.RIGHT)),
    BOTTOM_LEFT(new CropWindowScaleHelper(Edge.BOTTOM, Edge.LEFT)),
    BOTTOM_RIGHT(new CropWindowScaleHelper(Edge.BOTTOM, Edge.RIGHT)),
    LEFT(new CropWindowScaleHelper(null, Edge.LEFT)),
    TOP(new CropWindowScaleHelper(Edge.TOP, null)),
    RIGHT(new CropWindowScaleHelper(null, Edge.RIGHT)),
    BOTTOM(new CropWindowScaleHelper(Edge.BOTTOM, null)),
    CENTER(new CropWindowMoveHelper());

    private final CropWindowScaleHelper mHelper;

    Handle(CropWindowScaleHelper helper) {
        mHelper = helper;
    }

    public void updateCropWindow(float x, float y, @NonNull RectF imageRect, float snapMargin, float ratioX, float ratioY, int aspectRatioX) {
        mHelper.updateCropWindow(x, y, imageRect, snapMargin, ratioX, ratioY, aspectRatioX);
    }
}
