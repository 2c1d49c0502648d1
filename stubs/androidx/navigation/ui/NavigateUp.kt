// Stand-in for the unserved navigation-ui-ktx (androidx.navigation.ui): only the extension this
// app calls, delegating to NavigationUI from the served navigation-ui.
package androidx.navigation.ui

import androidx.navigation.NavController

fun NavController.navigateUp(appBarConfiguration: AppBarConfiguration): Boolean =
    NavigationUI.navigateUp(this, appBarConfiguration)
