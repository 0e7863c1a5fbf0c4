/*
 * Adapts AdapterView.OnItemSelectedListener to Kotlin lambdas: each callback forwards to its
 * stored lambda and does nothing while that lambda is null. setSelectedListener replaces any
 * earlier lambda.
 */
package com.taldetor.keygen.util

import android.view.View
import android.widget.AdapterView

class AdapterListener : AdapterView.OnItemSelectedListener {
    private var selectedListener: ((AdapterView<*>?, View?, Int, Long) -> Unit)? = null
    private var nothingSelectedListener: ((AdapterView<*>?) -> Unit)? = null

    override fun onNothingSelected(parent: AdapterView<*>?) {
        nothingSelectedListener?.invoke(parent)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedListener?.invoke(parent, view, position, id)
    }

    fun setSelectedListener(selectedListener: (AdapterView<*>?, View?, Int, Long) -> Unit) {
        this.selectedListener = selectedListener
    }
}
