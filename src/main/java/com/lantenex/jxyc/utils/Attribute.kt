package com.lantenex.jxyc.utils

/**
 * 富文本片段的颜色与字号(dp)
 */
data class Attribute(val color: Int, val size: Int)
