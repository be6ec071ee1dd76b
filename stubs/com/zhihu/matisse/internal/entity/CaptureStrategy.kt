// Stands for Matisse's CaptureStrategy: where a camera capture would be stored (FileProvider authority).
package com.zhihu.matisse.internal.entity

class CaptureStrategy(isPublic: Boolean, authority: String)
