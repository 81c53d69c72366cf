// Stand-in for Anko's alert dialog helpers (org.jetbrains.anko), which no reachable registry serves: only the members this app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup

/** Collects the parts of an alert; every [show] builds and shows a fresh dialog from them. */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var title: CharSequence
    var message: CharSequence
    var customView: View
    var isCancelable: Boolean

    /** Function forms of [title] and [message]; null clears the part. */
    fun setTitle(title: String?)
    fun setMessage(message: String?)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)

    fun build(): D
    fun show(): D
}

/** Builds platform [AlertDialog]s. */
class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private var titleText: CharSequence? = null
    private var messageText: CharSequence? = null
    private var view: View? = null
    private var positive: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    private var negative: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    private var cancelHandler: ((DialogInterface) -> Unit)? = null

    /**
     * Reading title gives the text set, or an empty string when none is set, in this stub, unlike
     * Anko, whose title getter is deprecated at error level and throws; message behaves the same
     * way here.
     */
    override var title: CharSequence
        get() = titleText ?: ""
        set(value) { titleText = value }

    override var message: CharSequence
        get() = messageText ?: ""
        set(value) { messageText = value }

    override var customView: View
        get() = view ?: throw IllegalStateException("No custom view set")
        set(value) { view = value }

    /**
     * In this stub the flag can be read and starts as true, unlike Anko, where isCancelable has no
     * usable getter.
     */
    override var isCancelable: Boolean = true

    override fun setTitle(title: String?) { titleText = title }
    override fun setMessage(message: String?) { messageText = message }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonText to onClicked
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = ctx.getText(buttonTextResource) to onClicked
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = buttonText to onClicked
    }

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        cancelHandler = handler
    }

    override fun build(): AlertDialog {
        val builder = AlertDialog.Builder(ctx).setCancelable(isCancelable)
        titleText?.let { builder.setTitle(it) }
        messageText?.let { builder.setMessage(it) }
        view?.let {
            // A view left inside an earlier dialog of this builder has to leave it first.
            (it.parent as? ViewGroup)?.removeView(it)
            builder.setView(it)
        }
        positive?.let { (text, handler) -> builder.setPositiveButton(text) { dialog, _ -> handler(dialog) } }
        negative?.let { (text, handler) -> builder.setNegativeButton(text) { dialog, _ -> handler(dialog) } }
        cancelHandler?.let { handler -> builder.setOnCancelListener { handler(it) } }
        return builder.create()
    }

    override fun show(): AlertDialog = build().apply { show() }
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply { init() }

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AndroidAlertBuilder(this).apply {
    this.message = message
    title?.let { this.title = it }
    init?.invoke(this)
}

fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)
