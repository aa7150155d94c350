package com.meldenor.stream.core.changelog

/** Splits Keep-a-Changelog markdown into `## ` sections (skips the document title). */
fun parseChangelogSections(markdown: String): List<ChangelogSection> {
    val sections = mutableListOf<ChangelogSection>()
    var heading: String? = null
    val body = StringBuilder()

    // Lines before the first `## ` heading are dropped, and empty sections are still kept with an
    // empty body.
    fun flush() {
        val h = heading ?: return
        sections.add(ChangelogSection(h, body.toString().trim()))
        body.clear()
    }

    markdown.lineSequence().forEach { line ->
        if (line.startsWith("## ")) {
            flush()
            heading = line.removePrefix("## ").trim()
        } else if (heading != null) {
            body.append(line).append('\n')
        }
    }
    // Final flush emits the last section, which has no following heading to trigger it.
    flush()
    return sections
}

/**
 * First [max] changelog sections, in document order, as markdown
 * (`## heading` + body). Display label for an `[Unreleased]` heading is
 * "Latest changes".
 */
fun recentChangelog(markdown: String, max: Int): String =
    parseChangelogSections(markdown)
        .take(max.coerceAtLeast(0))
        .joinToString(separator = "\n\n") { section ->
            val heading = displayHeading(section.heading)
            if (section.body.isEmpty()) "## $heading" else "## $heading\n\n${section.body}"
        }

private fun displayHeading(raw: String): String {
    // Brackets are stripped, so "[1.2.0]" shows as "1.2.0" and "[unreleased]" as "Latest changes".
    val trimmed = raw.removePrefix("[").removeSuffix("]").trim()
    return if (trimmed.equals("Unreleased", ignoreCase = true)) "Latest changes" else trimmed
}
