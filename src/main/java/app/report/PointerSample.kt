/*
 * Keeps one pointer's readings as Int bit patterns that are decoded back to floats on demand.
 * screenX and screenY turn the raw coordinates back into floats with Float.fromBits and pass a
 * null through unchanged.
 */
package app.report

/**
 * One pointer of a motion sample. Every float is kept as its raw IEEE bits, so NaN payloads and
 * negative zero survive. rawX and rawY are null where no raw accessor exists, and
 * rawUnavailableReason then says why.
 */
class PointerSample(
    @JvmField val index: Int,
    @JvmField val id: Int,
    @JvmField val toolType: Int,
    @JvmField val x: Int,
    @JvmField val y: Int,
    @JvmField val rawX: Int?,
    @JvmField val rawY: Int?,
    @JvmField val rawUnavailableReason: String?,
    @JvmField val pressure: Int,
    @JvmField val size: Int,
    @JvmField val touchMajor: Int,
    @JvmField val touchMinor: Int,
    @JvmField val toolMajor: Int,
    @JvmField val toolMinor: Int,
    @JvmField val orientation: Int,
    @JvmField val axes: IntArray,
    @JvmField val axisValues: IntArray,
) {
    // The raw screen coordinate when the sample carries one; null means only the view-local x is
    // known.
    fun screenX(): Float? = rawX?.let { Float.fromBits(it) }

    /**
     * fromBits gives back the exact float, so the bits 0x3F800000 decode to 1.0f.
     */
    fun screenY(): Float? = rawY?.let { Float.fromBits(it) }
}
