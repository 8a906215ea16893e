// Cell animation tables per effect group (group = Board layer - 23, 38 groups) and the per-cell expiry counters.
public class Config {
	// sprite per piece index 0..Board.zeroIndex
	static final String PIECES = "\000\001\002\003\006\007\012\013\014";
	// overlay marker sprite per group for the persistent special states, \uffff = none
	static final String MARKERS = "\uffff\027\034\032\035\uffff\uffff\uffff\026\031\037\035\uffff\uffff\uffff\uffff\042\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\042\uffff\uffff\uffff\uffff\032\uffff\041\036\uffff\uffff\uffff";
	// groups of the transient states (clears, explosions, effects) that return to the idle layer 23
	static final long TRANSIENT = 0x387bfef000L;
	static String[] cellLabels = new String[38];
	static String[] hintLabels = new String[38];
	static String[] overlayLabels = new String[38];
	static int[] cellWidths = new int[38];
	static int[] hintWidths = new int[38];
	static int[] overlayWidths = new int[38];
	static int[] cellHeights = new int[38];
	static int[] hintHeights = new int[38];
	static int[] overlayHeights = new int[38];
	static int[] cellBaseX = new int[38];
	static int[] hintBaseX = new int[38];
	static int[] overlayBaseX = new int[38];
	static long[] cellFlags = new long[38];
	static long[] hintFlags = new long[38];
	static long[] overlayFlags = new long[38];
	static int[] primaryAction = new int[38];
	static int[] variant = new int[38];
	static int[] maxCounts = new int[38];
	static long[] groupBits = new long[38];
	static int[] counters = new int[64];

	static {
		for (int g = 0; g < 38; g++) {
			boolean ends = (TRANSIENT >> g & 1L) != 0L;
			char marker = MARKERS.charAt(g);
			char[] marks = new char[PIECES.length()];
			for (int k = 0; k < marks.length; k++)
				marks[k] = marker;
			cellLabels[g] = hintLabels[g] = PIECES;
			overlayLabels[g] = new String(marks);
			cellWidths[g] = hintWidths[g] = overlayWidths[g] = 21;
			cellHeights[g] = 21;
			hintHeights[g] = -1;
			overlayHeights[g] = marker == '\uffff' ? -1 : 21;
			cellBaseX[g] = ends ? 5 : 1;
			hintBaseX[g] = overlayBaseX[g] = 1;
			primaryAction[g] = ends ? 23 : -1;
			variant[g] = 1;
			maxCounts[g] = -1;
		}
	}
}
