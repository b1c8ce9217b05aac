/*
 * Gives readable names to the integer codes and bitmasks found in Android MotionEvent fields, for
 * building input reports. Plain value codes such as action, tool type, classification and axis are
 * looked up in static maps. Bitmasks such as source, flags, meta state, buttons and edges are
 * split by decodeFlags against an ordered table. describeFlags wraps that result in a report map.
 * All tables are built once at class load, and the helpers keep no other state.
 */
package app.report;

import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract with only static members, so it is used through the class and never instantiated.
 */
public abstract class InputConstants {

	// ── MotionEvent action names, keyed by the low byte of the action field ──
	public static final Object actionNames = MapsKt.mapOf(new Pair(0, "DOWN"), new Pair(1, "UP"), new Pair(2, "MOVE"), new Pair(3, "CANCEL"), new Pair(4, "OUTSIDE"),
		new Pair(5, "POINTER_DOWN"), new Pair(6, "POINTER_UP"), new Pair(7, "HOVER_MOVE"), new Pair(8, "SCROLL"), new Pair(9, "HOVER_ENTER"), new Pair(10, "HOVER_EXIT"),
		new Pair(11, "BUTTON_PRESS"), new Pair(12, "BUTTON_RELEASE"));

	// ── Input source bitmask (MotionEvent#getSource) ──────────────────────────
	public static final LinkedHashMap<Integer, String> sourceNames = MapsKt.linkedMapOf(new Pair(1, "CLASS_BUTTON"), new Pair(2, "CLASS_POINTER"),
		new Pair(4, "CLASS_TRACKBALL"), new Pair(8, "CLASS_POSITION"), new Pair(16,
			"CLASS_JOYSTICK"), new Pair(256, "KEYBOARD"), new Pair(512, "DPAD"), new Pair(1024, "GAMEPAD"),
		new Pair(4096, "TOUCHSCREEN"), new Pair(8192, "MOUSE"), new Pair(16384, "STYLUS"), new Pair(65536, "TRACKBALL"), new Pair(1048576, "MOUSE_RELATIVE"), new Pair(2097152, "TOUCHPAD"), new Pair(
		4194304, "TOUCH_NAVIGATION"), new Pair(16777216, "JOYSTICK"), new Pair(33554432, "HDMI"), new Pair(67108864,
		"SENSOR"), new Pair(134217728, "ROTARY_ENCODER"));

	// ── MotionEvent flags (getFlags) ──────────────────────────────────────────
	public static final LinkedHashMap<Integer, String> windowFlagNames = MapsKt.linkedMapOf(new Pair(1, "WINDOW_IS_OBSCURED"), new Pair(
		2, "WINDOW_IS_PARTIALLY_OBSCURED"), new Pair(1073741824,
		"TARGET_ACCESSIBILITY_FOCUS"), new Pair(Integer.MIN_VALUE, "TAINTED"));

	/**
	 * Each key is a single bit, so decodeFlags can match it on its own; insertion order sets the
	 * order of the decoded names.
	 */
	public static final LinkedHashMap<Integer, String> metaStateNames = MapsKt.linkedMapOf(new Pair(1, "SHIFT_ON"), new Pair(2, "ALT_ON"), new Pair(
		4, "SYM_ON"), new Pair(8, "FUNCTION_ON"), new Pair(16, "ALT_LEFT_ON"), new Pair(32,
		"ALT_RIGHT_ON"), new Pair(64, "SHIFT_LEFT_ON"), new Pair(128, "SHIFT_RIGHT_ON"), new Pair(256,
		"CAP_LOCKED"), new Pair(512, "NUM_LOCKED"), new Pair(1024, "SCROLL_LOCKED"), new Pair(4096, "CTRL_ON"), new Pair(
		8192, "CTRL_LEFT_ON"), new Pair(16384, "CTRL_RIGHT_ON"), new Pair(65536, "META_ON"), new Pair(131072,
		"META_LEFT_ON"), new Pair(262144, "META_RIGHT_ON"));

	/** MotionEvent button state bits. */
	public static final LinkedHashMap<Integer, String> buttonStateNames = MapsKt.linkedMapOf(new Pair(1, "PRIMARY"), new Pair(2, "SECONDARY"),
		new Pair(4, "TERTIARY"), new Pair(8, "BACK"), new Pair(16, "FORWARD"), new Pair(
		32, "STYLUS_PRIMARY"), new Pair(64, "STYLUS_SECONDARY"));

	/** Edge touch flags for MotionEvent#getEdgeFlags(). */
	public static final LinkedHashMap<Integer, String> edgeFlagNames = MapsKt.linkedMapOf(new Pair(1, "TOP"), new Pair(2, "BOTTOM"), new Pair(
		4, "LEFT"), new Pair(8, "RIGHT"));

	/**
	 * Typed as Object like actionNames, so toolTypeName casts it to Map before looking up.
	 */
	public static final Object toolTypeNames = MapsKt.mapOf(new Pair(0, "UNKNOWN"), new Pair(1, "FINGER"), new Pair(
		2, "STYLUS"), new Pair(3, "MOUSE"), new Pair(4, "ERASER"), new Pair(5,
		"PALM"));

	/** MotionEvent#getClassification() values. */
	public static final Object classificationNames = MapsKt.mapOf(new Pair(0, "NONE"), new Pair(1,
		"AMBIGUOUS_GESTURE"), new Pair(2, "DEEP_PRESS"), new Pair(3, "TWO_FINGER_SWIPE"), new Pair(
		4, "MULTI_FINGER_SWIPE"), new Pair(5, "PINCH"));

	/**
	 * Keys run 0–28 and then 32–53, so lookups of 29–31 or anything above 53 return null.
	 */
	public static final Map<Integer, String> axisNames = MapsKt.mapOf(new Pair(0, "X"), new Pair(1, "Y"), new Pair(2,
		"PRESSURE"), new Pair(3, "SIZE"), new Pair(4, "TOUCH_MAJOR"), new Pair(5, "TOUCH_MINOR"), new Pair(
		6, "TOOL_MAJOR"), new Pair(7, "TOOL_MINOR"), new Pair(8, "ORIENTATION"), new Pair(
		9, "VSCROLL"), new Pair(10, "HSCROLL"), new Pair(11, "Z"), new Pair(12, "RX"), new Pair(13,
		"RY"), new Pair(14, "RZ"), new Pair(15, "HAT_X"), new Pair(16, "HAT_Y"), new Pair(17,
		"LTRIGGER"), new Pair(18, "RTRIGGER"), new Pair(19, "THROTTLE"), new Pair(20, "RUDDER"), new Pair(
		21, "WHEEL"), new Pair(22, "GAS"), new Pair(23, "BRAKE"), new Pair(24, "DISTANCE"), new Pair(
		25, "TILT"), new Pair(26, "SCROLL"), new Pair(27, "RELATIVE_X"), new Pair(28, "RELATIVE_Y"), new Pair(
		32, "GENERIC_1"), new Pair(33, "GENERIC_2"), new Pair(34, "GENERIC_3"), new Pair(
		35, "GENERIC_4"), new Pair(36, "GENERIC_5"), new Pair(37, "GENERIC_6"), new Pair(38,
		"GENERIC_7"), new Pair(39, "GENERIC_8"), new Pair(40, "GENERIC_9"), new Pair(41, "GENERIC_10"), new Pair(
		42, "GENERIC_11"), new Pair(43, "GENERIC_12"), new Pair(44, "GENERIC_13"), new Pair(
		45, "GENERIC_14"), new Pair(46, "GENERIC_15"), new Pair(47, "GENERIC_16"), new Pair(48,
		"GESTURE_X_OFFSET"), new Pair(49, "GESTURE_Y_OFFSET"), new Pair(50, "GESTURE_SCROLL_X_DISTANCE"), new Pair(
		51, "GESTURE_SCROLL_Y_DISTANCE"), new Pair(52, "GESTURE_PINCH_SCALE_FACTOR"), new Pair(
		53, "GESTURE_SWIPE_FINGER_COUNT"));

	/** Indices 0–8: X,Y,pressure,size,touchMajor,touchMinor,toolMajor,toolMinor,orientation. */
	public static final int[] basicIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8};

	/** Values 0..63. */
	public static final int[] indexTable;

	static {
		// Identity table: entry i holds i for each i from 0 to 63.
		indexTable = new int[64];
		for (int i = 0; i < 64; i++)
			indexTable[i] = i;
	}

	/**
	 * ACTION_POINTER_INDEX_MASK is 0xff00 and the shift is 8. For action 0x0105 this gives pointer
	 * index 1.
	 */
	public static int getActionIndex(final int action) {
		return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	/**
	 * Only the low byte names the action, so 0x0105 maps to POINTER_DOWN, whatever the pointer
	 * index.
	 */
	public static String actionName(final int action) {
		String name = (String) ((Map<?, ?>) actionNames).get(action & MotionEvent.ACTION_MASK);
		// Unmapped actions keep their numeric code, for example 14 becomes UNKNOWN_14.
		return name != null ? name : "UNKNOWN_" + (action & MotionEvent.ACTION_MASK);
	}

	/** Decodes a bitmask {@code flags} into a map you can pretty-print. */
	public static LinkedHashMap<String, Object> describeFlags(int flags, LinkedHashMap<Integer, String> table) {
		Intrinsics.checkNotNullParameter(table, "table");
		// Decodes first so the report can show both the named bits and the leftover bits.
		FlagDecodeResult result = decodeFlags(flags, table);
		// A negative flags value, such as one with the sign bit for TAINTED, prints as eight hex
		// digits: 0x80000000.
		return MapsKt.linkedMapOf(new Pair<>("value", flags), new Pair<>("hex", "0x" + Integer.toHexString(flags)), new Pair<>("decoded", result.names), new Pair<>("unknownBits", result.unknownBits),
			new Pair<>("unknownBitsHex", "0x" + Integer.toHexString(result.unknownBits)), new Pair<>("status", "captured"));
	}

	/** Returns decoded flag names + any unknown bits left over. */
	public static FlagDecodeResult decodeFlags(final int flags, LinkedHashMap<Integer, String> table) {
		Intrinsics.checkNotNullParameter(table, "table");
		ArrayList<String> parts = new ArrayList<>();
		// Collects the bits matched by any table entry so they can be removed from flags
		// afterwards.
		int claimed = 0;
		// Iterates in the LinkedHashMap's insertion order, so names come out in table order, not
		// in bit order.
		for (Map.Entry<Integer, String> e : table.entrySet()) {
			int bit = e.getKey();
			// A zero key would match every input, because flags & 0 == 0, so it is skipped.
			// Requiring all of the key's bits also lets multi-bit keys match only when complete.
			if (bit != 0 && (flags & bit) == bit) {
				parts.add(e.getValue());
				claimed |= bit;
			}
		}
		// With buttonStateNames and flags 0x81, PRIMARY claims 1 and 0x80 is left as unknown.
		// Flags of 0 give no names and 0 unknown.
		int unknown = flags & ~claimed;
		return new FlagDecodeResult(parts, unknown);
	}

	public static String toolTypeName(final int toolType) {
		// Values from 0 to 5 resolve to names. Any other value gets the UNKNOWN_ prefix, for
		// example 7 becomes UNKNOWN_7.
		String name = (String) ((Map<?, ?>) toolTypeNames).get(toolType);
		return name != null ? name : "UNKNOWN_" + toolType;
	}
}
