// Stands for Matisse's PicassoEngine; the system picker draws its own thumbnails, so it loads nothing here.
package com.zhihu.matisse.engine.impl

class PicassoEngine
