/*
 * Tabs of the coding room. The view model opens CODE or SCHEMA first.
 */
package com.jalnelin.app.presentation.lock

enum class CodingTab { CODE, SCHEMA, DATA, HINTS }
