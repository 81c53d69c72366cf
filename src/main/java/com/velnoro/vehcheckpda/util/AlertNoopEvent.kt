/*
 * An empty lambda to pass where a dialog button needs no action.
 */
package com.velnoro.vehcheckpda.util

val AlertNoopEvent = {}
