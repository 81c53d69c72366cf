// Stand-in for Anko's progress dialog helpers (org.jetbrains.anko), which no reachable registry serves: only the members this app calls.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.ProgressDialog
import android.content.Context

/** Builds a spinner-style [ProgressDialog], applies [init] and shows it. */
fun Context.indeterminateProgressDialog(
    message: CharSequence? = null,
    title: CharSequence? = null,
    init: (ProgressDialog.() -> Unit)? = null
): ProgressDialog = showProgressDialog(true, message, title, init)

/** Builds a horizontal bar [ProgressDialog], applies [init] and shows it. */
fun Context.progressDialog(
    message: CharSequence? = null,
    title: CharSequence? = null,
    init: (ProgressDialog.() -> Unit)? = null
): ProgressDialog = showProgressDialog(false, message, title, init)

private fun Context.showProgressDialog(
    indeterminate: Boolean,
    message: CharSequence?,
    title: CharSequence?,
    init: (ProgressDialog.() -> Unit)?
): ProgressDialog = ProgressDialog(this).apply {
    isIndeterminate = indeterminate
    if (!indeterminate) setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
    message?.let { setMessage(it) }
    title?.let { setTitle(it) }
    init?.invoke(this)
    show()
}
