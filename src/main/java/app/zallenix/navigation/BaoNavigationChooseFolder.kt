/*
 * Hands the given folder Uri unchanged to chooseFolder on the view model's sync.
 */
package app.zallenix.navigation

import android.net.Uri
import app.zallenix.data.AppViewModel

suspend inline fun baoNavigationChooseFolder(vm: AppViewModel, uri: Uri) { vm.sync.chooseFolder(uri) }
