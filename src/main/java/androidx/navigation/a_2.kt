@file:JvmName("a_2")

package androidx.navigation

import android.app.Activity

/**
 * Looks up the NavController hosted by the view with viewId in this activity.
 */
fun Activity.a(viewId: Int): NavController {
    return Navigation.findNavController(this, viewId)
}
