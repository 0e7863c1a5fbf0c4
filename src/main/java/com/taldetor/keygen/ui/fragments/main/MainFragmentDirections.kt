/*
 * Describes the navigation action with id action_mainFragment_to_genListFragment and packs its
 * count and config arguments into a Bundle. Instances come only from the companion factory,
 * because the constructor is private.
 */
package com.taldetor.keygen.ui.fragments.main

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.taldetor.keygen.R
import com.taldetor.keygen.items.ItemPasswordConfig
import java.io.Serializable

class MainFragmentDirections private constructor() {
    companion object {
        fun toGenListFragment(count: Int, config: ItemPasswordConfig) : NavDirections = ActionMainFragmentToGenListFragment(count, config)
    }

    /**
     * As a data class, two actions with equal count and config compare equal.
     */
    private data class ActionMainFragmentToGenListFragment constructor(val count: Int, val config: ItemPasswordConfig) : NavDirections {
        override fun getArguments() : Bundle {
            var __outBundle = Bundle()
            __outBundle.putInt("count", this.count)
            // Parcelable is tried before Serializable, so a config implementing both is stored as
            // Parcelable. A config implementing neither throws UnsupportedOperationException when
            // the arguments are requested.
            if (Parcelable::class.java.isAssignableFrom(ItemPasswordConfig::class.java)) {
                __outBundle.putParcelable("config", this.config as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(ItemPasswordConfig::class.java)) {
                __outBundle.putSerializable("config", this.config as Serializable)
            } else {
                throw UnsupportedOperationException(ItemPasswordConfig::class.java.getName() +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return __outBundle
        }

        override fun getActionId(): Int = R.id.action_mainFragment_to_genListFragment
    }
}
