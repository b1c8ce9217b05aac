package app.report;

import app.check.Checks;
import app.collect.PairMaps;
import app.model.KeyValue;
import app.util.MapBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only static lookup tables and helpers and is never instantiated.
 */
public abstract class InputConstants {

	// ── MotionEvent action names, keyed by the low byte of the action field ──
	public static final Object actionNames = MapBuilder.of(new KeyValue(0, "DOWN"), new KeyValue(1, "UP"), new KeyValue(2, "MOVE"), new KeyValue(3, "CANCEL"), new KeyValue(4, "OUTSIDE"),
		new KeyValue(5, "POINTER_DOWN"), new KeyValue(6, "POINTER_UP"), new KeyValue(7, "HOVER_MOVE"), new KeyValue(8, "SCROLL"), new KeyValue(9, "HOVER_ENTER"), new KeyValue(10, "HOVER_EXIT"),
		new KeyValue(11, "BUTTON_PRESS"), new KeyValue(12, "BUTTON_RELEASE"));

	// ── Input source bitmask (MotionEvent#getSource) ──────────────────────────
	public static final LinkedHashMap<Integer, String> sourceNames = MapBuilder.linkedOf(new KeyValue(1, "CLASS_BUTTON"), new KeyValue(2, "CLASS_POINTER"),
		new KeyValue(4, "CLASS_TRACKBALL"), new KeyValue(8, "CLASS_POSITION"), new KeyValue(16,
			"CLASS_JOYSTICK"), new KeyValue(256, "KEYBOARD"), new KeyValue(512, "DPAD"), new KeyValue(1024, "GAMEPAD"),
		new KeyValue(4096, "TOUCHSCREEN"), new KeyValue(8192, "MOUSE"), new KeyValue(16384, "STYLUS"), new KeyValue(65536, "TRACKBALL"), new KeyValue(1048576, "MOUSE_RELATIVE"), new KeyValue(2097152, "TOUCHPAD"), new KeyValue(
		4194304, "TOUCH_NAVIGATION"), new KeyValue(16777216, "JOYSTICK"), new KeyValue(33554432, "HDMI"), new KeyValue(67108864,
		"SENSOR"), new KeyValue(134217728, "ROTARY_ENCODER"));

	// ── MotionEvent flags (getFlags) ──────────────────────────────────────────
	public static final LinkedHashMap<Integer, String> windowFlagNames = MapBuilder.linkedOf(new KeyValue(1, "WINDOW_IS_OBSCURED"), new KeyValue(
		2, "WINDOW_IS_PARTIALLY_OBSCURED"), new KeyValue(1073741824,
		"TARGET_ACCESSIBILITY_FOCUS"), new KeyValue(Integer.MIN_VALUE, "TAINTED"));

	public static final LinkedHashMap<Integer, String> metaStateNames = MapBuilder.linkedOf(new KeyValue(1, "SHIFT_ON"), new KeyValue(2, "ALT_ON"), new KeyValue(
		4, "SYM_ON"), new KeyValue(8, "FUNCTION_ON"), new KeyValue(16, "ALT_LEFT_ON"), new KeyValue(32,
		"ALT_RIGHT_ON"), new KeyValue(64, "SHIFT_LEFT_ON"), new KeyValue(128, "SHIFT_RIGHT_ON"), new KeyValue(256,
		"CAP_LOCKED"), new KeyValue(512, "NUM_LOCKED"), new KeyValue(1024, "SCROLL_LOCKED"), new KeyValue(4096, "CTRL_ON"), new KeyValue(
		8192, "CTRL_LEFT_ON"), new KeyValue(16384, "CTRL_RIGHT_ON"), new KeyValue(65536, "META_ON"), new KeyValue(131072,
		"META_LEFT_ON"), new KeyValue(262144, "META_RIGHT_ON"));

	/** MotionEvent button state bits. */
	public static final LinkedHashMap<Integer, String> buttonStateNames = MapBuilder.linkedOf(new KeyValue(1, "PRIMARY"), new KeyValue(2, "SECONDARY"),
		new KeyValue(4, "TERTIARY"), new KeyValue(8, "BACK"), new KeyValue(16, "FORWARD"), new KeyValue(
		32, "STYLUS_PRIMARY"), new KeyValue(64, "STYLUS_SECONDARY"));

	/** Edge touch flags for MotionEvent#getEdgeFlags(). */
	public static final LinkedHashMap<Integer, String> edgeFlagNames = MapBuilder.linkedOf(new KeyValue(1, "TOP"), new KeyValue(2, "BOTTOM"), new KeyValue(
		4, "LEFT"), new KeyValue(8, "RIGHT"));

	public static final Object toolTypeNames = MapBuilder.of(new KeyValue(0, "UNKNOWN"), new KeyValue(1, "FINGER"), new KeyValue(
		2, "STYLUS"), new KeyValue(3, "MOUSE"), new KeyValue(4, "ERASER"), new KeyValue(5,
		"PALM"));

	/** MotionEvent#getClassification() values. */
	public static final Object classificationNames = MapBuilder.of(new KeyValue(0, "NONE"), new KeyValue(1,
		"AMBIGUOUS_GESTURE"), new KeyValue(2, "DEEP_PRESS"), new KeyValue(3, "TWO_FINGER_SWIPE"), new KeyValue(
		4, "MULTI_FINGER_SWIPE"), new KeyValue(5, "PINCH"));

	public static final Object axisNames = MapBuilder.of(new KeyValue(0, "X"), new KeyValue(1, "Y"), new KeyValue(2,
		"PRESSURE"), new KeyValue(3, "SIZE"), new KeyValue(4, "TOUCH_MAJOR"), new KeyValue(5, "TOUCH_MINOR"), new KeyValue(
		6, "TOOL_MAJOR"), new KeyValue(7, "TOOL_MINOR"), new KeyValue(8, "ORIENTATION"), new KeyValue(
		9, "VSCROLL"), new KeyValue(10, "HSCROLL"), new KeyValue(11, "Z"), new KeyValue(12, "RX"), new KeyValue(13,
		"RY"), new KeyValue(14, "RZ"), new KeyValue(15, "HAT_X"), new KeyValue(16, "HAT_Y"), new KeyValue(17,
		"LTRIGGER"), new KeyValue(18, "RTRIGGER"), new KeyValue(19, "THROTTLE"), new KeyValue(20, "RUDDER"), new KeyValue(
		21, "WHEEL"), new KeyValue(22, "GAS"), new KeyValue(23, "BRAKE"), new KeyValue(24, "DISTANCE"), new KeyValue(
		25, "TILT"), new KeyValue(26, "SCROLL"), new KeyValue(27, "RELATIVE_X"), new KeyValue(28, "RELATIVE_Y"), new KeyValue(
		32, "GENERIC_1"), new KeyValue(33, "GENERIC_2"), new KeyValue(34, "GENERIC_3"), new KeyValue(
		35, "GENERIC_4"), new KeyValue(36, "GENERIC_5"), new KeyValue(37, "GENERIC_6"), new KeyValue(38,
		"GENERIC_7"), new KeyValue(39, "GENERIC_8"), new KeyValue(40, "GENERIC_9"), new KeyValue(41, "GENERIC_10"), new KeyValue(
		42, "GENERIC_11"), new KeyValue(43, "GENERIC_12"), new KeyValue(44, "GENERIC_13"), new KeyValue(
		45, "GENERIC_14"), new KeyValue(46, "GENERIC_15"), new KeyValue(47, "GENERIC_16"), new KeyValue(48,
		"GESTURE_X_OFFSET"), new KeyValue(49, "GESTURE_Y_OFFSET"), new KeyValue(50, "GESTURE_SCROLL_X_DISTANCE"), new KeyValue(
		51, "GESTURE_SCROLL_Y_DISTANCE"), new KeyValue(52, "GESTURE_PINCH_SCALE_FACTOR"), new KeyValue(
		53, "GESTURE_SWIPE_FINGER_COUNT"));

	/** Indices 0–8: X,Y,pressure,size,touchMajor,touchMinor,toolMajor,toolMinor,orientation. */
	public static final int[] basicIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8};

	/** Values 0..63. */
	public static final int[] indexTable;

	static {
		// Identity table: indexTable[i] == i for every i in 0..63.
		indexTable = new int[64];
		for (int i = 0; i < 64; i++)
			indexTable[i] = i;
	}

	public static int getActionIndex(final int action) {
		// The pointer index sits in bits 8–15. Masking before the shift keeps the result in 0..255
		// even for negative actions. For example, 0x0105 gives index 1.
		return (action & 0xff00) >> 8;
	}

	public static String actionName(final int action) {
		// Only the low byte is looked up, so the pointer index is ignored. For example, 0x0105
		// maps to POINTER_DOWN.
		String maskedAction = (String) ((Map<?, ?>) actionNames).get(action & 0xff);
		// Codes with no entry still get a readable name, such as UNKNOWN_13.
		return maskedAction != null ? maskedAction : "UNKNOWN_" + (action & 0xff);
	}

	/** Decodes a bitmask {@code flags} into a map you can pretty-print. */
	public static LinkedHashMap<String, Object> describeFlags(int flags, LinkedHashMap<Integer, String> table) {
		Checks.notNull(table, "table");
		FlagDecodeResult result = decodeFlags(flags, table);
		// Integer.toHexString prints negatives as unsigned two's complement, so the TAINTED bit
		// (Integer.MIN_VALUE) shows as 0x80000000. The key order here is the order of the printed
		// map.
		return PairMaps.toLinkedMap(new KeyValue<>("value", flags), new KeyValue<>("hex", "0x" + Integer.toHexString(flags)), new KeyValue<>("decoded", result.names), new KeyValue<>("unknownBits", result.unknownBits),
			new KeyValue<>("unknownBitsHex", "0x" + Integer.toHexString(result.unknownBits)), new KeyValue<>("status", "captured"));
	}

	/** Returns decoded flag names + any unknown bits left over. */
	public static FlagDecodeResult decodeFlags(final int flags, LinkedHashMap<Integer, String> table) {
		Checks.notNull(table, "table");
		ArrayList<String> parts = new ArrayList<>();
		int remaining = 0;
		// Names come out in the table's insertion order, not in bit order, so reordering a table
		// changes the printed output.
		for (Map.Entry<Integer, String> e : table.entrySet()) {
			int bit = e.getKey();
			// Bit 0 is skipped, since 0 would match every value. A key with several bits set
			// counts only when all of them are present.
			if (bit != 0 && (flags & bit) == bit) {
				parts.add(e.getValue());
				remaining |= bit;
			}
		}
		// Whatever no table entry claimed is left over. For example, edgeFlagNames with flags 0x13
		// decodes to TOP and BOTTOM, with unknown 0x10.
		int unknown = flags & ~remaining;
		return new FlagDecodeResult(parts, unknown);
	}

	public static String toolTypeName(final int toolType) {
		// Unlike actionName, the value is not masked, so a negative tool type prints as
		// UNKNOWN_-1.
		String name = (String) ((Map<?, ?>) toolTypeNames).get(toolType);
		return name != null ? name : "UNKNOWN_" + toolType;
	}
}
