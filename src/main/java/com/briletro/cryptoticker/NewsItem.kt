/*
 * Immutable record of one news entry; sourceId defaults to empty.
 */
package com.briletro.cryptoticker

data class NewsItem(
	val source: String,
	val title: String,
	val link: String,
	val pubDate: Long,
	val sourceId: String = "",
)
