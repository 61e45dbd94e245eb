/*
 * Walks a Compose layout tree and collects window-space rectangles for modifiers that hold a
 * Painter to be masked. Internal layout accessors are looked up by reflection on the first call
 * and kept in top-level variables for all later walks. Each placed layout's modifiers are paired
 * in order with nodes from its internal node chain, when one exists, and the modifier or its node
 * is checked for a maskable Painter field.
 */
package com.posthog.android.replay

import android.graphics.Rect
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Resolved from the root's class on the first call, then reused for every layout in all later
 * walks.
 */
private var layoutNodeChildren: Method? = null

// Resolved once. A null result means the runtime layout tree does not expose an
// internal node chain we can read.
private var nodeChainAccess: NodeChainAccess? = null
/**
 * Kept apart from nodeChainAccess because null is a valid resolved result, so null alone cannot
 * mean "not yet resolved".
 */
private var nodeChainResolved = false

/**
 * Tried in order, and the first public no-argument method that exists is used.
 */
private val layoutNodeChildrenNames =
    listOf("getChildren\$ui", "getChildren\$ui_release", "getChildrenInfo")

private val layoutNodeNodesNames = listOf("getNodes\$ui", "getNodes\$ui_release")

private val nodeChainHeadNames = listOf("getHead\$ui", "getHead\$ui_release")

private val modifierNodeChildNames = listOf("getChild\$ui", "getChild\$ui_release")

// Live Compose layout nodes keep changing, but the Painter field shape for a
// class does not, so the fields are cached per class.
private val painterFields = HashMap<Class<*>, List<Field>>()

internal fun collectComposeImageRects(
    root: LayoutInfo,
    unmaskedLayouts: Set<LayoutInfo>,
    rects: MutableList<Rect>,
) {
    // If no name matches, findMethod throws before anything is cached, so the next call tries
    // again.
    val children = layoutNodeChildren
        ?: root.javaClass.findMethod(layoutNodeChildrenNames).also { layoutNodeChildren = it }
    if (!nodeChainResolved) {
        nodeChainAccess = root.javaClass.findNodeChainAccess()
        nodeChainResolved = true
    }
    val chain = nodeChainAccess

    // The stack pops children last-pushed first, so siblings are visited in reverse list order.
    val stack = ArrayDeque<LayoutInfo>().apply { addLast(root) }
    while (stack.isNotEmpty()) {
        val layout = stack.removeLast()
        // Skipping a layout here never pushes its children, so its whole subtree is left out.
        if (layout in unmaskedLayouts || !layout.isPlaced) continue

        collectPainterRects(layout, chain, rects)

        for (child in children.invoke(layout) as List<*>) {
            if (child is LayoutInfo) {
                stack.addLast(child)
            }
        }
    }
}

/**
 * getMethod only sees public methods, including inherited ones, and a missing name yields null
 * here.
 */
private fun Class<*>.findMethodOrNull(names: List<String>): Method? =
    names.firstNotNullOfOrNull { name ->
        try {
            getMethod(name)
        } catch (_: NoSuchMethodException) {
            null
        }
    }

private fun Class<*>.findMethod(names: List<String>): Method =
    findMethodOrNull(names)
        ?: throw NoSuchMethodException("$name has none of $names")

/**
 * Returns null only when the nodes accessor is missing and Modifier.Node is absent; head and child
 * are each found on the return type of the accessor before them.
 */
private fun Class<*>.findNodeChainAccess(): NodeChainAccess? {
    val getNodes = findMethodOrNull(layoutNodeNodesNames)
        ?: // Without modifier nodes, all modifiers are reachable through ModifierInfo,
        // so the node chain is optional.
        if (hasModifierNode()) {
            throw NoSuchMethodException(
                "$name has none of $layoutNodeNodesNames",
            )
        } else {
            return null
        }
    val head = getNodes.returnType.findMethod(nodeChainHeadNames)
    val child = head.returnType.findMethod(modifierNodeChildNames)
    return NodeChainAccess(nodes = getNodes, head = head, child = child)
}

private fun hasModifierNode(): Boolean =
    try {
        Class.forName("androidx.compose.ui.Modifier\$Node")
        true
    } catch (_: ClassNotFoundException) {
        false
    }

private fun collectPainterRects(
    layout: LayoutInfo,
    chain: NodeChainAccess?,
    rects: MutableList<Rect>,
) {
    // `ModifierInfo` order matches one forward walk over the nested node chain,
    // so the chain is advanced once per modifier.
    val getNodes = chain?.nodes
    val getHead = chain?.head
    val getChild = chain?.child
    // Starts at the chain head, or null when there is no chain.
    var node: Any? = if (getHead != null) getHead.invoke(getNodes!!.invoke(layout)) else null

    for (modifierInfo in layout.getModifierInfo()) {
        // With a chain, running out of nodes before the modifiers end breaks the one-to-one
        // pairing, so this throws instead of matching modifiers to the wrong nodes.
        if (chain != null && node == null) {
            throw IllegalStateException(
                "Compose modifier node chain is shorter than its modifiers",
            )
        }

        val maskModifier =
            modifierInfo.modifier.holdsMaskablePainter() ||
                (node != null && node.holdsMaskablePainter())
        if (maskModifier) {
            // Detached coordinates and zero-size bounds add nothing, and float edges are truncated
            // toward zero, so a left edge of 10.7 becomes 10.
            modifierInfo.coordinates.takeIf { it.isAttached }?.boundsInWindow()?.let { bounds ->
                if (bounds.width > 0f && bounds.height > 0f) {
                    rects.add(
                        Rect(
                            bounds.left.toInt(),
                            bounds.top.toInt(),
                            bounds.right.toInt(),
                            bounds.bottom.toInt(),
                        ),
                    )
                }
            }
        }

        // Moves exactly one node forward per modifier, keeping node and modifier in step.
        node = if (node != null && getChild != null) getChild.invoke(node!!) else null
    }
}

private fun Any.holdsMaskablePainter(): Boolean =
    javaClass.painterFields().any { field -> (field.get(this) as? Painter).shouldMaskPainter() }

/**
 * Walks the class and every superclass, keeping non-static fields whose declared type is Painter
 * or a subtype, and makes each one accessible once when it is cached.
 */
private fun Class<*>.painterFields(): List<Field> =
    painterFields.getOrPut(this) {
        generateSequence(this) { it.superclass }
            .flatMap { clazz -> clazz.declaredFields.asSequence() }
            .filter { field ->
                !Modifier.isStatic(field.modifiers) && Painter::class.java.isAssignableFrom(field.type)
            }
            .onEach { field -> field.isAccessible = true }
            .toList()
    }

/**
 * Null is never masked, and any painter not excluded below is masked.
 */
private fun Painter?.shouldMaskPainter(): Boolean {
    val painter = this ?: return false
    return when (painter) {
        // Vector icons are not masked.
        is VectorPainter,
        // Solid fills are layout chrome, not user media.
        is ColorPainter,
        -> false

        // `BrushPainter` draws brush fills without a bitmap; it is matched by
        // name rather than by type.
        else -> painter.javaClass.name != "androidx.compose.ui.graphics.painter.BrushPainter"
    }
}
