package com.meldenor.stream.core.websource

import org.json.JSONArray
import org.json.JSONObject

/**
 * Mapping of web-source settings: JSON encode/parse and geometry sanitisation
 * against a fixed 1920x1080 virtual canvas.
 */
object WebSourceCodec {

    /**
     * All pixel sizes and margins, and the x/y fractions, are relative to this fixed canvas.
     */
    const val CANVAS_W = 1920
    const val CANVAS_H = 1080

    const val MAX_WEB_SOURCES = 12
    const val MAX_VISUAL_WEB_SOURCES = 4

    const val MIN_SIZE = 16
    const val DEFAULT_W = 480
    const val DEFAULT_H = 270
    /**
     * Centres the default 480x270 box: 0.375 * 1920 = 720, and 720 + 480 + 720 = 1920.
     */
    const val DEFAULT_X = 0.375f
    const val DEFAULT_Y = 0.375f
    const val DEFAULT_MARGIN = 24

    fun encode(list: List<WebSource>): String {
        val array = JSONArray()
        for (s in list) {
            array.put(JSONObject()
                .put("id", s.id)
                .put("name", s.name)
                .put("url", s.url)
                .put("enabled", s.enabled)
                .put("mode", s.mode.name)
                .put("xFrac", s.xFrac.toDouble())
                .put("yFrac", s.yFrac.toDouble())
                .put("widthPx", s.widthPx)
                .put("heightPx", s.heightPx)
                .put("zOrder", s.zOrder)
                .put("customCss", s.customCss)
                .put("corner", s.corner?.name ?: "")
                .put("marginHpx", s.marginHpx)
                .put("marginVpx", s.marginVpx))
        }
        return array.toString()
    }

    fun parse(json: String): List<WebSource> {
        // Malformed JSON yields an empty list instead of throwing.
        return runCatching {
            val array = JSONArray(json)
            val out = ArrayList<WebSource>()
            for (i in 0 until array.length()) {
                // Non-object entries and entries with a blank id are skipped, not fatal.
                val o = array.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                val url = o.optString("url").trim()
                // The trimmed URL is both checked and stored; disallowed entries are dropped.
                if (!isAllowedWebSourceUrl(url)) continue
                val source = WebSource(
                    id = id,
                    name = o.optString("name", ""),
                    url = url,
                    enabled = o.optBoolean("enabled", true),
                    mode = WebSourceMode.fromStorage(o.optString("mode")),
                    xFrac = o.optDouble("xFrac", DEFAULT_X.toDouble()).toFloat(),
                    yFrac = o.optDouble("yFrac", DEFAULT_Y.toDouble()).toFloat(),
                    widthPx = o.optInt("widthPx", DEFAULT_W),
                    heightPx = o.optInt("heightPx", DEFAULT_H),
                    zOrder = o.optInt("zOrder", 0),
                    customCss = o.optString("customCss", ""),
                    corner = OverlayCorner.fromStorage(o.optString("corner")),
                    marginHpx = o.optInt("marginHpx", DEFAULT_MARGIN),
                    marginVpx = o.optInt("marginVpx", DEFAULT_MARGIN),
                )
                // Entries are sanitised before deduplication, so the first entry kept per id is
                // already clamped.
                out.add(sanitize(source))
            }
            // Keep the first entry per id, then enforce the total and visual caps.
            capped(out.distinctBy { it.id })
        }.getOrDefault(emptyList())
    }

    /** Clamp geometry inside the virtual canvas. */
    fun sanitize(source: WebSource): WebSource {
        // Size is clamped first because the x/y upper bounds depend on it.
        val w = source.widthPx.coerceIn(MIN_SIZE, CANVAS_W)
        val h = source.heightPx.coerceIn(MIN_SIZE, CANVAS_H)
        // NaN or infinite values fall back to the default. With w = 480 the upper bound is 1 -
        // 0.25 = 0.75, so the right edge stays at or before 1920.
        val xf = (if (source.xFrac.isFinite()) source.xFrac else DEFAULT_X)
            .coerceIn(0f, 1f - w.toFloat() / CANVAS_W)
        val yf = (if (source.yFrac.isFinite()) source.yFrac else DEFAULT_Y)
            .coerceIn(0f, 1f - h.toFloat() / CANVAS_H)
        return source.copy(
            xFrac = xf,
            yFrac = yf,
            widthPx = w,
            heightPx = h,
            marginHpx = source.marginHpx.coerceIn(0, CANVAS_W - w),
            marginVpx = source.marginVpx.coerceIn(0, CANVAS_H - h),
        )
    }

    /**
     * Effective top-left X fraction for renderers/scenes: derived from [WebSource.corner] + margins when
     * a corner is set, otherwise the stored [WebSource.xFrac].
     */
    fun resolvedXFrac(source: WebSource): Float {
        val corner = source.corner ?: return source.xFrac
        return if (corner.isRight()) {
            (CANVAS_W - source.widthPx - source.marginHpx).toFloat() / CANVAS_W
        } else {
            source.marginHpx.toFloat() / CANVAS_W
        }
    }

    /** See [resolvedXFrac]; vertical counterpart. */
    fun resolvedYFrac(source: WebSource): Float {
        val corner = source.corner ?: return source.yFrac
        return if (corner.isBottom()) {
            (CANVAS_H - source.heightPx - source.marginVpx).toFloat() / CANVAS_H
        } else {
            source.marginVpx.toFloat() / CANVAS_H
        }
    }

    /**
     * Pure list result for add/update; null means the change was rejected (limits).
     */
    fun upsertInto(current: List<WebSource>, source: WebSource): List<WebSource>? {
        val next = if (current.any { it.id == source.id }) {
            // Replacement keeps the list position, which decides priority in capped.
            current.map { if (it.id == source.id) source else it }
        } else {
            current + source
        }
        // Limits are checked on the result, so replacing a visual source with another visual
        // source succeeds at the cap.
        if (next.size > MAX_WEB_SOURCES) return null
        if (visualCount(next) > MAX_VISUAL_WEB_SOURCES) return null
        return next
    }

    /**
     * Cap a (possibly stale) list without changing relative z-order: non-visual overlays are kept
     * unconditionally; visual overlays are retained in list order until the visual cap, then
     * dropped; the total is truncated to [MAX_WEB_SOURCES].
     */
    fun capped(list: List<WebSource>): List<WebSource> {
        val out = ArrayList<WebSource>(list.size.coerceAtMost(MAX_WEB_SOURCES))
        var visual = 0
        for (s in list) {
            // The total cap also drops non-visual sources that come after the first 12 kept.
            if (out.size >= MAX_WEB_SOURCES) break
            if (s.mode.isVisual) {
                if (visual >= MAX_VISUAL_WEB_SOURCES) continue
                visual++
            }
            out.add(s)
        }
        return out
    }

    fun visualCount(list: List<WebSource>): Int = list.count { it.mode.isVisual }

    /** Apply one field edit by id; null means missing id, rejected URL or exceeded limits. */
    fun patchById(current: List<WebSource>, id: String, patch: (WebSource) -> WebSource): List<WebSource>? {
        val original = current.firstOrNull { it.id == id } ?: return null
        // Sanitised before the URL check, because the patch may change the URL.
        val patched = sanitize(patch(original))
        if (!isAllowedWebSourceUrl(patched.url)) return null
        return upsertInto(current, patched)
    }
}
