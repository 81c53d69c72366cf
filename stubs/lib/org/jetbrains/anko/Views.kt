// Stand-in for Anko's toast and view property helpers (org.jetbrains.anko), which no reachable registry serves: only the members this app calls.
package org.jetbrains.anko

import android.content.Context
import android.widget.TextView
import android.widget.Toast

/** Shows [message] as a short toast and returns it. */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/** The text colour of a [TextView], as a colour int. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
