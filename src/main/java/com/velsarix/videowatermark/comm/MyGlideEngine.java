package com.velsarix.videowatermark.comm;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The image engine handed to the picker.
 */
public class MyGlideEngine implements ImageEngine {
}
