/*
 * Keeps the whole match-board state in static 64-bit layers, one bit per square of an 8x8 grid
 * (square = row * 8 + column, row 0 at the top), alongside per-square int arrays, and applies the
 * board rules to them. findGroups finds runs of three or more, mergeGroups fuses them, and
 * tryPattern and tryPlace turn a group into a special piece. markGroups and shiftBoard make pieces
 * fall into cleared cells. tryMoves and legalPattern refill the board by backtracking, and
 * findAnyMove tries each 2x2 rotation on the scratch copy savedMasks. initStatics must run once
 * before anything else, and reset before each game.
 */
import java.util.Random;

public class Board {

	/**
	 * Fixed-point delay that markGroups gives to each square that starts to fall, set once in
	 * initStatics.
	 */
	public static int fallStartSpeed;
	public static int fallAcceleration;
	/**
	 * Number of ordinary piece types, one less than zeroIndex; tryMoves and bestPieceIndex draw
	 * random types from 0 up to this bound.
	 */
	public static final int pieceTypeCount = "\000\001\002\003\006\007\012\013".length() - 1;
	/**
	 * Boundary between piece layers and overlay layers: pieceIndexOf scans layers 0 through this
	 * index inclusive, while setSquare and moveMask stop just below it.
	 */
	public static final int zeroIndex = "\000\001\002\003\006\007\012\013".length();
	/**
	 * Number of overlay layers from zeroIndex up to layer 60, so arrayLength always works out to
	 * 61 whatever zeroIndex is.
	 */
	public static final int extraCount = 60 - zeroIndex + 1;
	public static final int arrayLength = zeroIndex + extraCount;
	static int moveCounter;
	static int repeatCount;
	static int stage;
	/**
	 * One bit per ordinary type, e.g. with five types (1 << 5) - 1 = 0b11111; tryMoves starts each
	 * square with this set of untried types.
	 */
	static final int fullMask = (1 << pieceTypeCount) - 1;
	/**
	 * Live board: pieceMasks[k] has bit s set when square s carries layer k; a square can carry
	 * several layers at once, such as a colour plus a special or overlay flag.
	 */
	static final long[] pieceMasks = new long[arrayLength];
	/**
	 * Scratch layers used to preserve pieceMasks across Game2.resetAll and for trial rotations in
	 * findAnyMove and handleEvent.
	 */
	static final long[] savedMasks = new long[arrayLength];
	/**
	 * Groups found by findGroups; only the first groupCount entries are meaningful, and
	 * groupOwners holds the layer index each group was built from.
	 */
	static final long[] groupMasks = new long[45];
	static final int[] groupOwners = new int[45];
	static final long[] groupBlocks = new long[45];
	/**
	 * Every square set (the value -1L) once initStatics has run.
	 */
	static long fullBoard;
	/**
	 * Bits 0 to 31 once initStatics has run, i.e. the upper four rows.
	 */
	static long rowMask;
	/**
	 * Shapes that tryPattern compares a shifted group against for an exact match; each fits in the
	 * low three bytes, so it spans at most three rows.
	 */
	static final long[] patternMasks = new long["\000\000\000\002\000\002\001\000\001".length()];
	static boolean enabled;
	static int groupCount;
	static int lastGroupCount;
	/**
	 * Per-square countdown for timed pieces; -1 means none, and findFreeSlot takes squares whose
	 * countdown has reached exactly 0.
	 */
	static final int[] cooldowns = new int[64];
	/**
	 * Backtracking stack for tryMoves: entry k holds the types still untried for square k, so
	 * stackTop doubles as the current square.
	 */
	static final int[] stack = new int[64];
	static int stackTop;
	static int pending;
	static int bonusPoints;
	static int bonusLevel;
	static int bonusStreak;
	static int chainCount;
	static boolean captureFlag;
	static long tokenMask;
	static boolean blockerFlag;
	static boolean hintUsed;
	static boolean shuffleUsed;
	/**
	 * After markGroups, a positive entry is how many rows that square's piece falls; a negative
	 * entry encodes a cleared square.
	 */
	static int[] dropDistances = new int[64];
	static int levelNumber;
	static int warpTime;
	static int fullTime;
	static int colorTurn;
	static boolean comboActive;
	static int[] cellMarks = new int[64];
	/**
	 * Squares of pieces on layers 8, 9, 12 or 16 that an effect has reached, gathered by
	 * spreadFrom, extendGroup, resolveCandidates and refreshLiberties.
	 */
	static long liberties;
	static int baseTime;
	static int tickLimit;
	static boolean stageDone;
	static int searchDepth;
	/**
	 * Squares already consumed this turn; spreadFrom, spreadMask and updateLiberties skip them,
	 * and tryPlace and pickSquare add to it.
	 */
	static long deadMask;
	static int progressCount;
	static int spawnTotal;
	static boolean firstTurn;
	/**
	 * Delayed layer additions: addCandidate stores the target layer and a tick count per square,
	 * and resolveCandidates counts them down; pendingLifeMask marks squares with an entry.
	 */
	static final int[] pendingLifeKinds = new int[64];
	static final int[] pendingLifeCounters = new int[64];
	static long pendingLifeMask;
	static int score;
	static final Random random = new Random();
	static boolean roundOver;
	static int captures;
	static int passCount;
	static int bestSquare;
	static boolean passFlag;
	static int passCooldown;
	/**
	 * Square picked as the current focus target, or -1 when none is chosen.
	 */
	static long focusMask;
	/**
	 * Multiplier curve built by buildTables and indexed by scaleScore with the percentage of time
	 * used.
	 */
	static int[] scoreTable = new int[100];
	static int retries;
	static boolean pendingLayer15;
	static boolean pendingSpecial;
	static int cleanRounds;
	static int bonusCount;
	static int bonusTotal;
	static int movesTotal;
	static int roundBonus;
	static int countLayer8;
	static int countLayer9;
	static int countLayer12;
	static int countLayer16;
	static int speedLevel;
	static boolean rotationDone;
	static boolean collapseFlag;


	/**
	 * Builds the derived constants; the loops only OR bits in, so calling this again leaves
	 * fullBoard and rowMask the same, and scoreTable is rebuilt from scratch.
	 */
	static void initStatics() {
		fallStartSpeed = FixedMath.fixedDiv(0x078000, 0x008000);
		fallAcceleration = FixedMath.fixedDiv(0x00C000, 0x008000);
		patternMasks[0] = 0x010107L;
		patternMasks[1] = 0x040407L;
		patternMasks[2] = 0x070101L;
		patternMasks[3] = 0x070404L;
		patternMasks[4] = 0x010701L;
		patternMasks[5] = 0x040704L;
		patternMasks[6] = 0x070202L;
		patternMasks[7] = 0x020207L;
		patternMasks[8] = 0x020702L;
		// Sets all 64 bits one at a time, giving -1L.
		for (int i = 0; i < 64; i++) {
			fullBoard = fullBoard | (1L << i);
		}
		// Four bytes shifted by 0, 8, 16 and 24, giving bits 0 to 31.
		for (int i = 0; i < 4; i++) {
			rowMask = rowMask | (0xFFL << (i * 8));
		}
		buildTables();
	}


	/**
	 * Restores per-game defaults; the tables that initStatics builds are left alone, and
	 * savedMasks is not cleared. Some values are sentinels: cooldowns and the pending arrays use
	 * -1 for empty, focusMask and bestSquare -1 for none, and tickLimit -1.
	 */
	static void reset() {
		repeatCount = 0;
		moveCounter = 0;
		stage = 0;
		Bits.fillLong(pieceMasks, 0);
		Bits.fillLong(groupMasks, 0);
		Bits.fillInt(groupOwners, 0);
		Bits.fillLong(groupBlocks, 0);
		enabled = true;
		groupCount = 0;
		Bits.fillInt(cooldowns, -1);
		Bits.fillInt(stack, 0);
		stackTop = 0;
		pending = 0;
		Bits.fillInt(dropDistances, 0);
		levelNumber = 1;
		lastGroupCount = 0;
		warpTime = 0;
		fullTime = 0;
		colorTurn = 0;
		comboActive = false;
		Bits.fillInt(cellMarks, 0);
		liberties = 0;
		Game2.cursorY = 3;
		Game2.cursorX = 3;
		baseTime = 2400;
		tickLimit = -1;
		stageDone = false;
		searchDepth = 0;
		deadMask = 0;
		progressCount = 0;
		spawnTotal = 0;
		bonusPoints = 0;
		bonusLevel = 0;
		chainCount = 0;
		bonusStreak = 0;
		firstTurn = false;
		tokenMask = 0;
		captureFlag = false;
		blockerFlag = false;
		pendingLayer15 = false;
		pendingSpecial = false;
		hintUsed = false;
		shuffleUsed = false;
		Bits.fillInt(pendingLifeKinds, -1);
		Bits.fillInt(pendingLifeCounters, -1);
		pendingLifeMask = 0;
		score = 0;
		roundOver = false;
		captures = 0;
		passCount = 0;
		bestSquare = -1;
		passFlag = false;
		passCooldown = 0;
		focusMask = -1;
		retries = 3;
		cleanRounds = 0;
		bonusCount = 0;
		bonusTotal = 0;
		movesTotal = 0;
		roundBonus = 0;
		speedLevel = 3;
	}


	/**
	 * Takes the mask of cleared squares and works out how far each remaining piece falls, then
	 * encodes the cleared squares and starts their fall timing. The first loop gives each
	 * uncleared square the count of cleared squares below it in its column. For example, with
	 * squares 16 and 24 cleared in column 0, squares 8 and 0 each end with 2.
	 */
	static void markGroups(long mask) {
		for (int i = 0; i < dropDistances.length; i++) {
			dropDistances[i] = 0;
		}
		for (int i = 0; i < 64; i++) {
			if ((mask & (1L << i)) == 0) {
				continue;
			}
			dropDistances[i] = -1;
			// Walks upward from the cleared square; squares that are themselves cleared are
			// skipped, so they keep -1 and are never counted as falling.
			if (i >= 8) {
				int aboveBit = i - 8;
				for (; aboveBit >= 0; aboveBit -= 8) {
					if ((mask & (1L << aboveBit)) == 0) {
						dropDistances[aboveBit]++;
					}
				}
			}
		}
		// Second pass: any square that moves or vanishes gets the start delay unless it already
		// has one.
		for (int i = 0; i < 64; i++) {
			if ((dropDistances[i] != 0) && (BoardEffects.delays[i] == 0)) {
				BoardEffects.delays[i] = fallStartSpeed;
			}
			if (dropDistances[i] < 0) {
				int groupSize = 1;
				int colorMaskValue = 0;
				// Scans the whole column: colorMaskValue counts every cleared square in it, and
				// groupSize counts this square plus the cleared squares below it.
				for (int j = i % 8; j < 64; j += 8) {
					if (dropDistances[j] < 0) {
						colorMaskValue = colorMaskValue + 1;
						if (j > i) {
							groupSize = groupSize + 1;
						}
					}
				}
				// Packs both counts into one negative value: with 16 and 24 cleared, square 16
				// becomes -((2 << 16) | 2) and square 24 becomes -((1 << 16) | 2).
				dropDistances[i] = -((groupSize << 16) | colorMaskValue);
				// Copies timing from the squares below in the same column; the lowest one with a
				// nonzero delay or move wins because the scan runs downward.
				long neighbors = columnMask(i);
				for (int pos = Bits.nextSetBitIndex(neighbors, 0); pos != -1; pos = Bits.nextSetBitIndex(
						neighbors, pos + 1)) {
					if ((BoardEffects.delays[pos] != 0)
							|| (BoardEffects.moves[pos] != 0)) {
						BoardEffects.delays[i] = BoardEffects.delays[pos];
						BoardEffects.moves[i] = BoardEffects.moves[pos];
					}
				}

			}
		}
	}


	/**
	 * Fires spreadFrom around each square of the mask that holds layer 8, 16 or 12 and is not yet
	 * dead. In kill mode a layer-8 piece is then removed, dropped from liberties and scored
	 * through Game2.addBonus, and key 35 is sent only while ScriptRunner.countQ is at most 10.
	 */
	static void processCaptures(long mask, boolean killMode) {
		int i = Bits.nextSetBitIndex(mask, 0);
		for (; i != -1; i = Bits.nextSetBitIndex(mask, i + 1)) {
			long pos = 1L << i;
			if ((deadMask & pos) != 0) {
				continue;
			}
			if ((pos & (pieceMasks[8] | pieceMasks[16] | pieceMasks[12])) != 0) {
				spreadFrom(i, mask, killMode);
				if (killMode) {
					pieceMasks[8] = pieceMasks[8] & (~(1L << i));
					liberties = liberties & (~(1L << i));
					Game2.addBonus(1L << i);
					if (ScriptRunner.countQ <= 10) {
						KeyDispatcher.dispatchKey(35);
					}
				}
			}

		}
	}


	/**
	 * Applies a radius-1 effect to the 3x3 block around square, clipped at the edges, and returns
	 * the affected squares. Each cell copies the centre's counter, then takes exactly one case: a
	 * delayed layer-21 mark, a join to liberties, or an immediate layer-21 mark. The spread
	 * argument is not read.
	 */
	static long spreadFrom(int square, long mask, boolean spread) {
		long result = 0;
		int radius = 1;
		int startRow = square / 8;
		int startCol = square % 8;
		// Clipping example: square 0 gives columns 0 to 1 and rows 0 to 1, so the index range 0..9
		// is walked and filtered down to 0, 1, 8 and 9.
		int minCol = Math.max(startCol - radius, 0);
		int maxCol = Math.min(startCol + radius, 7);
		int minRow = Math.max(startRow - radius, 0);
		int maxRow = Math.min(startRow + radius, 7);
		int topLeft = (minRow * 8) + minCol;
		int bottomRight = (maxRow * 8) + maxCol;
		for (int i = topLeft; i <= bottomRight; i++) {
			// The index range is a rectangle in row-major order, so indices outside the column
			// bounds between the two rows are skipped.
			if (((i % 8) > maxCol) || ((i % 8) < minCol)) {
				continue;
			}
			long pos = 1L << i;
			int row = i / 8;
			int col = i % 8;
			if ((deadMask & pos) != 0) {
				continue;
			}
			result = result | pos;
			Counter.setCounter(i, Config.counters[square]);
			// While a target is active, layer-16 and layer-9 pieces are queued one tick later
			// instead of firing at once.
			if ((BoardEffects.targetCell != -1)
					&& (((pieceMasks[16] & pos) != 0) || ((pieceMasks[9] & pos) != 0))) {
				addCandidate(i, 21, 1);
			} else if (((mask & pos) == 0) && ((pieceMasks[8] & pos) != 0)) {
				int distance = (Math.abs((square / 8) - row) + Math
						.abs((square % 8) - col)) * 2;
				addCandidate(i, 21, distance);
				BoardEffects.setPendingAction(i, 50, distance);
			} else if (((mask & pos) == 0) && ((pieceMasks[12] & pos) != 0)
					&& ((BoardEffects.targetCell != -1) || (focusMask != -1))) {
				addCandidate(i, 21, 1);
			} else if ((mask & pos) == 0
					&& ((pieceMasks[16] & pos) != 0 || (pieceMasks[9] & pos) != 0 || (pieceMasks[12] & pos) != 0)) {
				liberties = liberties | pos;
			} else {
				// Timed pieces (layer 13 or 14) hit for the first time trigger their event before
				// being marked, so a square already in layer 21 never fires twice.
				if ((pieceMasks[21] & pos) == 0) {
					if ((pieceMasks[13] & pos) != 0) {
						playEvent(13, i);
					} else if ((pieceMasks[14] & pos) != 0) {
						playEvent(14, i);
					}
				}
				// Plain cells, and the centre itself when it is in the mask, are marked in layer
				// 21 at once and have their counter cleared.
				addToMask(pos, 21);
				BoardEffects.queueCellAction(i, 0, -1);
				Counter.clearCounter(i);
			}
		}
		return result;
	}


	/**
	 * No bounds check: a 65th push throws ArrayIndexOutOfBoundsException, which tryMoves avoids by
	 * returning once stackTop reaches 64.
	 */
	static void pushStack(int value) {
		stack[stackTop++] = value;
	}


	/**
	 * Popping at stackTop 0 would throw; tryMoves only pops when stackTop is above 0.
	 */
	static int popStack() {
		return stack[--stackTop];
	}


	/**
	 * Fills groupMasks with every horizontal and then every vertical line of three or more
	 * same-layer squares in dataBuffer. Squares with no layer, layer 7, or the layer-14 lock are
	 * skipped and also stop a run. Each square starts its own scan, so a run of four at columns 0
	 * to 3 also yields the three-cell run at 1 to 3; mergeGroups removes such subsets. Merging and
	 * lastGroupCount happen only when campGroups is true.
	 */
	static void findGroups(long[] dataBuffer, boolean campGroups) {
		groupCount = 0;
		int i = 0;
		for (; i < 64; i++) {
			long pos = 1L << i;
			int column = i % 8;
			// The owner is the lowest layer holding the square, and the run continues only through
			// squares on that same layer.
			int colorOwner = indexIn(pos, dataBuffer);
			if ((colorOwner == -1) || (colorOwner == 7)
					|| ((dataBuffer[14] & pos) != 0)) {
				continue;
			}
			long result = dataBuffer[colorOwner];
			long colorMask = pos;
			int count = 1;
			if (column < 7) {
				// First index of the next row, so a horizontal scan never wraps: from square 10
				// (column 2) it stops before 16.
				int stopColumn = i + 8 - column;
				for (int j = i + 1; j < stopColumn; j++) {
					long newPos = 1L << j;
					if (((result & newPos) == 0) || ((dataBuffer[14] & newPos) != 0)) {
						break;
					}
					colorMask = colorMask | newPos;
					count += 1;
				}
				// Column 6 can reach at most two cells, and column 7 is excluded outright, so only
				// runs of three or more are recorded.
				if (count >= 3) {
					groupOwners[groupCount] = colorOwner;
					groupMasks[groupCount++] = colorMask;
				}
			}

		}

		i = 0;
		for (; i < 64; i++) {
			long pos = 1L << i;
			int row = i / 8;
			int colorOwner = indexIn(pos, dataBuffer);
			if ((colorOwner == -1) || (colorOwner == 7) || ((dataBuffer[14] & pos) != 0)) {
				continue;
			}
			long result = dataBuffer[colorOwner];
			long colorMask = pos;
			int count = 1;
			if (row < 7) {
				// One past the bottom of the board: for square 10 (row 1) this is 66, so j walks
				// 18, 26 ... 58.
				int stopRow = i + ((8 - row) * 8);
				for (int j = i + 8; j < stopRow; j += 8) {
					long newPos = 1L << j;
					if (((result & newPos) == 0) || ((dataBuffer[14] & newPos) != 0)) {
						break;
					}
					colorMask = colorMask | newPos;
					count += 1;
				}
				if (count >= 3) {
					groupOwners[groupCount] = colorOwner;
					groupMasks[groupCount++] = colorMask;
				}
			}

		}

		// findAnyMove calls with campGroups false because it only needs to know whether groupCount
		// is nonzero.
		if ((groupCount <= 0) || (campGroups == false)) {
			return;
		}
		mergeGroups(true);
		mergeGroups(false);
		lastGroupCount = groupCount;
	}


	/**
	 * Walks the groups from last to first and folds group i into an earlier group j of the same
	 * owner, then closes the gap. With checkOwner true it drops groups wholly contained in j, the
	 * sub-runs findGroups produces. With false it joins overlapping groups of at most three cells
	 * each, so a row run 0, 1, 2 and a column run 0, 8, 16 become one five-cell group.
	 */
	static void mergeGroups(boolean checkOwner) {
		boolean conquered = false;
		int i = groupCount - 1;
		for (; i > 0; i--) {
			int j = i - 1;
			for (; j >= 0; j--) {
				// Subset test: every cell of group i is also in group j.
				boolean contained = (groupMasks[i] & groupMasks[j]) == groupMasks[i];
				if (checkOwner) {
					conquered = groupOwners[i] == groupOwners[j]
							&& (groupMasks[i] & groupMasks[j]) != 0 && contained;
				} else {
					// Size limit applies to both sides, so a group already enlarged by a merge
					// takes no further partners in this pass.
					int sizeI = Bits.bitCount64(groupMasks[i]);
					int sizeJ = Bits.bitCount64(groupMasks[j]);
					conquered = groupOwners[i] == groupOwners[j]
							&& (groupMasks[i] & groupMasks[j]) != 0 && sizeI <= 3
							&& sizeJ <= 3;
				}
				// Only the first matching j absorbs i, so each i merges at most once.
				if (conquered) {
					groupMasks[j] = groupMasks[j] | groupMasks[i];
					groupCount = groupCount - 1;
					break;
				}
			}

			// Shifts the later entries down over slot i; groupBlocks is not moved along.
			if (conquered) {
				int k = i;
				for (; k < (groupMasks.length - 1); k++) {
					groupMasks[k] = groupMasks[k + 1];
					groupOwners[k] = groupOwners[k + 1];
				}
				conquered = false;
			}
		}

	}


	/**
	 * Turns one cell of a group into a piece of layer kind and returns false only when no usable
	 * cell is found. A square passed by the caller is used unchecked. With -1, the middle cell is
	 * tried first and then the first cell free of layers 8, 9, 12, 13 and 16. The chosen cell
	 * becomes dead and leaves every group, so clearing the group spares it. Layer 8 adds 3 to
	 * score, layer 9 adds 5 and layer 16 adds 30.
	 */
	static boolean tryPlace(int groupIndex, int requestedSquare, int kind,
			int effect) {
		int square = requestedSquare;
		// Middle is the ceil(n/2)-th set bit: five cells give the third, four cells give the
		// second. The walk starts from -1 so that the first step finds the lowest bit.
		if (square == -1) {
			int bitCount = Bits.bitCount64(groupMasks[groupIndex]);
			int middle = (bitCount / 2);
			if ((bitCount % 2) != 0) {
				middle = middle + 1;
			}
			int step = 0;
			while (step != middle) {
				step = step + 1;
				square = Bits.nextSetBitIndex(groupMasks[groupIndex],
						square + 1);
			}
			// The middle check also rejects layers 10 and 11, which the fallback scan below does
			// not.
			if (firstPieceIndex((1L << square), false, true, false) != -1) {
				square = -1;
			}
		}
		if (square == -1) {
			square = Bits.nextSetBitIndex(groupMasks[groupIndex], 0);
			for (; square != -1; square = Bits.nextSetBitIndex(groupMasks[groupIndex],
					square + 1)) {
				if (firstPieceIndex((1L << square), false, false, false) == -1) {
					break;
				}
			}
		}
		if (square == -1) {
			return false;
		}
		long pos = 1L << square;
		// Dead before the other updates so effects later this turn skip the new piece.
		deadMask = deadMask | pos;
		pieceMasks[10] = pieceMasks[10] & (~pos);
		pieceMasks[11] = pieceMasks[11] & (~pos);
		pieceMasks[21] = pieceMasks[21] & (~pos);
		// A timed layer-13 piece absorbed here has its countdown removed and counts as a capture.
		if (maskHas(pos, 13)) {
			cooldowns[square] = -1;
			removeFromMask(pos, 13);
			captures = captures + 1;
		}
		Game2.addMatches(pos);
		BoardEffects.clearCell(square);
		pieceMasks[kind] = pieceMasks[kind] | pos;
		for (int k = 0; k < groupCount; k++) {
			groupMasks[k] = groupMasks[k] & (~pos);
		}
		BoardEffects.applyAction(square, 23, 0);
		BoardEffects.applyAction(square, effect, 0);
		long blocked = pieceMasks[12];
		// Plays effect 51 on the remaining group cells, excluding layer-12 cells.
		BoardEffects.drawMaskCells(groupMasks[groupIndex] & (~blocked), 51, square, 0);
		if (kind == 8) {
			score = score + 3;
		} else if (kind == 9) {
			score = score + 5;
		} else if (kind == 16) {
			score = score + 30;
		}
		return true;
	}


	/**
	 * Checks whether the group has exactly one of the patternMasks shapes. The group is shifted
	 * right by its lowest index less a per-pattern offset, then compared for equality. With doit
	 * false it only reports a match. Otherwise it claims a combo slot for the shape, picks a cell
	 * and calls tryPlace with kind 8. It returns true on any match, even when placement fails.
	 */
	static boolean tryPattern(int groupIndex, boolean doit) {
		long group = 0;
		int start = Bits.nextSetBitIndex(groupMasks[groupIndex], 0);
		int pick = -1;
		for (int i = 0; i < patternMasks.length; i++) {
			group = groupMasks[groupIndex] >> (start - "\000\000\000\002\000\002\001\000\001".charAt(i));
			if (group != patternMasks[i]) {
				continue;
			}
			if (!doit) {
				return true;
			}
			// Slot choice: the 0x020702 shape claims 13, other shapes from index 4 on claim 14,
			// and the first four claim 12.
			if (group == 0x020702L) {
				ComboTracker.claimSlot(13);
			} else if (i >= 4) {
				ComboTracker.claimSlot(14);
			} else {
				ComboTracker.claimSlot(12);
			}
			// Walks a per-pattern number of set bits to reach the preferred cell. Landing on a
			// blocked cell resets pick to -1, so the walk restarts from the lowest bit; if it ends
			// at -1, tryPlace chooses the cell itself.
			for (int k = 0; k < "\001\003\003\005\002\004\004\002\003".charAt(i); k++) {
				pick = Bits.nextSetBitIndex(groupMasks[groupIndex], pick
						+ 1);
				if (firstPieceIndex((1L << pick), false, false,
						false) != -1) {
					pick = -1;
				}
			}
			// Only successful placements are counted in ScriptRunner.countA.
			if (tryPlace(groupIndex, pick, 8, 31)) {
				ScriptRunner.countA = ScriptRunner.countA + 1;
			}
			return true;
		}
		return false;
	}


	/**
	 * Advances the turn by whether the last search found groups: none counts as a non-placement
	 * and may lower the stage, while some counts as a placement and flags Game2.levelAdvanced.
	 * Nothing happens to the turn when enabled is false. comboActive is cleared only on the group
	 * path.
	 */
	static void endTurn(boolean customsScanned) {
		if (groupCount <= 0) {
			if (enabled) {
				advanceTurn(false, true);
			}
			return;
		}
		if (enabled) {
			advanceTurn(true, true);
			Game2.levelAdvanced = true;
		}
		if (customsScanned) {
			comboActive = false;
		}
	}


	/**
	 * Returns the lowest layer from 0 through zeroIndex inclusive that holds any bit of pos, or -1
	 * if none does; the do-while checks i before incrementing it.
	 */
	static int pieceIndexOf(long pos) {
		int i = 0;
		do {
			if ((pieceMasks[i] & pos) != 0) {
				return i;
			}
		} while (i++ < zeroIndex);
		return -1;
	}


	/**
	 * Same scan as pieceIndexOf but over a caller-supplied buffer, such as the savedMasks copy.
	 */
	static int indexIn(long pos, long[] dataBuffer) {
		int i = 0;
		do {
			if ((dataBuffer[i] & pos) != 0) {
				return i;
			}
		} while (i++ < zeroIndex);
		return -1;
	}


	/**
	 * Returns the lowest of layers 7 to 16 holding pos, or -1. Layer 7 counts only with ip, layers
	 * 10 and 11 only with prox, and layers 14 and 15 only with pc; with all three false it checks
	 * just 8, 9, 12, 13 and 16.
	 */
	static int firstPieceIndex(long pos, boolean ip, boolean prox, boolean pc) {
		for (int i = (7); i < (17); i++) {
			if (i == 7 && !ip) {
				continue;
			}
			if ((i == 14) || (i == 15)) {
				if (pc ^ true) {
					continue;
				}
			}
			if ((i == 10) || (i == 11)) {
				if (prox ^ true) {
					continue;
				}
			}
			if ((pieceMasks[i] & pos) != 0) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * True when any bit of pos is on one of the four special layers 8, 9, 12 or 16.
	 */
	static boolean isSpecial(long pos) {
		if (((pieceMasks[12] & pos) != 0) || ((pieceMasks[16] & pos) != 0)
				|| ((pieceMasks[9] & pos) != 0)
				|| ((pieceMasks[8] & pos) != 0)) {
			return true;
		}
		return false;
	}


	static void addToMask(long pos, int maskVal) {
		pieceMasks[maskVal] = pieceMasks[maskVal] | pos;
	}


	static boolean maskHas(long pos, int maskVal) {
		return ((pieceMasks[maskVal] & pos) != 0);
	}


	static boolean arrayHas(long pos, int maskVal, long[] dataBuffer) {
		return ((dataBuffer[maskVal] & pos) != 0);
	}


	static void removeFromMask(long pos, int maskVal) {
		pieceMasks[maskVal] = pieceMasks[maskVal] & (~pos);
	}


	/**
	 * The do-while clears layers 7 through 17 inclusive.
	 */
	static void clearSquare(long pos) {
		int i = (7);
		do {
			pieceMasks[i] = pieceMasks[i] & (~pos);
		} while (i++ < (17));
		// Only the lowest square of pos has its cooldown reset, so pos is meant to be one bit; an
		// empty pos yields index -1 and the array access throws.
		int index = Bits.nextSetBitIndex(pos, 0);
		cooldowns[index] = -1;
	}


	/**
	 * Gives one square exactly one layer below zeroIndex in dataBuffer.
	 */
	static void setSquare(long[] dataBuffer, int type, long pos) {
		for (int i = 0; i < zeroIndex; i++) {
			dataBuffer[i] = dataBuffer[i] & (~pos);
		}
		dataBuffer[type] = dataBuffer[type] | pos;
		int index = Bits.nextSetBitIndex(pos, 0);
		// The action and the cooldown reset always go to the live shared arrays, even when
		// dataBuffer is a scratch copy.
		BoardEffects.applyAction(index, 23, 0);
		cooldowns[index] = -1;
	}


	/**
	 * Rotates the 2x2 block whose top-left is square, clockwise: top-left goes to top-right,
	 * top-right to bottom-right, bottom-right to bottom-left and bottom-left to top-left. The
	 * block is refused if any cell carries layer 10 or 14. With doit false only layers 0 to 15 of
	 * currentState rotate and nothing else changes. With doit true the live board rotates via
	 * swapSquares and groups are searched. Returns false only when the block is refused.
	 */
	static boolean checkSquare(int square, boolean fixHint,
			long[] currentState, boolean doit) {
		int squarea = square;
		int squareb = square + 1;
		int squarec = square + 8;
		int squared = square + 8 + 1;
		// Square must sit in columns 0 to 6 and rows 0 to 6 so that +1, +8 and +9 stay in the same
		// block.
		boolean matcha = (arrayHas((1L << squarea), 10, currentState))
				|| (arrayHas((1L << squarea), 14, currentState));
		boolean matchb = (arrayHas((1L << squareb), 10, currentState))
				|| (arrayHas((1L << squareb), 14, currentState));
		boolean matchc = (arrayHas((1L << squarec), 10, currentState))
				|| (arrayHas((1L << squarec), 14, currentState));
		boolean matchd = (arrayHas((1L << squared), 10, currentState))
				|| (arrayHas((1L << squared), 14, currentState));
		// When refused and doit is set, each locked cell gets a shake effect sized from
		// BoardEffects.fieldOffsetA, then key 31 and mode 2.
		if (matcha || matchb || matchc || matchd) {
			if (!doit) {
				return false;
			}
			int sc = FixedMath.fixedMul(BoardEffects.fieldOffsetA, 0x014000);
			if (matcha) {
				BoardEffects.setEffect(squarea, 0, 0, sc, 5, 0x10L, true, sc);
			}
			if (matchb) {
				BoardEffects.setEffect(squareb, 0, 0, sc, 5, 0x10L, true, sc);
			}
			if (matchc) {
				BoardEffects.setEffect(squarec, 0, 0, sc, 5, 0x10L, true, sc);
			}
			if (matchd) {
				BoardEffects.setEffect(squared, 0, 0, sc, 5, 0x10L, true, sc);
			}
			KeyDispatcher.dispatchKey(31);
			BoardEffects.setMode(2, 0, -1);
			return false;
		} else {
			// Marks each cell with one of layers 17 to 20 after clearing the other three: top-left
			// 17, top-right 20, bottom-right 18, bottom-left 19.
			if (fixHint) {
				clearFour(squarea, 17, true);
				clearFour(squareb, 20, true);
				clearFour(squared, 18, true);
				clearFour(squarec, 19, true);
			}
			// Three swaps all through the top-left cell produce the rotation: after a<->b, a<->d
			// and a<->c, the top-left holds the old bottom-left value.
			if (doit) {
				swapSquares(squarea, squareb);
				swapSquares(squarea, squared);
				swapSquares(squarea, squarec);
			} else {
				for (int i = 0; i < 16; i++) {
					currentState[i] = swapBits(squarea, squareb, currentState[i]);
					currentState[i] = swapBits(squarea, squared, currentState[i]);
					currentState[i] = swapBits(squarea, squarec, currentState[i]);
				}
			}
			// Searches groups on currentState, not pieceMasks. Key 7 sounds when none is found.
			// groupCount is then zeroed, so the caller must search again to use the groups.
			if (doit) {
				findGroups(currentState, true);
				if (groupCount == 0) {
					KeyDispatcher.dispatchKey(7);
				}
				groupCount = 0;
				BoardEffects.setMode(1, 0, -1);
			}
		}
		return true;
	}


	/**
	 * Clears direction layers 17 to 20 at baseSquare and, when flag is set, marks dataField there.
	 */
	static void clearFour(int baseSquare, int dataField, boolean flag) {
		long pos = 1L << baseSquare;
		removeFromMask(pos, 17);
		removeFromMask(pos, 18);
		removeFromMask(pos, 19);
		removeFromMask(pos, 20);
		if (flag) {
			addToMask(pos, dataField);
		}
	}


	/**
	 * Starts or restores a game in mode. When restoring, all arrayLength layers are copied to
	 * savedMasks and back, so the board survives Game2.resetAll. A fresh start fills the board
	 * through search and runs setupTimer; a restore only records param as ScriptRunner.slot.
	 */
	static void startGame(int mode, int param, boolean restoring) {
		if (restoring) {
			for (int i = 0; i < arrayLength; i++) {
				savedMasks[i] = pieceMasks[i];
			}
		}
		Game2.resetAll();
		if (restoring) {
			for (int i = 0; i < arrayLength; i++) {
				pieceMasks[i] = savedMasks[i];
			}
		}
		ActionHandler.load(mode, true);
		Game2.gameMode = mode;
		Counter.total = 0;
		// Modes 0 and 1 start at level -1 and the others at 0; tryMoves treats level 0 as its
		// first phase.
		Game2.levelNumber = mode < 2 ? -1 : 0;
		repeatCount = 0;
		stage = 0;
		moveCounter = 0;
		firstTurn = true;
		chooseTimeLimit();
		if (restoring == false) {
			// A filledSquares of -1 means every square is refilled.
			search(pieceMasks, -1, false);
			setupTimer(mode, param, true);
		} else {
			ScriptRunner.slot = param;
		}
		ComboTracker.claimSlot(7);
		ComboTracker.claimSlot(8);
		if (mode == 1) {
			ComboTracker.claimSlot(20);
		} else if (mode == 3) {
			ComboTracker.claimSlot(22);
		}
		Game2.state = 2;
		Game2.stateTicks = -1;
		// A restore into any sub-state other than 2 sets pendingRestart and goes to sub-state 4;
		// otherwise play begins at sub-state 0.
		if (restoring && (Game2.subState != 2)) {
			pendingRestart = true;
			Game2.setSubState(4);
		} else {
			ScreenRenderer.isActive = true;
			Game2.setSubState(0);
		}
	}

	/**
	 * Set by startGame when a restore lands in a sub-state other than 2.
	 */
	static boolean pendingRestart = false;


	/**
	 * Sets forcedRestart, then resumes in normal, non-turn mode.
	 */
	static void startTurn(int mode) {
		forcedRestart = true;
		resumeGame(mode, false);
	}

	static boolean forcedRestart = false;
	static boolean levelPending = false;


	/**
	 * Rebuilds a level for mode without refilling the board. setupTimer runs with freshStart
	 * false, so mode 3 keeps its current baseTime. Afterwards it enters state 11 in turn mode,
	 * replays the move at the cursor if one was made, or otherwise looks for a hint move and
	 * enters state 3.
	 */
	static void resumeGame(int mode, boolean turnMode) {
		Game2.resetAll();
		Game2.gameMode = mode;
		ActionHandler.load(mode, false);
		setupTimer(mode, mode == 2 ? ScriptRunner.slot : Game2.levelNumber, false);
		GameController.startLevel();
		ActionHandler.load(mode, false);
		ActionHandler.load(mode, true);
		BoardEffects.refreshOverlay();
		if (turnMode) {
			Game2.setState(11);
		} else {
			if (Game2.moveMade) {
				Game2.tryMove(Game2.cursorY * 8 + Game2.cursorX, true);
			} else {
				findAnyMove(false);
				Game2.setState(3);
			}
		}
		GameController.setMode(11);
	}


	/**
	 * Sets the timers for mode. Mode 3 uses baseTime, reset to 2400 only on a fresh start; mode 2
	 * runs the script for slot param; other modes scale colorTurn with the level.
	 */
	static void setupTimer(int mode, int param, boolean freshStart) {
		if (mode == 3) {
			if (freshStart) {
				baseTime = 2400;
			}
			fullTime = baseTime;
			warpTime = fullTime;
			// With baseTime 2400 the tick limit is 2400 / 8 = 300.
			tickLimit = (baseTime / 8);
			colorTurn = 2400;
		} else if (mode == 2) {
			ScriptRunner.slot = param;
			ScriptRunner.execute(ScriptRunner.currentKey(), false);
		} else if (mode != 3) {
			fullTime = 0;
			warpTime = 0;
			// Level -1 and level 0 both give difficulty 1. Level 5 gives 6, so colorTurn = 50 + 6
			// * 7 = 92; hitCount becomes 10 from difficulty 2 on.
			int difficulty = Math.max(param + 1, 1);
			colorTurn = (50 + (difficulty * 7));
			passCooldown = 0;
			if (difficulty >= 2) {
				ComboTracker.hitCount = 10;
			}
		}
	}


	/**
	 * Sets searchDepth, and only in mode 0: 3 without a shown hint, otherwise i + 2 for the first
	 * threshold in the constant string that exceeds a 0 to 99 roll.
	 */
	final static void chooseTimeLimit() {
		if (Game2.gameMode == 0) {
			if (Game2.hintShown) {
				int roll = Bits.nextBoundedInt((100), random);
				// If the roll is not below any threshold, searchDepth keeps its previous value.
				for (int i = 0; i < "\041\102\144".length(); i++) {
					if (roll < "\041\102\144".charAt(i)) {
						searchDepth = (i + 2);
						return;
					}
				}
			} else {
				searchDepth = 3;
			}
		}
	}


	/**
	 * Refills the board up to 100 times and stops at the first fill that has at least one move;
	 * after 100 failed tries the last fill stays.
	 */
	static void search(long[] boardSnapshot, long compareSquares,
			boolean subgroups) {
		for (int i = 0; i < 100; i++) {
			tryMoves(boardSnapshot, compareSquares, subgroups);
			if (findAnyMove(true)) {
				break;
			}
		}
	}


	// Backtracking fill: stackTop is both the current square and the depth of the
	// stack of remaining piece types per square.
	static boolean tryMoves(long[] layerState, long filledSquares,
			boolean result) {
		// Untried types for the current square; starts with every type.
		int wall = fullMask;
		boolean pushStart = true;
		// -1 means every square is being filled, and only then can the first phase apply.
		boolean noPiecesLeft = filledSquares == -1;
		boolean firstPhase = (Game2.levelNumber == 0) && noPiecesLeft
				&& (firstTurn == false);
		boolean difficultPhase = (firstPhase == false)
				&& (Game2.levelNumber > 0);
		stackTop = 0;
		while (true) {
			long pos = 1L << stackTop;
			boolean advanced = false;
			fill: {
				if ((filledSquares & pos) != 0) {
					int type;
					do {
						// Every type for this square has failed, so control leaves the block with
						// advanced false and backtracks.
						if (wall == 0) {
							break fill;
						}
						int take;
						// In modes 0 and 1 outside both phases, take ranges over one fewer value:
						// with three untried types, take is 0 or 1, so the highest-order untried
						// type is drawn only when it is the last one left.
						if (((Game2.gameMode != 1) && (Game2.gameMode != 0))
								|| difficultPhase
								|| firstPhase) {
							take = Bits.nextBoundedInt(Bits.bitCount(wall), random);
						} else {
							take = Bits.nextBoundedInt(Math.max(Bits.bitCount(wall) - 1, 1), random);
						}
						int seen = -1;
						// Finds the take-th set bit of wall; ++seen runs only for bits still in
						// wall because of short-circuiting.
						for (type = 0; type < pieceTypeCount
								&& (((1 << type) & wall) == 0 || ++seen != take); type++) {
						}
						wall = wall & (~(1 << type));
					} while (legalPattern(layerState, stackTop, type, filledSquares,
							result) == false);
					// The placed type is written into layerState, and the remaining untried types
					// are pushed so a later backtrack can resume this square.
					setSquare(layerState, type, pos);
					pushStack(wall);
					pushStart = true;
					wall = fullMask;
					advanced = true;
				} else if (pushStart) {
					pushStack(wall);
					pushStart = true;
					wall = fullMask;
					advanced = true;
				}
			}
			if (stackTop >= 64) {
				return true;
			}
			// Backtracking past square 0 means no fill exists and returns false; otherwise the
			// popped wall resumes that square.
			if (!advanced) {
				if (stackTop > 0) {
					wall = popStack();
					pushStart = false;
					continue;
				}
				return false;
			}
		}
	}


	/**
	 * Returns false if giving src the layer newtype would join two filled squares already of that
	 * layer. The checks cover three in a row in any position and a 2x2 block with src at any
	 * corner. A neighbour counts only when it is in filledSquares and already has that layer. The
	 * last argument is not read.
	 */
	static boolean legalPattern(long[] dataBuffer, int src, int newtype,
			long filledSquares, boolean result) {
		int type = newtype;
		int row = src / 8;
		int column = src % 8;
		// src between its left and right neighbours: with src 10 this checks squares 9 and 11.
		if ((column > 0) && (column < 7)
				&& (((filledSquares & (5L << (src - 1))) == (5L << (src - 1))) && ((dataBuffer[type] & (5L << (src - 1))) == (5L << (src - 1))))) {
			return false;
		}
		// src between the squares directly above and below.
		if ((row > 0)
				&& (row < 7)
				&& (((filledSquares & (0x010001L << (src - 8))) == (0x010001L << (src - 8))) && ((dataBuffer[type] & (0x010001L << (src - 8))) == (0x010001L << (src - 8))))) {
			return false;
		}
		// src at the left end of a horizontal line; columns 6 and 7 lack room.
		if ((column < 6)
				&& (((filledSquares & (3L << (src + 1))) == (3L << (src + 1))) && ((dataBuffer[type] & (3L << (src + 1))) == (3L << (src + 1))))) {
			return false;
		}
		if ((column > 1)
				&& (((filledSquares & (3L << (src - 2))) == (3L << (src - 2))) && ((dataBuffer[type] & (3L << (src - 2))) == (3L << (src - 2))))) {
			return false;
		}
		// src above two squares in its column, then below two.
		if ((row < 6)
				&& (((filledSquares & (257L << (src + 8))) == (257L << (src + 8))) && ((dataBuffer[type] & (257L << (src + 8))) == (257L << (src + 8))))) {
			return false;
		}
		if ((row > 1)
				&& (((filledSquares & (257L << (src - 16))) == (257L << (src - 16))) && ((dataBuffer[type] & (257L << (src - 16))) == (257L << (src - 16))))) {
			return false;
		}
		// 771 sets bits 0, 1, 8 and 9, a 2x2 block. Removing src leaves the other three, with src
		// as top-left here; the next three checks put src at top-right, bottom-left and
		// bottom-right.
		if ((row < 7)
				&& (column < 7)
				&& ((filledSquares & ((771L << (src)) & (~(1L << src)))) == ((771L << (src)) & (~(1L << src))))
				&& ((dataBuffer[type] & ((771L << (src)) & (~(1L << src)))) == ((771L << (src)) & (~(1L << src))))) {
			return false;
		}
		if ((row < 7)
				&& (column > 0)
				&& ((filledSquares & ((771L << (src - 1)) & (~(1L << src)))) == ((771L << (src - 1)) & (~(1L << src))))
				&& ((dataBuffer[type] & ((771L << (src - 1)) & (~(1L << src)))) == ((771L << (src - 1)) & (~(1L << src))))) {
			return false;
		}
		if ((column < 7)
				&& (row > 0)
				&& (((filledSquares & ((771L << (src - 8)) & (~(1L << src)))) == ((771L << (src - 8)) & (~(1L << src)))) && ((dataBuffer[type] & ((771L << (src - 8)) & (~(1L << src)))) == ((771L << (src - 8)) & (~(1L << src)))))) {
			return false;
		}
		if ((column > 0)
				&& (row > 0)
				&& (((filledSquares & ((771L << (src - 8 - 1)) & (~(1L << src)))) == ((771L << (src - 8 - 1)) & (~(1L << src)))) && ((dataBuffer[type] & ((771L << (src - 8 - 1)) & (~(1L << src)))) == ((771L << (src - 8 - 1)) & (~(1L << src)))))) {
			return false;
		}
		return true;
	}


	/**
	 * Lets pieces fall by the distances markGroups stored. Squares go from the bottom up, so lower
	 * pieces settle first. Each piece is swapped one row down at a time until it reaches
	 * endSquare, which carries the cleared cell upward. For example, square 8 with drop 2 swaps
	 * 8<->16 and then 16<->24. Per-square arrays and overlay layers travel with each step; icon,
	 * respawn and elapsed data swap once between the start and end squares.
	 */
	static void shiftBoard() {
		int square = 64 - 1;
		for (; square >= 0; square--) {
			int drop = dropDistances[square];
			if (drop <= 0) {
				continue;
			}
			int endSquare = square + (8 * drop);
			int step = 0;
			for (; step < drop; step++) {
				int destination = square + (8 * step);
				long posA = 1L << destination;
				long posB = 1L << destination + 8;
				// Layer membership is swapped rather than copied: the lower square takes the upper
				// piece's layer, and the upper square takes the lower square's layer if it has
				// one.
				int typeA = pieceIndexOf(posA);
				int typeB = pieceIndexOf(posB);
				pieceMasks[typeA] = pieceMasks[typeA] & (~posA);
				if (typeB >= 0) {
					pieceMasks[typeB] = pieceMasks[typeB] & (~posB);
					pieceMasks[typeB] = pieceMasks[typeB] | posA;
				}
				pieceMasks[typeA] = pieceMasks[typeA] | posB;
				// Always true for a valid drop, since destination + 8 must stay on the board.
				if (destination < 56) {
					shiftRow(BoardEffects.hitCounts, destination);
					shiftRow(BoardEffects.missCounts, destination);
					shiftRow(BoardEffects.stateCounts, destination);
					shiftRow(cooldowns, destination);
					shiftRow(dropDistances, destination);
					shiftRow(BoardEffects.moves, destination);
					shiftRow(BoardEffects.delays, destination);
				}
				int extra = 0;
				// Overlay layers from zeroIndex to 60 are exchanged bit by bit, so flags move with
				// their pieces.
				for (; extra < extraCount; extra++) {
					long swapped = 0;
					if ((pieceMasks[zeroIndex + extra] & posA) != 0) {
						swapped = swapped | posB;
					}
					if ((pieceMasks[zeroIndex + extra] & posB) != 0) {
						swapped = swapped | posA;
					}
					pieceMasks[zeroIndex + extra] = pieceMasks[zeroIndex + extra]
							& (~(posA | posB));
					pieceMasks[zeroIndex + extra] = pieceMasks[zeroIndex + extra]
							| swapped;
				}
			}
			if ((BoardEffects.iconTimers[square] > 0)
					|| (BoardEffects.iconTimers[endSquare] > 0)) {
				swapInts(BoardEffects.iconTimers, square, endSquare);
				swapInts(BoardEffects.iconCells, square, endSquare);
				swapInts(BoardEffects.iconLifetimes, square, endSquare);
			}
			if ((BoardEffects.respawnTimers[square] > 0)
					|| (BoardEffects.respawnTimers[endSquare] > 0)) {
				swapInts(BoardEffects.respawnTimers, square, endSquare);
			}
			if (((BoardEffects.elapsedTime & (1L << square)) != 0)
					|| ((BoardEffects.elapsedTime & (1L << endSquare)) != 0)) {
				BoardEffects.elapsedTime = swapBits(square, endSquare,
						BoardEffects.elapsedTime);
			}
		}
		// Propagates fall timing after every piece has moved.
		propagate();
	}


	/**
	 * Swaps array[square] and array[square + 8] without a temporary: 3 and 5 become 8, then 5,
	 * then 3. Wrapping on overflow still restores the right values in two's complement.
	 */
	final static void shiftRow(int[] array, int square) {
		array[square + 8] = array[square + 8] + array[square];
		array[square] = array[square + 8] - array[square];
		array[square + 8] = array[square + 8] - array[square];
	}


	final static void swapInts(int[] array, int a, int b) {
		int temp = array[a];
		array[a] = array[b];
		array[b] = temp;
	}


	/**
	 * Bottom-up pass that gives each square of rows 0 to 6 the most negative delay and move found
	 * below it in its column. Squares are visited in descending order, so a value set in a lower
	 * row is seen by every row above it.
	 */
	final static void propagate() {
		long column = 0;
		int below = 0;
		int square = (64 - 8) - 1;
		for (; square >= 0; square--) {
			column = columnMask(square);
			below = Bits.nextSetBitIndex(column, 0);
			for (; below != -1; below = Bits.nextSetBitIndex(column, below + 1)) {
				if ((BoardEffects.delays[below] < 0)
						&& (BoardEffects.delays[below] < BoardEffects.delays[square])) {
					BoardEffects.delays[square] = BoardEffects.delays[below];
				}
				if ((BoardEffects.moves[below] < 0)
						&& (BoardEffects.moves[below] < BoardEffects.moves[square])) {
					BoardEffects.moves[square] = BoardEffects.moves[below];
				}
			}
		}
	}


	/**
	 * Places a random piece from the squares of layer 22. Token 13 turns a chosen square into a
	 * timed layer-13 piece. Token 7 converts one to layer 7, but only if the board still has a
	 * move afterwards. Any token first clears its pending flag, and nothing is placed once
	 * Game2.targetReached is set.
	 */
	static void handleEvent(int token) {
		boolean active = true;
		boolean countdown = token == 13 ? true : false;
		boolean accumulate = token == 7 ? true : false;
		if (Game2.targetReached) {
			if (token == 13) {
				captureFlag = false;
			} else if (token == 7) {
				blockerFlag = false;
			}
			return;
		}
		long available = pieceMasks[22];
		if (active) {
			if (token == 13) {
				captureFlag = false;
			} else if (token == 7) {
				blockerFlag = false;
			}
			if (Game2.targetReached) {
				return;
			}
			boolean selected = false;
			int possible = Bits.bitCount64(available);
			int attempt = 0;
			int tries = 0;
			// At most 31 random draws are made; after that the method returns without placing.
			while (possible > 0 && selected == false) {
				if (tries++ > 30) {
					return;
				}
				int sel = Bits.nextBoundedInt(possible, random);
				attempt = Bits.nextSetBitIndex(available, 0);
				for (int i = 1; i <= sel; i++) {
					attempt = Bits.nextSetBitIndex(available, attempt + 1);
				}
				long possibleMask = 1L << attempt;
				// A candidate must carry none of layers 7 to 16 and lie in no current group.
				if (firstPieceIndex(possibleMask, true, true, true) == -1) {
					selected = true;
				}
				for (int i = 0; i < groupCount; i++) {
					if ((possibleMask & groupMasks[i]) != 0) {
						selected = false;
					}
				}
				// In mode 0 a timed piece goes only on a colour that has at least 7 cells.
				if (countdown && (Game2.gameMode == 0)
						&& (Bits.bitCount64(pieceMasks[pieceIndexOf(possibleMask)]) < 7)) {
					selected = false;
				}
				// Tries the conversion on the live board and undoes it with moveMask if
				// findAnyMove then finds no move.
				if (selected && accumulate) {
					int oldValue = pieceIndexOf(possibleMask);
					moveMask(attempt, 7);
					for (int i = 0; i < 16; i++) {
						savedMasks[i] = pieceMasks[i];
					}
					if (findAnyMove(true)) {
						BoardEffects.applyAction(attempt, 39, 0);
						ComboTracker.claimSlot(16);
						continue;
					}
					selected = false;
					moveMask(attempt, oldValue);
				}
			}

			// The countdown and layer 13 go to the lowest square of tokenMask, and endRound clears
			// that mask.
			if (countdown && selected) {
				tokenMask = tokenMask | (1L << attempt);
				int first = Bits.nextSetBitIndex(tokenMask, 0);
				cooldowns[first] = cooldownFor(13);
				addToMask(1L << first, 13);
				BoardEffects.applyAction(first, 27, 0);
				ComboTracker.claimSlot(0);
			}
		}
	}


	/**
	 * Marks one random free square of dataTable with layer 11, together with its action, icon and
	 * key. Returns 0 on success, or -1 when the table is empty or 65 draws find no square free of
	 * layers 7 to 16.
	 */
	static int randomPlace(long dataTable) {
		int i = 0;
		boolean found = false;
		int possible = Bits.bitCount64(dataTable);
		int attempts = 0;
		for (; possible > 0 && found == false; ) {
			if (i++ > 64) {
				break;
			}
			int sel = possible;
			// sel is 1-based, from 1 to possible, and the loop walks to the sel-th set bit.
			sel = Bits.nextBoundedInt(sel, random) + 1;
			attempts = Bits.nextSetBitIndex(dataTable, 0);
			for (int j = 1; j < sel; j++) {
				attempts = Bits.nextSetBitIndex(dataTable, attempts + 1);
			}
			long possibleMask = 1L << attempts;
			if (firstPieceIndex(possibleMask, true, true, true) == -1) {
				found = true;
			}
		}

		if (found == false) {
			return -1;
		}
		pieceMasks[11] = pieceMasks[11] | (1L << attempts);
		BoardEffects.applyAction(attempts, 33, 0);
		BoardEffects.startIcon(attempts, 3, false, -1);
		KeyDispatcher.dispatchKey(33);
		return 0;
	}


	/**
	 * Promotes at most one square per call: the lowest layer-11 square not in layer 21 moves to
	 * layer 10 with its icon, action, combo slot 5 and key 31.
	 */
	final static void promoteCandidate() {
		int possible = Bits.nextSetBitIndex(pieceMasks[11], 0);
		for (; possible != -1; possible = Bits.nextSetBitIndex(pieceMasks[11],
				possible + 1)) {
			long possibleMask = 1L << possible;
			if ((pieceMasks[21] & possibleMask) == 0) {
				removeFromMask(possibleMask, 11);
				pieceMasks[10] = pieceMasks[10] | possibleMask;
				BoardEffects.startIcon(possible, 1, false, -1);
				BoardEffects.applyAction(possible, 25, 0);
				ComboTracker.claimSlot(5);
				KeyDispatcher.dispatchKey(31);
				return;
			}
		}
	}


	/**
	 * Empties layer 15. A square free of layers 8, 9, 12, 13 and 16 becomes a layer-14 piece with
	 * its cooldown; others just lose the flag. Clearing bits while iterating is safe because each
	 * search starts past the current index.
	 */
	final static void expireTokens() {
		int possible = Bits.nextSetBitIndex(pieceMasks[15], 0);
		for (; possible != -1; possible = Bits.nextSetBitIndex(pieceMasks[15],
				possible + 1)) {
			long possibleMask = 1L << possible;
			removeFromMask(possibleMask, 15);
			if (firstPieceIndex(possibleMask, false, false, false) == -1) {
				pieceMasks[14] = pieceMasks[14] | possibleMask;
				cooldowns[possible] = cooldownFor(14);
				BoardEffects.applyAction(possible, 57, 0);
				ComboTracker.claimSlot(25);
			}
		}
	}


	/**
	 * Draws random squares from dataTable, up to one more draw than its bit count, until one is
	 * acceptable. With fixedLocation the first draw is always accepted and, when drawing, the
	 * square is cleared first; otherwise it must be free of layers 7 to 16. With draw false
	 * nothing changes and the square is only returned. Returns the square or -1.
	 */
	static int pickSquare(long dataTable, int maskVal, int val,
			boolean fixedLocation, boolean draw) {
		int i = 0;
		boolean found = false;
		int possible = Bits.bitCount64(dataTable);
		int attempts = -1;
		for (; found == false && i++ <= possible && possible > 0;) {
			int sel = possible;
			sel = Bits.nextBoundedInt(sel, random) + 1;
			attempts = Bits.nextSetBitIndex(dataTable, 0);
			for (int j = 1; j < sel; j++) {
				attempts = Bits.nextSetBitIndex(dataTable, attempts + 1);
			}
			if (fixedLocation
					|| (firstPieceIndex((1L << attempts), true, true, true) == -1)) {
				if (fixedLocation && draw) {
					clearSquare(1L << attempts);
				}
				found = true;
				if (draw) {
					pieceMasks[maskVal] = pieceMasks[maskVal] | (1L << attempts);
					if (val != -1) {
						BoardEffects.applyAction(attempts, val, 0);
					}
				}
			}
		}

		if (found == false) {
			return -1;
		}
		// Layer-specific follow-up: 7 also moves the colour layer into 7; 13 and 14 start
		// cooldowns; 12 marks the square dead.
		if (found && draw) {
			if (maskVal == 7) {
				moveMask(attempts, 7);
				BoardEffects.applyAction(attempts, 39, 0);
				ComboTracker.claimSlot(16);
			} else if (maskVal == 13) {
				cooldowns[attempts] = cooldownFor(13);
				BoardEffects.startIcon(attempts, 1, false, -1);
			} else if (maskVal == 14) {
				cooldowns[attempts] = cooldownFor(14);
			} else if (maskVal == 12) {
				deadMask = deadMask | (1L << attempts);
			}
		}
		return attempts;
	}


	/**
	 * Moves square from the lowest piece layer below zeroIndex holding it into maskVal; does
	 * nothing if no such layer holds it.
	 */
	static void moveMask(int square, int maskVal) {
		for (int i = 0; i < zeroIndex; i++) {
			if ((pieceMasks[i] & (1L << square)) != 0) {
				pieceMasks[i] = pieceMasks[i] & (~(1L << square));
				pieceMasks[maskVal] = pieceMasks[maskVal]
						| (1L << square);
				break;
			}
		}
	}


	/**
	 * Ticks layer-13 countdowns unless updateLiberties set roundOver this round. Squares in
	 * tokenMask or already at 0 are skipped, and reaching 5 claims slot 24. Hidden cells respawn,
	 * and didUpdate also ticks layer 14. roundOver and tokenMask are cleared at the end, so each
	 * skip lasts one round.
	 */
	public static void endRound(boolean didUpdate) {
		if (roundOver == false) {
			int possible = Bits.nextSetBitIndex(pieceMasks[13], 0);
			for (; possible != -1; possible = Bits.nextSetBitIndex(pieceMasks[13], possible + 1)) {
				if (cooldowns[possible] > 0
						&& (tokenMask & (1L << possible)) == 0) {
					cooldowns[possible] = cooldowns[possible] - 1;
					if (cooldowns[possible] == 5) {
						ComboTracker.claimSlot(24);
					}
					BoardEffects.drawCellSprite(possible);
				}
			}
			BoardEffects.spawnHiddenCells();
			if (didUpdate) {
				decayTokens();
			}
		}
		if (tokenMask != 0) {
			KeyDispatcher.dispatchKey(34);
		}
		roundOver = false;
		tokenMask = 0;
	}


	/**
	 * Ticks layer-14 countdowns the same way, without the 5 check.
	 */
	public static void decayTokens() {
		int possible = Bits.nextSetBitIndex(pieceMasks[14], 0);
		for (; possible != -1; possible = Bits.nextSetBitIndex(pieceMasks[14], possible + 1)) {
			if (cooldowns[possible] > 0 && (tokenMask & (1L << possible)) == 0) {
				cooldowns[possible] = cooldowns[possible] - 1;
				BoardEffects.drawCellSprite(possible);
			}
		}
	}


	/**
	 * Returns the lowest square of maskVal whose countdown is exactly 0 and sets it to -1 so it is
	 * not returned again; -1 means none is ready.
	 */
	public static int findFreeSlot(int maskVal) {
		int possible = Bits.nextSetBitIndex(pieceMasks[maskVal], 0);
		for (; possible != -1; possible = Bits.nextSetBitIndex(pieceMasks[maskVal], possible + 1)) {
			if (cooldowns[possible] != 0) {
				continue;
			}
			cooldowns[possible] = -1;
			return possible;
		}
		return -1;
	}


	/**
	 * Exchanges everything attached to two squares: all arrayLength layers, counters, and the
	 * icon, respawn and elapsed data when any is set. Icon data swaps when either timer is at
	 * least 0.
	 */
	static void swapSquares(int srca, int srcb) {
		for (int i = 0; i < arrayLength; i++) {
			pieceMasks[i] = swapBits(srca, srcb, pieceMasks[i]);
		}
		swapInts(cooldowns, srca, srcb);
		swapInts(BoardEffects.hitCounts, srca, srcb);
		swapInts(BoardEffects.missCounts, srca, srcb);
		swapInts(BoardEffects.stateCounts, srca, srcb);
		if ((BoardEffects.iconTimers[srca] >= 0)
				|| (BoardEffects.iconTimers[srcb] >= 0)) {
			swapInts(BoardEffects.iconTimers, srca, srcb);
			swapInts(BoardEffects.iconCells, srca, srcb);
			swapInts(BoardEffects.iconLifetimes, srca, srcb);
		}
		if ((BoardEffects.respawnTimers[srca] > 0)
				|| (BoardEffects.respawnTimers[srcb] > 0)) {
			swapInts(BoardEffects.respawnTimers, srca, srcb);
		}
		if (BoardEffects.elapsedTime != 0) {
			BoardEffects.elapsedTime = swapBits(srca, srcb,
					BoardEffects.elapsedTime);
		}
	}


	/**
	 * Returns state with bits squarea and squareb exchanged; equal squares leave state unchanged.
	 */
	static long swapBits(int squarea, int squareb, long state) {
		long posb = 1L << squareb;
		long posa = 1L << squarea;
		boolean sqa = (state & posa) == 0 ? false : true;
		boolean sqb = (state & posb) == 0 ? false : true;
		long result = state;
		result = result & (~(posa | posb));
		if (sqa) {
			result = result | posb;
		}
		if (sqb) {
			result = result | posa;
		}
		return result;
	}


	/**
	 * Fires line effects through the row and column of each square in mask and returns nothing;
	 * the squares that fired are passed to Game2.addCombo. With convert set, those squares leave
	 * layer 9 and liberties, seed the four BoardEffects direction masks, and key 36 sounds.
	 */
	static void spreadMask(long mask, boolean convert) {
		long result = 0;
		long square = 0;
		// Origins join layer 21 at once, except dead ones.
		pieceMasks[21] = pieceMasks[21] | (mask & (~deadMask));
		int currentPos = Bits.nextSetBitIndex(mask, 0);
		for (; currentPos != -1; currentPos = Bits.nextSetBitIndex(mask, currentPos + 1)) {
			int firstCol = currentPos % 8;
			// The shift binds after the multiply, so this is the origin's whole row. square is
			// never reset, so each later origin also walks the lines of the earlier ones.
			square = square | (0xFFL << (currentPos / 8) * 8)
					| (0x0101010101010101L << firstCol);
			if ((deadMask & (1L << currentPos)) == 0) {
				BoardEffects.applyAction(currentPos, 49, 0);
			}
			int spreadPos = Bits.nextSetBitIndex(square, 0);
			for (; spreadPos != -1 && spreadPos < 64; spreadPos = Bits
					.nextSetBitIndex(square, spreadPos + 1)) {
				long newPos = 1L << spreadPos;
				if (((deadMask & newPos) != 0)
						|| ((pieceMasks[28] & newPos) != 0)) {
					continue;
				}
				int convertValue = -1;
				if ((pieceMasks[40] & newPos) != 0) {
					BoardEffects.applyAction(spreadPos, 23, 0);
				}
				// Layer-7 cells only queue a cell action, with value 2 * -1. Other cells get
				// action 49 when convert is set or no layer-42 action is pending, never on the
				// origin itself or on layer-12 cells.
				if ((pieceMasks[7] & newPos) != 0) {
					BoardEffects.queueCellAction(spreadPos, 2 * convertValue, -1);
				} else if ((convert || (BoardEffects.pendingActions[spreadPos] != 42
						&& (pieceMasks[42] & newPos) == 0))
						&& (spreadPos != currentPos)
						&& ((pieceMasks[12] & newPos) == 0)) {
					if ((pieceMasks[51] & newPos) != 0) {
						BoardEffects.applyAction(spreadPos, 23, 0);
					}
					BoardEffects.applyAction(spreadPos, 49, convertValue);
				}
				// convertValue is -1, so addCandidate queues the layer-21 mark one tick later
				// instead of setting it now.
				if (((pieceMasks[21] & newPos) == 0) && (pendingLifeKinds[spreadPos] != 21)) {
					addCandidate(spreadPos, 21, convertValue);
					Counter.setCounter(spreadPos, Config.counters[currentPos]);
					if (convertValue == 0) {
						Counter.clearCounter(spreadPos);
					}
				}

			}

			if ((deadMask & (1L << currentPos)) == 0) {
				result = result | (1L << currentPos);
				// targetCell uses -1 for none. That is every bit set, so the first origin replaces
				// it instead of being ORed in.
				if (BoardEffects.targetCell == -1) {
					BoardEffects.targetCell = 1L << currentPos;
				} else {
					BoardEffects.targetCell = BoardEffects.targetCell
							| (1L << currentPos);
				}
				BoardEffects.bonusCounter = 0;
			}
		}

		Game2.addCombo(result);
		if (convert) {
			pieceMasks[9] = pieceMasks[9] & (~result);
			liberties = liberties & (~result);
			BoardEffects.hiddenMask = result;
			BoardEffects.statusMask = result;
			BoardEffects.flagMask = result;
			BoardEffects.lastMask = result;
			KeyDispatcher.dispatchKey(36);
		}
	}


	/**
	 * Spreads each square of mask to its clipped 3x3 block, recording which side each neighbour
	 * lies on in the BoardEffects masks (flagMask left, lastMask right, hiddenMask above,
	 * statusMask below; diagonals go in two). Every neighbour takes the centre's counter. Then
	 * line effects fire through the whole block via spreadMask. Afterwards the mask squares leave
	 * layer 16 and liberties.
	 */
	static void extendGroup(long mask) {
		int here = Bits.nextSetBitIndex(mask, 0);
		for (; here != -1; here = Bits.nextSetBitIndex(mask, here + 1)) {
			int ctr = Config.counters[here];
			int row = here / 8;
			int column = here % 8;
			long addToMask = 1L << here;
			if (column > 0) {
				addToMask = addToMask | (1L << (here - 1));
				BoardEffects.flagMask = BoardEffects.flagMask
						| (1L << (here - 1));
				Counter.setCounter(here - 1, ctr);
				Counter.clearCounter(here - 1);
			}
			if ((column < 7) && ((here + 1) < 64)) {
				addToMask = addToMask | (1L << (here + 1));
				BoardEffects.lastMask = BoardEffects.lastMask
						| (1L << (here + 1));
				Counter.setCounter(here + 1, ctr);
				Counter.clearCounter(here + 1);
			}
			if (row > 0) {
				addToMask = addToMask | (1L << (here - 8));
				BoardEffects.hiddenMask = BoardEffects.hiddenMask
						| (1L << (here - 8));
				Counter.setCounter(here - 8, ctr);
				Counter.clearCounter(here - 8);
			}
			if ((row < 7) && ((here + 8) < 64)) {
				addToMask = addToMask | (1L << (here + 8));
				BoardEffects.statusMask = BoardEffects.statusMask
						| (1L << (here + 8));
				Counter.setCounter(here + 8, ctr);
				Counter.clearCounter(here + 8);
			}
			if ((column < 7) && (((here - 8) + 1) < 64) && (row > 0)) {
				addToMask = addToMask | (1L << ((here - 8) + 1));
				BoardEffects.hiddenMask = BoardEffects.hiddenMask
						| (1L << ((here - 8) + 1));
				BoardEffects.lastMask = BoardEffects.lastMask
						| (1L << ((here - 8) + 1));
				Counter.setCounter((here - 8) + 1, ctr);
				Counter.clearCounter((here - 8) + 1);
			}
			if ((column > 0) && (row > 0)) {
				addToMask = addToMask | (1L << (here - 8 - 1));
				BoardEffects.hiddenMask = BoardEffects.hiddenMask
						| (1L << (here - 8 - 1));
				BoardEffects.flagMask = BoardEffects.flagMask
						| (1L << (here - 8 - 1));
				Counter.setCounter(here - 8 - 1, ctr);
				Counter.clearCounter(here - 8 - 1);
			}
			if ((row < 7) && (column < 7) && ((here + 8 + 1) < 64)) {
				addToMask = addToMask | (1L << (here + 8 + 1));
				BoardEffects.statusMask = BoardEffects.statusMask
						| (1L << (here + 8 + 1));
				BoardEffects.lastMask = BoardEffects.lastMask
						| (1L << (here + 8 + 1));
				Counter.setCounter(here + 8 + 1, ctr);
				Counter.clearCounter(here + 8 + 1);
			}
			if ((row < 7) && (column > 0) && ((here + 8 - 1) < 64)) {
				addToMask = addToMask | (1L << (here + 8 - 1));
				BoardEffects.statusMask = BoardEffects.statusMask
						| (1L << (here + 8 - 1));
				BoardEffects.flagMask = BoardEffects.flagMask
						| (1L << (here + 8 - 1));
				Counter.setCounter(here + 8 - 1, ctr);
				Counter.clearCounter(here + 8 - 1);
			}
			long areaMask = addToMask;
			// Specials in the block that are neither dead nor already in layer 21 join liberties
			// before spreadMask marks the block.
			long legalMask = pieceMasks[12] | pieceMasks[8] | pieceMasks[16]
					| pieceMasks[9];
			liberties = liberties | (areaMask & (legalMask & (~(pieceMasks[21] | deadMask))));
			spreadMask(areaMask, false);
			// Dead cells that spreadMask marked in layer 21 are unmarked again.
			areaMask = areaMask & deadMask;
			pieceMasks[21] = pieceMasks[21] & (~areaMask);
			BoardEffects.targetCell = BoardEffects.targetCell
					| addToMask;
		}

		KeyDispatcher.dispatchKey(38);
		pieceMasks[16] = pieceMasks[16] & (~mask);
		liberties = liberties & (~mask);
	}


	/**
	 * Clears a colour across the board for each square of mask. Cells of the same colour, except
	 * dead and layer-14 ones, get a delayed layer-21 mark and cell action 3 ticks later. Other
	 * cells are hit after twice their Manhattan distance from the cleared square: the layer-11 and
	 * layer-10 markers are removed, and plain cells get a delayed action. Sets roundOver so
	 * endRound skips the next countdown tick.
	 */
	final static void updateLiberties(long mask, boolean select) {
		ComboTracker.claimSlot(15);
		int matchIndex = -1;
		int shakedir = -2;
		pieceMasks[21] = pieceMasks[21] | mask;
		int cleared = Bits.nextSetBitIndex(mask, 0);
		for (; cleared != -1; cleared = Bits.nextSetBitIndex(mask, cleared + 1)) {
			long clearedPos = 1L << cleared;
			int type = pieceIndexOf(clearedPos);
			if (type == -1) {
				continue;
			}
			BoardEffects.queueCellAction(cleared, 0, -1);
			int leftRow = cleared / 8;
			int leftColumn = cleared % 8;
			// Same-type cells as the cleared square, except dead ones and layer-14 ones.
			long sameType = pieceMasks[type]
					& (~(deadMask | pieceMasks[14]));
			int m = Bits.nextSetBitIndex(sameType, 0);
			for (; m != -1; m = Bits.nextSetBitIndex(sameType, m + 1)) {
				long newPos = 1L << m;
				if ((deadMask & newPos) != 0) {
					continue;
				}
				int countdown = -1;
				// Cells already marked or with a pending entry are not queued again; countdown +
				// shakedir = -3, queued as 3 ticks.
				if (((pieceMasks[21] & newPos) == 0)
						&& (pendingLifeKinds[m] == -1)) {
					addCandidate(m, 21, countdown + shakedir);
					if (isSpecial(newPos) == false) {
						BoardEffects.queueCellAction(m, (countdown + shakedir),
								60);
					} else {
						BoardEffects.queueCellAction(m, (countdown + shakedir),
								-1);
					}
				}
				Counter.setCounter(m, Config.counters[cleared]);
				if ((countdown + shakedir) == 0) {
					Counter.clearCounter(m);
				}
			}

			long notInGroup = fullBoard & (~sameType);
			int n = 0;
			for (n = Bits.nextSetBitIndex(notInGroup, 0); n != -1; n = Bits
					.nextSetBitIndex(notInGroup, n + 1)) {
				long newPos = (1L << n);
				int rowb = n / 8;
				int colb = n % 8;
				// Delay is minus twice the Manhattan distance: a cell one row and one column away
				// gets -4.
				int countdown = -(Math.abs(leftRow - rowb) + Math
						.abs(leftColumn - colb));
				countdown = countdown * 2;
				if ((pieceMasks[11] & newPos) != 0) {
					removeFromMask(newPos, 11);
					BoardEffects.applyAction(n, 23, (countdown + shakedir));
				} else if ((pieceMasks[10] & newPos) != 0) {
					removeFromMask(newPos, 10);
					BoardEffects.applyAction(n, 23, (countdown + shakedir));
				} else if (((pieceMasks[40] & newPos) == 0)
						&& ((pieceMasks[28] & newPos) == 0)
						&& ((pieceMasks[49] & newPos) == 0)) {
					boolean anyPiece = false;
					// Each set bit of this constant names a layer index; a cell on any of those
					// layers is left alone.
					int index = Bits.nextSetBitIndex(2035625245133504512L, 0);
					for (; index != -1; index = Bits.nextSetBitIndex(
							2035625245133504512L, index + 1)) {
						if ((pieceMasks[index] & newPos) != 0) {
							anyPiece = true;
						}
					}

					if (anyPiece == false) {
						// Only cells with no pending action and none of layers 7, 8, 9, 12 to 16
						// get the delayed action.
						if ((BoardEffects.pendingActions[n] == -1)
								&& (firstPieceIndex(newPos, true, false, true) == -1)) {
							BoardEffects.applyAction(n, matchIndex, countdown);
						}
					}
				}

			}

		}

		liberties = liberties & (~mask);
		pieceMasks[12] = pieceMasks[12] & (~mask);
		if (select) {
			focusMask = mask;
		}
		roundOver = true;
		KeyDispatcher.dispatchKey(37);
		pieceMasks[12] = pieceMasks[12] & (~mask);
	}


	/**
	 * Column bits of the square's column shifted down by 8 * (8 - row): square 19 (row 2, column
	 * 3) keeps bits 3 and 11. Row 0 returns 0.
	 */
	static long rowMaskOf(int square) {
		int row = square / 8;
		if (row == 0) {
			return 0;
		}
		return ((0x0101010101010101L << square % 8) >> (8 * (8 - row)))
				& fullBoard;
	}


	/**
	 * Squares below square in its column, e.g. square 10 gives 18, 26 ... 58; bits past 63 fall
	 * off the shift.
	 */
	static long columnMask(int square) {
		return (0x0101010101010101L << square << 8) & fullBoard;
	}


	/**
	 * Rebuilds liberties from the live, non-dead specials in layer 21. With selectTarget and no
	 * focus yet, the first layer-12 one becomes the focus and Game2.onTargetSelected is called,
	 * instead of joining liberties.
	 */
	static void refreshLiberties(boolean selectTarget) {
		liberties = 0;
		int i = Bits.nextSetBitIndex(pieceMasks[21], 0);
		for (; i != -1; i = Bits.nextSetBitIndex(pieceMasks[21], i + 1)) {
			long point = 1L << i;
			if (isSpecial(point) && (deadMask & point) == 0) {
				if ((selectTarget) && (focusMask == -1)
						&& ((pieceMasks[12] & point) != 0)) {
					focusMask = point;
					Game2.onTargetSelected();
				} else {
					liberties = liberties | point;
				}
			}
		}

	}


	/**
	 * For each square of mask, counts the mask bits in the eight indices from it upward, which
	 * cross into the next row unless the square is in column 0, and in its column from it
	 * downward. Returns the first largest such set, or 0 for an empty mask.
	 */
	static long largestGroup(long mask) {
		int best = 0;
		long result = 0;
		int pos = Bits.nextSetBitIndex(mask, 0);
		for (; pos != -1; pos = Bits.nextSetBitIndex(mask, pos + 1)) {
			long testMask = (0xFFL << pos) & mask;
			int size = Bits.bitCount64(testMask);
			if (size > best) {
				best = size;
				result = testMask;
			}
			testMask = (0x0101010101010101L << pos) & mask;
			size = Bits.bitCount64(testMask);
			if (size > best) {
				best = size;
				result = testMask;
			}
		}

		return result;
	}


	/**
	 * Counts a move. A placement bumps moveCounter and, outside mode 2 and before stageDone,
	 * repeatCount. Reaching the current stage's threshold from the constant string moves stage up
	 * one and restarts repeatCount at 1. A non-placement with repeatCount still 0 moves stage down
	 * one (not below 0) and clamps stages past Game2.LAST_INDEX. Non-placements always zero
	 * moveCounter, and outside mode 2 also repeatCount.
	 */
	final static void advanceTurn(boolean isPlacement, boolean playSound) {
		if (isPlacement) {
			moveCounter = moveCounter + 1;
			if (Game2.gameMode == 2) {
				return;
			}
			GameController.setPaused(isPlacement, playSound);
			if ((stageDone) == false) {
				repeatCount = repeatCount + 1;
				if (repeatCount >= "\004\005\006\007\010\010".charAt(stage)) {
					stage = stage + 1;
					if (stage == Game2.finalStage) {
						stageDone = true;
					}
					if (stage >= (Game2.LAST_INDEX - 1)) {
						ComboTracker.claimSlot(4);
					}
					repeatCount = 1;
					Game2.failCount = Game2.failCount + 1;
					if (stage == 1) {
						ComboTracker.claimSlot(11);
					}
				}
			}
			if (isPlacement && playSound && (groupCount > 0)) {
				GameController.advanceCursor();
			}
		} else {
			if (Game2.gameMode != 2) {
				// repeatCount 0 means no placement since the last non-placement.
				if (repeatCount == 0) {
					if (stage > 0) {
						KeyDispatcher.dispatchKey(49);
					}
					if (stage >= Game2.LAST_INDEX) {
						stage = Math.min(stage - 1, Game2.LAST_INDEX - 1);
					} else {
						stage = Math.max(stage - 1, 0);
					}
				} else if (stage >= Game2.LAST_INDEX) {
					stage = Math.min(stage - 1, Game2.LAST_INDEX - 1);
				}
				GameController.setPaused(isPlacement, false);
				repeatCount = 0;
			}
			moveCounter = 0;
		}
	}


	/**
	 * Runs pickSquare count times with drawing on, each time among squares not yet on dataField.
	 * For layer 12 the candidates are the colour chosen by bestPieceIndex, recomputed each round
	 * as layer 12 fills; for other layers they are the whole board.
	 */
	final static void applyRepeated(int dataField, int count, int action) {
		long candidates = fullBoard;
		for (int i = 0; i < count; i++) {
			if (dataField == 12) {
				candidates = pieceMasks[bestPieceIndex()];
			}
			pickSquare(candidates & (~pieceMasks[dataField]), dataField, action,
					false, true);
		}
	}


	/**
	 * Starts from a random type and switches to any type that has a non-special cell and fewer
	 * layer-12 cells than the current choice. Ties keep the current choice, so the random start
	 * breaks ties.
	 */
	final static int bestPieceIndex() {
		int result = Bits.nextBoundedInt(pieceTypeCount, random);
		for (int i = 0; i < pieceTypeCount; i++) {
			long full = (pieceMasks[12] | pieceMasks[8] | pieceMasks[9] | pieceMasks[16]);
			if (Bits.bitCount64(pieceMasks[i] & (~full)) > 0) {
				if (Bits.bitCount64(pieceMasks[12] & pieceMasks[i]) < Bits
						.bitCount64(pieceMasks[12] & pieceMasks[result])) {
					result = i;
				}
			}
		}
		return result;
	}


	/**
	 * Returns the layer-13 square with the smallest cooldown; ties keep the lower index. Returns
	 * -1 when the layer is empty or every cooldown is 100 or more.
	 */
	final static int lowestCooldownSquare() {
		if (pieceMasks[13] != 0) {
			int lowest = 100;
			int lowestIndex = -1;
			int possible = Bits.nextSetBitIndex(pieceMasks[13], 0);
			for (; possible != -1; possible = Bits.nextSetBitIndex(pieceMasks[13], possible + 1)) {
				if (cooldowns[possible] < lowest) {
					lowest = cooldowns[possible];
					lowestIndex = possible;
				}
			}
			return lowestIndex;
		}
		return -1;
	}


	/**
	 * Countdown 0 sets the layer bit now. Any other value stores |countdown| ticks (-3 becomes 3)
	 * and replaces an existing entry for that square.
	 */
	final static void addCandidate(int square, int value, int countdown) {
		if (countdown == 0) {
			pieceMasks[value] = pieceMasks[value] | (1L << square);
		} else {
			pendingLifeKinds[square] = value;
			pendingLifeCounters[square] = Math.abs(countdown);
			pendingLifeMask = pendingLifeMask | (1L << square);
		}
	}


	/**
	 * One tick of delayed marks: each counter drops by one and the entry applies at 0. Layer-21
	 * marks on specials may be held by resetting the counter to 1. At most one layer-9 or layer-16
	 * piece joins liberties per tick, and only with no target. Layer-12 pieces wait while a target
	 * exists or a conversion happened; with a focus in state 14 only the focus colour joins;
	 * otherwise one per tick. Timed pieces trigger their event.
	 */
	final static void resolveCandidates() {
		if (pendingLifeMask != 0) {
			boolean converted = false;
			boolean placed = false;
			int n = 0;
			for (; n < pendingLifeKinds.length; n++) {
				if (pendingLifeCounters[n] <= 0) {
					continue;
				}
				pendingLifeCounters[n] = pendingLifeCounters[n] - 1;
				if ((pendingLifeCounters[n] == 0)
						&& (pendingLifeKinds[n] != -1)) {
					long point = 1L << n;
					if (pendingLifeKinds[n] == 21) {
						if (((pieceMasks[9] & point) != 0)
								|| ((pieceMasks[16] & point) != 0)) {
							if ((BoardEffects.targetCell == -1)
									&& (converted == false)) {
								liberties = liberties | point;
								converted = true;
							} else {
								pendingLifeCounters[n] = 1;
								continue;
							}
						} else {
							if ((pieceMasks[12] & point) != 0) {
								int focus = pieceIndexOf((1L << Bits.nextSetBitIndex(
										focusMask, 0)));
								int type = pieceIndexOf(point);
								if ((BoardEffects.targetCell != -1) || converted) {
									pendingLifeCounters[n] = 1;
									continue;
								} else if ((Game2.state == 14)
										&& (focusMask != -1) && (type == focus)) {
									liberties = liberties | point;
								} else if (((Game2.state == 14)
										&& (focusMask != -1))
										|| placed) {
									pendingLifeCounters[n] = 1;
									continue;
								} else {
									liberties = liberties | point;
									placed = true;
								}
							} else if ((pieceMasks[8] & point) != 0) {
								liberties = liberties | point;
							} else if ((pieceMasks[13] & point) != 0) {
								playEvent(13, n);
								BoardEffects.queueCellAction(n, 0, -1);
							} else if ((pieceMasks[14] & point) != 0) {
								playEvent(14, n);
								BoardEffects.queueCellAction(n, 0, -1);
							}

						}
						Counter.clearCounter(n);
					}
					// Applied entries always get the layer bit; a held entry skips this through
					// continue and stays pending.
					addToMask(point, pendingLifeKinds[n]);
					pendingLifeKinds[n] = -1;
					pendingLifeCounters[n] = -1;
					pendingLifeMask = pendingLifeMask & (~point);
				}
			}

		}
	}


	/**
	 * Countdown length for new timed pieces. For layer 13 outside modes 2 and 3 it is 21 - level
	 * clamped to 7..19: level 1 gives 19, level 10 gives 11, level 20 gives 7. For layer 14 it is
	 * 25 - level clamped to 8..13: level 12 gives 13 and level 15 gives 10. Any other layer gives
	 * 0.
	 */
	static int cooldownFor(int mask) {
		int result = 0;
		if (mask == 13) {
			if ((Game2.gameMode == 2) && (ScriptRunner.markValue > 0)) {
				int relative = ScriptRunner.markValue
						* progressCount
						/ Math.max(ScriptRunner.lengthValue, 1);
				// In mode 2 the time shortens with progress: mark 10, progress 5 and length 10
				// give 19 - 5 = 14.
				result = 19 - relative;
			} else if (Game2.gameMode == 3) {
				result = 19;
			} else {
				result = Math.min(Math.max(21 - Game2.levelNumber, 7), 19);
			}
		} else if (mask == 14) {
			if ((Game2.gameMode == 2) && (ScriptRunner.markValue > 0)) {
				result = 19;
			} else {
				int original = Math.max(8, Math.min(13, 13 - (Game2.levelNumber + 1 - 13)));
				result = original;
			}
		}
		return result;
	}


	/**
	 * Chooses a hint square in order of preference: the most urgent timed piece, then layer 10,
	 * then layer 11, then the bestPieceIndex colour without its specials (all its cells if every
	 * cell is special). pickSquare with drawing off only picks a random square of that set, so the
	 * board is unchanged. Each hint adds 10 to score, and the text is skipped once the puzzle has
	 * ended.
	 */
	static void suggestMove() {
		long mask = 0;
		int lowest = lowestCooldownSquare();
		if (lowest != -1) {
			mask = 1L << lowest;
		} else {
			if (pieceMasks[10] != 0) {
				mask = pieceMasks[10];
			} else if (pieceMasks[11] != 0) {
				mask = pieceMasks[11];
			} else {
				int pp = bestPieceIndex();
				mask = pieceMasks[pp];
				long full = (pieceMasks[12] | pieceMasks[16]
						| pieceMasks[9] | pieceMasks[8]);
				if ((mask & (~full)) != 0) {
					mask = mask & (~full);
				}
			}
		}
		if (mask != 0) {
			bestSquare = pickSquare(mask, 12, 54, true, false);
			score = score + 10;
			if (Game2.targetReached || Game2.puzzleFailed) {
				return;
			}
			GameController.showText(0x00008e, -1, false, false);

		}
	}


	/**
	 * Decides whether the turn is passed. In mode 2 with a mark it is passed when layers 14 and 15
	 * are both empty. In mode 0 from level 12, with no pass cooldown, it depends on warpTime as a
	 * percentage of colorTurn: 60 or more always passes, below 40 never, and in between with
	 * rising odds. Every other case returns false.
	 */
	final static boolean shouldPass() {
		if ((Game2.gameMode == 2) && (ScriptRunner.markValue > 0)) {
			if ((Bits.bitCount64(pieceMasks[15]) == 0)
					&& (Bits.bitCount64(pieceMasks[14]) == 0)) {
				return true;
			}
			return false;
		}
		if ((Game2.gameMode == 0) && (Game2.levelNumber >= 12) && (passCooldown <= 0)) {
			if ((warpTime > 0) && (colorTurn > 0)) {
				int percentage = (warpTime * 100) / colorTurn;
				if (percentage >= 60) {
					return true;
				} else if (percentage >= 40) {
					// Odds rise linearly across the band: at 50 percent the roll threshold is 10 *
					// 100 / 20 = 50, a 50 percent chance.
					int roll = (percentage - 40) * (100) / (60 - 40);
					int attempt = Bits.nextBoundedInt((100), random);
					if (attempt < roll) {
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}


	/**
	 * Counts the event as a placement through advanceTurn without sound. Outside mode 2, event 14
	 * also grants 10 extra turns starting at square, and the cursor then advances.
	 */
	final static void playEvent(int event, int square) {
		advanceTurn(true, false);
		if (Game2.gameMode == 2) {
			return;
		}
		int added = 0;
		if (event == 13) {
			added = 1;
		} else if (event == 14) {
			BoardEffects.extraTurns = 10;
			BoardEffects.lastTurn = square;
			BoardEffects.turnParity = 0;
			added = 2;
		}
		if (Game2.gameMode == 2) {
			return;
		}
		GameController.advanceCursor();
	}


	/**
	 * Looks for any 2x2 rotation that makes a group, trying top-left squares row by row from 0 to
	 * 54. The live layers 0 to 15 are copied fresh for each block and only the copy is rotated, so
	 * pieceMasks stays unchanged. The first hit stores its square in ComboTracker.pendingIndex and
	 * starts the countdown. groupCount is left at 0 either way.
	 */
	static boolean findAnyMove(boolean fixMode) {
		ComboTracker.pendingIndex = -1;
		int y = 0;
		for (; y < 7; y++) {
			int x = 0;
			for (; x < 7; x++) {
				int cpos = (y * 8) + x;
				for (int m = 0; m < 16; m++) {
					savedMasks[m] = pieceMasks[m];
				}
				// In fix mode, layer-11 and layer-15 squares are treated as layer 10 in the copy,
				// so checkSquare refuses blocks that contain them.
				if (fixMode) {
					savedMasks[10] = savedMasks[10] | pieceMasks[15]
							| pieceMasks[11];
				}
				groupCount = 0;
				checkSquare(cpos, false, savedMasks, false);
				findGroups(savedMasks, false);
				if (groupCount != 0) {
					ComboTracker.pendingIndex = cpos;
					groupCount = 0;
					ComboTracker.setCountdown(false, true);
					return true;
				}
			}

		}
		return false;
	}


	/**
	 * Scales count by the scoreTable entry for the percentage of time used. For example, fullTime
	 * 1200 of colorTurn 2400 reads entry 50, and the index is capped at 99. Zero and negative
	 * counts come back unchanged.
	 */
	static int scaleScore(int count) {
		if (count <= 0) {
			return count;
		}
		int adjusted = count * 0x004000;
		int difference = ((fullTime * 100) / colorTurn);
		int scaled = FixedMath.fixedMul(adjusted, scoreTable[Math.min(
				difference, scoreTable.length - 1)]);
		return FixedMath.fixedRound(scaled);
	}


	/**
	 * Fills scoreTable from a fixed-point sine over 50 steps and mirrors that into the second
	 * half. It then shifts every entry so entry 0 becomes 0, and scales by a factor taken from the
	 * last entry before the shift.
	 */
	static void buildTables() {
		int clockwise = FixedMath.fixedDiv(0x190000, 0x1F4000);
		int spiralRate = FixedMath.fixedDiv(0x5A0000, 0x230000);
		int stepIndex = 1;
		int spiralFx = 0;
		for (int i = 1; i <= 50; i++) {
			int newScore = FixedMath.fixedMul(clockwise, FixedMath.fixedSin(FixedMath
					.fixedMul(FixedMath.fixedMul(-FixedMath.fixedMul(spiralRate,
							0x004000 * (stepIndex++)), 285),
							0x004000)));
			scoreTable[i - 1] = newScore;
		}
		// The second half mirrors the first around the value at the midpoint.
		int half = 50;
		int pivot = scoreTable[half - 1];
		spiralFx = 0;
		for (int i = half; i < scoreTable.length; i++) {
			spiralFx = (i - half) + 1;
			// Mirror index example: i = 50 reads index 49 and equals pivot; i = 51 reads index 48
			// and becomes 2 * pivot - scoreTable[48].
			scoreTable[i] = pivot - (scoreTable[(half - spiralFx)] - pivot);
		}
		int last = scoreTable.length - 1;
		// The factor uses the last entry before base is subtracted.
		int adjust = FixedMath.fixedDiv(0x008000, scoreTable[last]);
		int base = scoreTable[0];
		for (int i = 0; i < scoreTable.length; i++) {
			scoreTable[i] = scoreTable[i] - base;
			scoreTable[i] = FixedMath.fixedMul(scoreTable[i], adjust);
		}
	}

}
