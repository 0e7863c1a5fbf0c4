/*
 * asLiveData narrows the type of the same object, with no copy, and setItemSelectedListener fills
 * an AdapterListener from a receiver lambda before installing it.
 */
package com.taldetor.keygen.util

import android.widget.Adapter
import android.widget.AdapterView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Hands out a MutableLiveData as a read-only LiveData.
 */
fun <T> MutableLiveData<T>.asLiveData() = this as LiveData<T>

/**
 * Builds an AdapterListener through the init block, then installs it.
 */
fun AdapterView<out Adapter>.setItemSelectedListener(init: AdapterListener.() -> Unit) {
    val listener = AdapterListener()
    listener.init()
    setOnItemSelectedListener(listener)
}
