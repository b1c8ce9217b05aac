package app.export

/** The session report as a JSON model and as the markdown rendered from it. */
class SummaryPair(@JvmField val json: LinkedHashMap<String, Any?>, @JvmField val markdown: String)
