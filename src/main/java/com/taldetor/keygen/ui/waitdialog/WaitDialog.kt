/*
 * Back and outside taps do nothing, so code must dismiss it when the work ends.
 */
package com.taldetor.keygen.ui.waitdialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A progress indicator that the user cannot cancel, shown while work runs.
 */
class WaitDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
