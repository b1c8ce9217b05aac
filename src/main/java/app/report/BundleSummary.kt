package app.report

/** Everything the session report is built from: device, recorder state, finished trials and the tool plan. */
class BundleSummary(
    val device: LinkedHashMap<String, Any?>,
    val nativeModule: String,
    val captureMode: String,
    val verifyInputEnabled: Boolean,
    val sessionId: String,
    val sessionIncomplete: Boolean,
    val recoveredAfterInterruption: Boolean,
    val trials: List<TrialResult>,
    val toolPlanOverrides: Map<String, Pair<String, String>>,
    val recorder: LinkedHashMap<String, Any?>,
    val generatedAtUtc: String,
)
