/*
 * Makes and shows a platform toast, passing duration straight to Toast.makeText.
 */
package com.pridalio.android.gamebase.base.ui

import android.content.Context
import android.widget.Toast

object SimpleToast {
    fun showToast(context: Context, text: String, duration: Int) {
        Toast.makeText(context, text, duration).show()
    }
}
