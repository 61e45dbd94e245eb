/*
 * Holds reflected accessors for walking a layout's internal node chain.
 */
package com.posthog.android.replay

import java.lang.reflect.Method

internal class NodeChainAccess(
    val nodes: Method,
    val head: Method,
    val child: Method,
)
