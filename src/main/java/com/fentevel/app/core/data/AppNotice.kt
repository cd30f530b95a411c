/*
 * Immutable notice record, unread unless read is given.
 */
package com.fentevel.app.core.data

data class AppNotice(val id: String, val title: String, val message: String, val at: Long, val read: Boolean = false)
