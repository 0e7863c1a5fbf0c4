/*
 * Creates GenListViewModel with the application, config and count given to this factory, because
 * the default Android factory can pass only the Application to a view model constructor.
 */
package com.taldetor.keygen.ui.fragments.genList

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taldetor.keygen.items.ItemPasswordConfig

class GenListViewModelFactory(
    private val application: Application,
    private val config: ItemPasswordConfig,
    private val count: Int
) : ViewModelProvider.AndroidViewModelFactory(application) {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return GenListViewModel(application, config, count) as T
    }
}
