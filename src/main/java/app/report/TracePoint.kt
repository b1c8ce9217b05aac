package app.report

/** One decoded point of a pointer trace, with the clock its time came from. */
class TracePoint(
    val timeNanos: Long,
    val timeSource: String,
    val x: Double,
    val y: Double,
    val pressure: Float,
    val size: Float,
    val touchMajor: Float,
    val touchMinor: Float,
    val pressureBits: Int,
    val sizeBits: Int,
)
