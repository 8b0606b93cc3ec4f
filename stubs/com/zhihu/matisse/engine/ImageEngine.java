package com.zhihu.matisse.engine;

/**
 * Stand-in for the picker library's image loader type. The platform's picker that the stand-in
 * hands the choice to draws its own images, so nothing is called on it.
 */
public interface ImageEngine {
}
