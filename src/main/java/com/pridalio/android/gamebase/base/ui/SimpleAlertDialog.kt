/*
 * Builds a platform alert dialog from the given title, message, two buttons and cancelable flag,
 * and shows it at once. The dialog is not returned, so only its buttons or, when cancelable, a
 * cancel can close it.
 */
package com.pridalio.android.gamebase.base.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

object SimpleAlertDialog {
    fun show(
        activity: Activity,
        title: String?,
        message: String?,
        positiveButtonText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeButtonText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, positiveListener)
            .setNegativeButton(negativeButtonText, negativeListener)
            .setCancelable(cancelable)
            .show()
    }
}
