package com.mivizo.feature.catalog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import kotlin.math.abs

// True when the artwork's aspect ratio is unknown or within ±tolerance of the cell's.
internal fun artFits(ratio: Float?, cellRatio: Float, tolerance: Float): Boolean =
    ratio == null || ratio <= 0f || ratio.isNaN() || cellRatio <= 0f || abs(ratio - cellRatio) <= cellRatio * tolerance

// Artwork is shown crop-to-fill when its aspect ratio fits the cell. When it does NOT fit it's
// fit (letterboxed) over an enlarged, faded and dimmed backdrop of itself instead of being cropped.
//
// Until the artwork has loaded (null/blank url, still loading or failed), a [title] gradient
// placeholder with the triangle mark and initials is shown; without a title, [fallback] is drawn
// instead. [onFailed] fires once the primary image and, if one is used, the fallback image have failed.
@Composable
internal fun NArt(
    url: String?,
    cellRatio: Float,
    modifier: Modifier = Modifier,
    tolerance: Float = 0.20f,
    fallbackUrl: String? = null,
    title: String? = null,
    onFailed: (() -> Unit)? = null,
    fallback: @Composable BoxScope.() -> Unit = {},
) {
    Box(modifier.background(NElevated).clipToBounds()) {
        val primary = rememberAsyncImagePainter(url)
        // Fallback image when the primary url is missing or fails to load.
        val primaryFailed = url.isNullOrBlank() || primary.state is AsyncImagePainter.State.Error
        // The fallback is skipped when it equals url, so the same failing address is never
        // requested twice.
        val painter =
            if (primaryFailed && !fallbackUrl.isNullOrBlank() && fallbackUrl != url)
                rememberAsyncImagePainter(fallbackUrl)
            else primary
        val loaded = painter.state is AsyncImagePainter.State.Success
        // With no usable fallback the painter is primary itself, so primary failing is final;
        // otherwise the fallback painter's own error decides.
        val finallyFailed = primaryFailed && (painter === primary || painter.state is AsyncImagePainter.State.Error)
        // Keyed on finallyFailed, so onFailed fires once per transition to true and not again on
        // recomposition while it stays failed.
        LaunchedEffect(finallyFailed) { if (finallyFailed) onFailed?.invoke() }
        val size = painter.intrinsicSize
        // An unspecified or zero-sized intrinsic size gives a null ratio, which artFits treats as
        // fitting, so such images are cropped.
        val ratio = if (size.isSpecified && size.width > 0f && size.height > 0f) size.width / size.height else null
        val fits = artFits(ratio, cellRatio, tolerance)

        // The backdrop is drawn only once loaded, so a failed or loading image never shows the
        // dimmed layer behind the placeholder.
        if (loaded && !fits) {
            // Scaling by 1.08 pushes the crop edges past the cell so the blurred-looking backdrop
            // has no visible border.
            Image(
                painter, null, Modifier.fillMaxSize().graphicsLayer(scaleX = 1.08f, scaleY = 1.08f),
                contentScale = ContentScale.Crop, alpha = 0.30f,
            )
            // The dimming layer sits between backdrop and foreground, so the letterboxed image
            // stays readable over its own copy.
            Box(Modifier.fillMaxSize().background(NInk.copy(alpha = 0.45f)))
        }
        // The foreground is drawn even before loading so it takes over as soon as the painter
        // succeeds; the placeholder is painted over it until then.
        Image(painter, null, Modifier.fillMaxSize(),
            contentScale = if (fits) ContentScale.Crop else ContentScale.Fit)

        if (!loaded) {
            if (title != null) NArtPlaceholder(title, Modifier.fillMaxSize())
            else fallback()
        }
    }
}

// A provider/brand logo, fit rather than cropped, with centered initials until it resolves
// (or when there is no logo) so the spot is never blank.
@Composable
internal fun NLogo(
    url: String?,
    title: String,
    modifier: Modifier = Modifier,
    initialsSize: androidx.compose.ui.unit.TextUnit = 18.sp,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // No painter is created for a null or blank url, so nothing is requested and the initials
        // stay.
        val painter = if (!url.isNullOrBlank()) rememberAsyncImagePainter(url) else null
        val loaded = painter?.state is AsyncImagePainter.State.Success
        if (!loaded) {
            // Initials while there is no url, the logo is loading or it failed.
            Text(
                artInitials(title),
                color = NText.copy(alpha = 0.88f), fontSize = initialsSize,
                fontWeight = FontWeight.Medium,
                lineHeight = initialsSize * 1.1f, maxLines = 1, softWrap = false,
            )
        }
        // The image is drawn over the initials, which are removed once it loads.
        if (painter != null)
            Image(painter, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

// Brand gradient behind the placeholders, its direction flipped per key so placeholders vary.
private val BRAND_A = androidx.compose.ui.graphics.Color(0xFF12323A)
private val BRAND_B = androidx.compose.ui.graphics.Color(0xFF1F1F2B)
private val BRAND_C = androidx.compose.ui.graphics.Color(0xFF351A32)

internal fun brandBrush(key: String): Brush {
    // Only the low bit of the hash picks the direction, so a given key always gets the same
    // gradient; an empty key gets the default direction because its hash is 0.
    val flip = (key.hashCode() and 1) == 1
    return Brush.linearGradient(
        colors = listOf(BRAND_A, BRAND_B, BRAND_C),
        start = if (flip) Offset(Float.POSITIVE_INFINITY, 0f) else Offset.Zero,
        end = if (flip) Offset(0f, Float.POSITIVE_INFINITY) else Offset.Infinite,
    )
}

// Neon mark of two outlined triangles, cyan and magenta, drawn at the given alpha and stroke width.
@Composable
internal fun NeonTriangles(
    modifier: Modifier = Modifier,
    alpha: Float = 0.22f,
    strokeDp: Float = 2.5f,
    /**
     * Side of a square drawing area, computed from the canvas width and height in px and centered
     * in the canvas. `null` draws over the whole canvas.
     */
    side: ((width: Float, height: Float) -> Float)? = null,
) {
    Canvas(modifier) {
        // With a side, the drawing area is an s×s square centered in the canvas; e.g. 200×100 with
        // side min(w·0.5, h) gives 100, ox 50, oy 0.
        val s = side?.invoke(size.width, size.height)
        val bw = s ?: size.width
        val bh = s ?: size.height
        val ox = (size.width - bw) / 2f
        val oy = (size.height - bh) / 2f
        val stroke = strokeDp.dp.toPx()
        // Cyan triangle, flat edge at the top, point down.
        val outer = Path().apply {
            moveTo(ox + bw * 0.14f, oy + bh * 0.22f)
            lineTo(ox + bw * 0.86f, oy + bh * 0.22f)
            lineTo(ox + bw * 0.50f, oy + bh * 0.88f)
            close()
        }
        // Magenta triangle, tilted.
        val inner = Path().apply {
            moveTo(ox + bw * 0.30f, oy + bh * 0.10f)
            lineTo(ox + bw * 0.94f, oy + bh * 0.48f)
            lineTo(ox + bw * 0.38f, oy + bh * 0.80f)
            close()
        }
        drawPath(outer, color = NCyan.copy(alpha = alpha), style = Stroke(width = stroke))
        drawPath(inner, color = NMagenta.copy(alpha = alpha), style = Stroke(width = stroke))
    }
}

// Artwork placeholder: the brand gradient with the triangle mark and the title initials.
@Composable
internal fun NArtPlaceholder(title: String?, modifier: Modifier = Modifier, initialsSize: androidx.compose.ui.unit.TextUnit = 14.sp) {
    Column(
        modifier
            .background(brandBrush(title ?: ""))
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weights 0.22, 0.5 and 0.28 add to 1, splitting the free height around the mark; the text
        // takes its own height first.
        Spacer(Modifier.weight(0.22f))
        NeonTriangles(
            Modifier.weight(0.5f).fillMaxWidth(),
            alpha = 0.55f, strokeDp = 2.0f, side = { w, h -> minOf(w * 0.5f, h) },
        )
        // remember(title) so recomposition doesn't recompute the initials.
        val initials = remember(title) { artInitials(title) }
        Text(
            initials, color = NMuted.copy(alpha = 0.8f),
            fontSize = initialsSize,
            fontWeight = FontWeight.Medium,
            lineHeight = initialsSize * 1.2f,
            overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
        )
        Spacer(Modifier.weight(0.28f))
    }
}

// Up to two upper-case initials of a title (taken after its last '|'), "S" when it has no words.
private val NOT_WORD = Regex("[^\\p{L}\\p{N}]+")
internal fun artInitials(title: String?): String {
    // With no '|' the whole title is used; a blank tail after the last '|' falls back to the whole
    // title.
    val source = (title ?: "").substringAfterLast('|')
    val t = com.mivizo.feature.catalog.HomeRows.displayTitle(source.ifBlank { title ?: "" })
    // Splitting on runs of non-letter, non-digit chars can yield empty leading pieces, which are
    // dropped.
    val parts = NOT_WORD.split(t).filter { it.isNotEmpty() }
    return when {
        parts.isEmpty() -> "S"
        // A single word gives its first two characters, e.g. "Nova" becomes "NO"; two or more
        // words give the first letter of the first two, e.g. "Blue Moon" becomes "BM".
        parts.size == 1 -> parts[0].take(2)
        else -> parts[0].take(1) + parts[1].take(1)
    }.uppercase()
}
