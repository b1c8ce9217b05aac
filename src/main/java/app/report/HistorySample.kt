package app.report

/**
 * One historical batch of a motion event: its times on each clock that was read, and one
 * PointerSample per pointer.
 */
class HistorySample(
    @JvmField val index: Int,
    @JvmField val eventTimeMs: Long?,
    @JvmField val eventTimeNanosJava: Long?,
    @JvmField val eventTimeNanosNative: Long?,
    @JvmField val pointers: ArrayList<PointerSample>,
)
