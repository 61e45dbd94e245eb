/*
 * Inline helper whose only action is calling back on the given navigator.
 */
package app.zallenix.navigation

suspend inline fun baoNavigationBackAction(nav: Navigator) { nav.back() }
