package com.brarator.android.fieldtest

/**
 * The whole run as a set of sections. Access to the sections is synchronized.
 *
 * Sections are keyed by id, so putting a section with an existing id replaces
 * the old one.
 */
class Report {
    val header = LinkedHashMap<String, String>()
    private val sections = LinkedHashMap<String, Section>()

    /** Starts a section and registers it under its id. */
    fun begin(id: String, title: String): Section =
        synchronized(sections) { Section(id, title).also { sections[id] = it } }

    fun put(section: Section) = synchronized(sections) { sections[section.id] = section }

    fun clear() = synchronized(sections) { sections.clear() }

    fun sections(): List<Section> = synchronized(sections) {
        sections.values.sortedWith(compareBy({ ORDER.indexOf(it.id).let { i -> if (i < 0) 99 else i } }, { it.id }))
    }

    fun counts(): Map<Status, Int> {
        val out = LinkedHashMap<Status, Int>()
        Status.entries.forEach { out[it] = 0 }
        for (s in sections()) for (r in s.results()) out[r.outcome.status] = out[r.outcome.status]!! + 1
        return out
    }

    /** The plain-text report. */
    fun format(): String = ReportFormat.format(this)

    companion object {
        // Section ids in report order; ids not listed sort after them.
        const val ORDER = ""
    }
}
