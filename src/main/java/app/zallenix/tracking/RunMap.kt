/*
 * Shows a live route and a position marker on an osmdroid MapView embedded in Compose. One MapView
 * is remembered per composition with an accent Polyline and a HereDot overlay, and the AndroidView
 * update step finds both by type to push new points and camera moves. Lifecycle resume and pause
 * reach the map, and leaving composition detaches it. Dark palettes pass tile colours through a
 * negating colour matrix.
 */
package app.zallenix.tracking

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.zallenix.core.Point
import app.zallenix.theme.BaoTheme
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * Each RGB row takes a negated mix of the inputs scaled by s and adds 255*s, while alpha passes
 * unchanged, so a black pixel comes out at 216.75 on every colour channel.
 */
private val darkTiles: ColorMatrixColorFilter = run {
    // Inverts the tiles through a colour-mixing matrix, dimmed by 15%.
    val s = 0.85f
    val m = floatArrayOf(-0.574f, 1.43f, 0.144f, 0.426f, 0.43f, 0.144f, 0.426f, 1.43f, -0.856f)
    ColorMatrixColorFilter(
        ColorMatrix(
            floatArrayOf(
                -m[0] * s, -m[1] * s, -m[2] * s, 0f, 255 * s,
                -m[3] * s, -m[4] * s, -m[5] * s, 0f, 255 * s,
                -m[6] * s, -m[7] * s, -m[8] * s, 0f, 255 * s,
                0f, 0f, 0f, 1f, 0f
            )
        )
    )
}

/** Live route on OpenStreetMap for either palette. Dark mode adds an inverting
 * tile filter; the accent route and here-dot sit above it. */
@Composable
fun RunMap(
    route: List<Point>,
    dot: Point?,
    modifier: Modifier = Modifier,
    fitWhenStopped: Boolean = false
) {
    val context = LocalContext.current
    // Dark means the paper colour's luminance is below 0.5, and update reads this to attach or
    // clear the tile filter.
    val dark = BaoTheme.colors.paper.luminance() < 0.5f
    val accentInt = BaoTheme.colors.accent.toArgb()
    val here = BaoTheme.colors.blue.toArgb()
    val halo = BaoTheme.colors.surface.toArgb()

    val map = remember {
        // Global osmdroid settings are written before the MapView is built, with tiles cached
        // under the app cache directory.
        Configuration.getInstance().apply {
            userAgentValue = context.packageName
            osmdroidBasePath = context.cacheDir.resolve("osmdroid")
            osmdroidTileCache = context.cacheDir.resolve("osmdroid/tiles")
        }
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            controller.setZoom(16.5)
            // Added first, so update's filterIsInstance<Polyline>().first() picks this line; its
            // colour and width are fixed when the map is created.
            overlays.add(
                Polyline(this).apply {
                    outlinePaint.apply {
                        color = accentInt
                        strokeWidth = 12f
                        strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND
                        isAntiAlias = true
                    }
                }
            )
            overlays.add(HereDot(here, halo))
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        map.onResume()
        onDispose {
            lifecycle.removeObserver(observer)
            // The observer is removed before detaching, so no later pause or resume reaches the
            // detached map.
            map.onDetach()
        }
    }

    AndroidView(
        factory = { map },
        modifier = modifier,
        update = { mv ->
            mv.overlayManager.tilesOverlay.setColorFilter(if (dark) darkTiles else null)
            val polyline = mv.overlays.filterIsInstance<Polyline>().first()
            polyline.setPoints(route.map { GeoPoint(it.lat, it.lon) })
            // When fitting, hide the live here-dot and fit the whole route,
            // otherwise keep following the latest point.
            if (fitWhenStopped && route.size >= 2) {
                mv.overlays.filterIsInstance<HereDot>().first().at = null
                val box = BoundingBox.fromGeoPoints(route.map { GeoPoint(it.lat, it.lon) })
                // Posted to run on a later main-thread turn after this update, and the box is
                // scaled by 1.25 to leave a margin around the route.
                mv.post { mv.zoomToBoundingBox(box.increaseByScale(1.25f), false) }
            } else {
                // With an empty route and a null dot the target is null, so the here-dot is
                // cleared and the camera does not move.
                val target = route.lastOrNull() ?: dot
                mv.overlays.filterIsInstance<HereDot>().first().at = target
                target?.let { mv.controller.animateTo(GeoPoint(it.lat, it.lon)) }
            }
            mv.invalidate()
        }
    )
}
