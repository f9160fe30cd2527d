/*
 * Holds a page's path, title, HTML body and headers, which default to an empty map.
 */
package com.jalnelin.app.domain.model.ctf

data class WebPage(
    val path: String,
    val title: String,
    val htmlBody: String,
    val headers: Map<String, String> = emptyMap()
)
