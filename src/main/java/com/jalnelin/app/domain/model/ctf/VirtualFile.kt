/*
 * Describes a file by path and content, with a hidden flag and a Unix-style permission string.
 */
package com.jalnelin.app.domain.model.ctf

data class VirtualFile(
    val path: String,
    val content: String,
    val isHidden: Boolean = false,
    val permissions: String = "-rw-r--r--"
)
