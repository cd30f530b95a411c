/*
 * Orders lyric lines by ascending timeMs, earliest line first.
 */
package com.fentevel.app.core.network

import com.fentevel.app.core.model.LyricLine

class LyricLineTimeComparator : Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine): Int = a.timeMs.compareTo(b.timeMs)
}
