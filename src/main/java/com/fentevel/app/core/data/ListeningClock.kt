package com.fentevel.app.core.data

/** Счётчик активного прослушивания без двойного учёта между сборами. */
class ListeningClock {
 private var since: Long? = null
 fun start(now: Long) { if (since == null) since = now }
 /**
  * Counts from the last collect, e.g. start(1000), collect(4000) gives 3000, then resumes from
  * 4000.
  */
 fun collect(now: Long, stop: Boolean = false): Long {
  val started = since ?: return 0
  val delta = (now - started).coerceAtLeast(0L)
  since = if (stop) null else now
  return delta
 }
}
