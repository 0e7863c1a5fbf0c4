/*
 * Single activity whose layout carries the navigation host; its action bar's Up is toggled by
 * setHomeButtonEnabled and handled by that host's controller.
 */
package com.taldetor.keygen.ui.activity.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import com.taldetor.keygen.R

/**
 * Hosts the navigation graph: the generator screen first, then the generated list.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * Shows or hides the action bar's Up.
     */
    fun setHomeButtonEnabled(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    /**
     * Pops back one destination, and returns false on the start screen, where nothing is left to
     * pop.
     */
    override fun onSupportNavigateUp() = findNavController(R.id.nav_host_fragment).navigateUp()
}
