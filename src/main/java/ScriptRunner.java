/**
 * Interprets a packed table of condition-and-action groups, one group per key built from the
 * current slot and that slot's step. canExecute() tests a group's codes against the counters and
 * Board state. execute() either rebuilds the status text in outBuffer from templates or rewrites
 * only the numbers already in it. All state is static and shared: counters are filled by other
 * code and by scanOptions(), cleared by resetAll() and resetCounters(), and read by both
 * canExecute() and execute(). tick() runs down the delay that execute() starts and, once it
 * expires in state 3, rechecks the group to switch to state 12 or stall.
 */
public class ScriptRunner
{
	/**
	 * One step per slot for 13 slots; -1 marks a slot not yet opened, and currentKey() turns the
	 * current slot and its step into a group index.
	 */
	static int[] stepCounts = new int[13];
	/**
	 * Selects which stepCounts entry, and so which block of seven keys, is current.
	 */
	static int slot;
	/**
	 * execute() builds this text; emit() replaces the reference with whatever
	 * TextRenderer.expand() returns, so other code must not keep an old reference.
	 */
	static StringBuffer outBuffer = new StringBuffer(128);
	static int markValue;
	/**
	 * scanOptions() raises this once per matching board group; codes 3..9 compare it with their
	 * value.
	 */
	static int matchCount;
	/**
	 * Set once scanOptions() finds a match; while false, tryExecute() zeroes matchCount and
	 * refreshes the text before checking.
	 */
	static boolean matched;
	/**
	 * Set to 0..6 by codes 8, 6, 3, 7, 5, 9 and 4 during a rebuild; resetAll() sets it to -1.
	 */
	static int selector;
	/**
	 * Largest group mask bit count seen by scanOptions() for a key holding code 28.
	 */
	static int maxSeen;
	/**
	 * Countdown for a code 13 group, 480 ticks per unit of its value, so a value of 2 gives 960
	 * ticks.
	 */
	static int delayTicks;
	/**
	 * True only when the current group had code 13; tick() rechecks the group only in that case.
	 */
	static boolean delayed;
	/**
	 * Counters come in pairs read by codes 1, 10, 21 and 22: G, J, H and M are read normally,
	 * while O, B, Q and N are read after a code 0 with value 1; A and F are read only in that
	 * second case.
	 */
	static int countB;
	static int countJ;
	static int countQ;
	static int countH;
	static int countN;
	static int countM;
	static int countO;
	static int countG;
	static int countF;
	static int countA;
	/**
	 * Value of code 11, stored in both execute() modes.
	 */
	static int rate;
	/**
	 * Value of code 24, stored in both execute() modes.
	 */
	static int pitch;
	static int specialChance;
	/**
	 * Value of the last code 23 seen during a rebuild.
	 */
	static int lengthValue;

	/*======== Step counters ============================================*/

	static final void resetStepCounts()
	{
		// Filling with -1 leaves every slot locked, and the next line opens slot 0 at step 0.
		Bits.fillInt(stepCounts, -1);
		stepCounts[0] = 0;
	}

	static void resetAll()
	{
		// Clears both counter sets, the delay and the selector; stepCounts and slot keep their
		// values.
		matchCount = 0;
		selector = -1;
		delayTicks = 0;
		delayed = false;
		countJ = 0;
		countH = 0;
		countM = 0;
		countG = 0;
		countA = 0;
		pitch = 0;
		rate = 0;
		markValue = 0;
		lengthValue = 0;
		// resetCounters() clears the second counter set, maxSeen and matched.
		resetCounters();
	}

	static void resetCounters()
	{
		// Leaves matchCount and the first counter set alone, so it suits a partial reset between
		// scans.
		countB = 0;
		countQ = 0;
		countN = 0;
		countO = 0;
		countF = 0;
		countA = 0;
		maxSeen = 0;
		matched = false;
	}

	/*======== Script tokenizer =========================================*/
	/* The script string is a sequence of groups.  Each group is a one-
	   character count followed by that many codes.  computeLimit()
	   walks the count characters to find where group 'index' starts;
	   lookupCode() reads that group's count, and codeAt()/valueAt()
	   read a code and its value at a position in the group.	*/

	static final int computeLimit(int index)
	{
		// Each pass skips one whole group, its count character plus that many codes, so offset
		// ends on group index's count character.
		int offset = 0;
		for (int step = 0; step < index; step++)
		{
			offset += "\001\010\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\002\000\010\002\000\001\001\016\002\001\015\002\000\011\001\025\002\012\013\002\000\033\002\000\007\001\025\002\012\013\002\000\033\001\010\001\001\002\000\001\002\000\033\001\011\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\001\014\002\000\001\001\016\002\001\015\002\000\007\001\025\002\012\013\002\001\015\002\000\006\001\025\002\012\013\002\000\033\001\011\001\001\002\012\013\002\000\033\001\007\001\001\002\000\001\002\000\032\001\034\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\001\034\001\014\002\000\001\001\016\002\001\015\002\000\006\001\025\001\016\002\001\015\002\000\004\001\025\002\012\013\002\000\033\001\007\001\025\002\012\013\002\000\033\001\006\001\001\002\000\001\002\000\032\001\001".charAt(offset) + 1;
		}
		// The +1 steps past the count character to the first code; for example, if group 0 has
		// count 2, group 1's count sits at offset 3 and computeLimit(1) returns 4.
		return offset + 1;
	}

	static final int lookupCode(int index)
	{
		int offset = 0;
		for (int step = 0; step < index; step++)
		{
			// Same walk as computeLimit(); both rescan from the start, so each call costs time in
			// proportion to index.
			offset += "\001\010\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\002\000\010\002\000\001\001\016\002\001\015\002\000\011\001\025\002\012\013\002\000\033\002\000\007\001\025\002\012\013\002\000\033\001\010\001\001\002\000\001\002\000\033\001\011\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\001\014\002\000\001\001\016\002\001\015\002\000\007\001\025\002\012\013\002\001\015\002\000\006\001\025\002\012\013\002\000\033\001\011\001\001\002\012\013\002\000\033\001\007\001\001\002\000\001\002\000\032\001\034\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\001\034\001\014\002\000\001\001\016\002\001\015\002\000\006\001\025\001\016\002\001\015\002\000\004\001\025\002\012\013\002\000\033\001\007\001\025\002\012\013\002\000\033\001\006\001\001\002\000\001\002\000\032\001\001".charAt(offset) + 1;
		}
		// Returns the count character itself, which is the number of codes in the group.
		return "\001\010\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\002\000\010\002\000\001\001\016\002\001\015\002\000\011\001\025\002\012\013\002\000\033\002\000\007\001\025\002\012\013\002\000\033\001\010\001\001\002\000\001\002\000\033\001\011\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\001\014\002\000\001\001\016\002\001\015\002\000\007\001\025\002\012\013\002\001\015\002\000\006\001\025\002\012\013\002\000\033\001\011\001\001\002\012\013\002\000\033\001\007\001\001\002\000\001\002\000\032\001\034\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\001\034\001\014\002\000\001\001\016\002\001\015\002\000\006\001\025\001\016\002\001\015\002\000\004\001\025\002\012\013\002\000\033\001\007\001\025\002\012\013\002\000\033\001\006\001\001\002\000\001\002\000\032\001\001".charAt(offset);
	}

	static final int codeAt(int start, int step)
	{
		// step must stay below the group's count or the read runs into the next group.
		return "\001\010\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\002\000\010\002\000\001\001\016\002\001\015\002\000\011\001\025\002\012\013\002\000\033\002\000\007\001\025\002\012\013\002\000\033\001\010\001\001\002\000\001\002\000\033\001\011\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\002\001\015\001\014\002\000\001\001\016\002\001\015\002\000\007\001\025\002\012\013\002\001\015\002\000\006\001\025\002\012\013\002\000\033\001\011\001\001\002\012\013\002\000\033\001\007\001\001\002\000\001\002\000\032\001\034\001\001\002\000\001\002\000\032\001\034\001\014\002\000\001\001\016\001\034\001\014\002\000\001\001\016\002\001\015\002\000\006\001\025\001\016\002\001\015\002\000\004\001\025\002\012\013\002\000\033\001\007\001\025\002\012\013\002\000\033\001\006\001\001\002\000\001\002\000\032\001\001".charAt(start + step);
	}

	static final int valueAt(int start, int step)
	{
		// The value string is laid out at the same offsets as the code string, so both must stay
		// aligned entry for entry.
		return "\001\001\001\043\002\001\006\002\001\001\001\004\001\002\002\024\036\002\001\001\001\004\001\002\002\024\036\001\002\002\050\001\002\017\001\002\024\036\001\002\002\050\001\002\017\001\001\001\002\001\006\002\001\001\002\017\001\001\001\002\001\006\002\001\001\001\001\001\106\002\001\007\002\001\001\001\001\001\067\002\001\007\002\001\001\001\004\001\002\002\001\007\002\001\001\001\004\001\002\002\031\050\001\002\002\062\001\001\003\002\036\062\001\002\002\074\002\002\017\002\001\002\002\002\006\002\074\002\002\017\002\001\002\002\002\006\002\001\001\001\002\001\132\002\002\006\002\001\001\001\002\001\113\002\001\010\002\001\001\001\004\001\113\002\001\011\002\001\001\001\005\001\003\002\043\074\001\003\001\005\001\003\002\043\074\001\003\002\106\002\002\017\002\001\002\001\003\002\106\002\002\017\002\001\002\002\002\006\002\001\001\001\002\001\003\002\003\006\002\001\001\001\003\001\156\002\001\012\002\001\001\001\144".charAt(start + step);
	}

	/*======== Script evaluator =========================================*/
	/* canExecute() walks a group's codes and returns true only when
	   every condition is met.  Codes 3..9 test matchCount, codes
	   16..20 test the piece mask bit counts and code 13 always passes.
	   A code 0 with value 1 switches the counter tests to their
	   alternate counters.						*/

	static final boolean canExecute(int index)
	{
		int start = computeLimit(index);
		int count = lookupCode(index);
		// Starting false means a group with no codes fails.
		boolean ok = false;
		// Affects only the codes that come after the code 0 with value 1.
		int sawOne = 0;
		// Records that progressCount sat exactly at a code 0 limit, so a later failing code also
		// marks the puzzle failed.
		int sawEqual = 0;

		for (int step = 0; step < count; step++)
		{
			int code = codeAt(start, step);
			int value = valueAt(start, step);

			// Code 0 with a value above 1 acts as a cap on Board.progressCount: it passes up to
			// the cap and fails, setting puzzleFailed, once the cap is passed.
			if (code == 0)
			{
				if (value == 1)
				{
					sawOne = 1;
					ok = true;
				}
				else if (Board.progressCount <= value)
				{
					ok = true;
					// Example: with a cap of 5 and progressCount 5 the check passes; if a later
					// code then fails, the line after the loop sets puzzleFailed.
					if (Board.progressCount == value)
						sawEqual = 1;
				}
				else
				{
					Game2.puzzleFailed = true;
					ok = false;
				}
			}
			else if (code == 8 || code == 6 || code == 3 || code == 7
				|| code == 5 || code == 9 || code == 4)
			{
				if (matchCount >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 1)
			{
				if (sawOne != 0)
				{
					if (countO >= value)
						ok = true;
					else
						ok = false;
				}
				else if (countG >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 10)
			{
				if (sawOne != 0)
				{
					if (countB >= value)
						ok = true;
					else
						ok = false;
				}
				else if (countJ >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 16)
			{
				// Codes 16, 17, 18, 20 and 19 read piece masks 1, 2, 3, 4 and 0 in turn.
				if (Bits.bitCount64(Board.pieceMasks[1]) >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 17)
			{
				if (Bits.bitCount64(Board.pieceMasks[2]) >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 18)
			{
				if (Bits.bitCount64(Board.pieceMasks[3]) >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 20)
			{
				if (Bits.bitCount64(Board.pieceMasks[4]) >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 19)
			{
				if (Bits.bitCount64(Board.pieceMasks[0]) >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 21)
			{
				if (sawOne != 0)
				{
					if (countQ >= value)
						ok = true;
					else
						ok = false;
				}
				else if (countH >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 22)
			{
				if (sawOne != 0)
				{
					if (countN >= value)
						ok = true;
					else
						ok = false;
				}
				else if (countM >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 13)
			{
				ok = true;
			}
			else if (code == 12)
			{
				if (Board.moveCounter >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 14)
			{
				// A level of 3 with lastGroupCount above 0 gives a depth of 3; with no groups left
				// it gives 2.
				int depth = Board.levelNumber - 1;
				if (Board.lastGroupCount > 0)
					depth++;
				if (depth >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 23)
			{
				if (Board.progressCount >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 28)
			{
				if (maxSeen >= value)
					ok = true;
				else
					ok = false;
			}
			else if (code == 26)
			{
				// Without the code 0 value 1 flag, codes 26 and 27 leave ok as the previous code
				// set it.
				if (sawOne != 0)
				{
					if (countA >= value)
						ok = true;
					else
						ok = false;
				}
			}
			else if (code == 27)
			{
				if (sawOne != 0)
				{
					if (countF >= value)
						ok = true;
					else
						ok = false;
				}
			}
			else if (code == 2)
			{
				// Codes 2 and 15 pass only while countN or countQ, respectively, is zero.
				if (countN > 0)
					ok = false;
				else
					ok = true;
			}
			else if (code == 15)
			{
				if (countQ > 0)
					ok = false;
				else
					ok = true;
			}

			// Stops at the first failing code, so the codes after it are not tested.
			if (!ok)
				break;
		}

		// Codes this chain does not handle, such as 11, 24 and 25, keep the previous result.
		if (sawEqual != 0 && !ok)
			Game2.puzzleFailed = true;
		return ok;
	}

	/*======== Delay tick ==============================================*/
	/* While a delay is running, count it down and keep timeTotal/
	   timeLeft in step.  Once it has expired in state 3, check the
	   current group and either switch to state 12 or stall.	*/

	static final void tick()
	{
		// Nothing advances in state 2, neither the delay nor the time easing.
		if (Game2.state == 2)
			return;

		if (delayTicks > 0)
		{
			// Math.max keeps the countdown from going below zero.
			delayTicks = Math.max(delayTicks - 1, 0);
			Board.warpTime = Board.fullTime = delayTicks;
			// tickLimit changes only every 8 ticks: from 960 the countdown reaches 952 and
			// tickLimit becomes 119.
			if (delayTicks % 8 == 0)
				Board.tickLimit = Math.max(delayTicks / 8, 0);
			// Running out marks the puzzle failed, but the recheck below can still switch to state
			// 12 if the group's conditions hold.
			if (delayTicks == 0)
				Game2.puzzleFailed = true;
		}

		// Moves fullTime one step toward warpTime per tick; while the countdown runs, the two are
		// equal, so this has effect only after other code changes them.
		if (Board.fullTime < Board.warpTime)
			Board.fullTime++;
		else if (Board.fullTime > Board.warpTime)
			Board.fullTime--;

		// The recheck runs only after a code 13 delay has fully run out while in state 3.
		if (!(delayed && delayTicks == 0 && Game2.state == 3))
			return;
		if (canExecute(currentKey()))
			Game2.setState(12);
		else if (Game2.puzzleFailed)
			onStall();
	}

	/*======== Current key =============================================*/

	static final int currentKey()
	{
		// Gives seven keys per slot; slot 2 at step 3 gives key 17.
		return slot * 7 + stepCounts[slot];
	}

	/*======== Command interpreter =====================================*/
	/* With layoutOnly false, rebuild outBuffer from the group's text
	   templates and set up the delay, selector and related state.
	   With layoutOnly true, write the current counter values into the
	   existing text through writeField().  Codes 16..20 also consume
	   piece masks through consumeCount().				*/

	static final int execute(int index, boolean layoutOnly)
	{
		// Only a full rebuild clears the text and the delay; the layout-only pass edits text in
		// place.
		if (!layoutOnly)
		{
			outBuffer.setLength(0);
			delayTicks = 0;
			delayed = false;
		}

		int start = computeLimit(index);
		int count = lookupCode(index);
		int sawOne = 0;
		// code 0 writes no text, so once it is seen the field number equals step rather than step
		// + 1: with code 0 at step 0, the code at step 1 fills field 1.
		int seenZero = 0;
		int flagA = 0;
		int flagB = 0;
		int lastArg = 0;

		for (int step = 0; step < count; step++)
		{
			// The separator is added for every code after the first, including codes that add no
			// template text.
			if (step >= 1 && !layoutOnly)
				outBuffer.append(' ');

			int code = codeAt(start, step);
			int value = valueAt(start, step);
			int pos;
			if (seenZero != 0)
				pos = step;
			else
				pos = step + 1;

			if (code == 0)
			{
				if (value == 1)
					sawOne = 1;
				lastArg = value;
				// In layout mode a cap above 1 shows what remains: a cap of 10 with progressCount
				// 4 sets tickLimit to 6.
				if (layoutOnly && value > 1)
					Board.tickLimit = value - Board.progressCount;
				seenZero = 1;
				continue;
			}

			if (code == 13)
			{
				if (layoutOnly)
					continue;
				// Same 480-per-unit scale that tick() counts down.
				delayTicks = 480 * value;
				delayed = true;
			}
			else if (code == 8)
			{
				// Codes 8, 6, 3, 7, 5, 9 and 4 set selector 0..6 and emit templates 297..303 with
				// the target value; in layout mode each writes matchCount into its field.
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 0; emit(297, 2, 0, value); }
			}
			else if (code == 6)
			{
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 1; emit(298, 2, 0, value); }
			}
			else if (code == 3)
			{
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 2; emit(299, 2, 0, value); }
			}
			else if (code == 7)
			{
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 3; emit(300, 2, 0, value); }
			}
			else if (code == 5)
			{
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 4; emit(301, 2, 0, value); }
			}
			else if (code == 9)
			{
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 5; emit(302, 2, 0, value); }
			}
			else if (code == 4)
			{
				if (layoutOnly) writeField(matchCount, pos);
				else { selector = 6; emit(303, 2, 0, value); }
			}
			else if (code == 1)
			{
				if (layoutOnly)
				{
					if (sawOne != 0) writeField(countO, pos);
					else writeField(countG, pos);
				}
				else
				{
					emit(304, 2, 0, value);
				}
			}
			else if (code == 10)
			{
				if (layoutOnly)
				{
					if (sawOne != 0) writeField(countB, pos);
					else writeField(countJ, pos);
				}
				else
				{
					emit(305, 2, 0, value);
				}
			}
			else if (code == 16)
			{
				// In a rebuild, piece mask 1 is first run down below value bits by consumeCount(),
				// then the target is emitted.
				if (layoutOnly) writeField(Bits.bitCount64(Board.pieceMasks[1]), pos);
				else { consumeCount(1, value); emit(307, 2, 0, value); }
			}
			else if (code == 17)
			{
				if (layoutOnly) writeField(Bits.bitCount64(Board.pieceMasks[2]), pos);
				else { consumeCount(2, value); emit(308, 2, 0, value); }
			}
			else if (code == 18)
			{
				if (layoutOnly) writeField(Bits.bitCount64(Board.pieceMasks[3]), pos);
				else { consumeCount(3, value); emit(309, 2, 0, value); }
			}
			else if (code == 20)
			{
				if (layoutOnly) writeField(Bits.bitCount64(Board.pieceMasks[4]), pos);
				else { consumeCount(4, value); emit(310, 2, 0, value); }
			}
			else if (code == 19)
			{
				if (layoutOnly) writeField(Bits.bitCount64(Board.pieceMasks[0]), pos);
				else { consumeCount(0, value); emit(306, 2, 0, value); }
			}
			else if (code == 21)
			{
				if (layoutOnly)
				{
					if (sawOne != 0) writeField(countQ, pos);
					else writeField(countH, pos);
				}
				else
				{
					emit(311, 2, 0, value);
				}
			}
			else if (code == 22)
			{
				if (layoutOnly)
				{
					if (sawOne != 0) writeField(countN, pos);
					else writeField(countM, pos);
				}
				else
				{
					emit(314, 2, 0, value);
				}
			}
			else if (code == 12)
			{
				if (layoutOnly) writeField(Board.moveCounter, pos);
				else emit(315, 2, 0, value);
			}
			else if (code == 14)
			{
				if (layoutOnly)
				{
					int tmp = Board.levelNumber - 1;
					if (Board.lastGroupCount > 0) tmp++;
					writeField(tmp, pos);
				}
				else
				{
					emit(316, 2, 0, value);
				}
			}
			else if (code == 23)
			{
				// Sets both flags so the two pickSquare() calls after the loop run once, however
				// many code 23 entries the group holds.
				if (layoutOnly) writeField(Board.progressCount, pos);
				else { emit(317, 2, 0, value); lengthValue = value; flagA = 1; flagB = 1; }
			}
			else if (code == 28)
			{
				if (layoutOnly) continue;
				// A value of 8 selects template 352 instead of 351; the value is passed as the
				// only argument.
				int tmp = 351;
				if (value == 8) tmp = 352;
				emit(tmp, 1, value, -1);
			}
			else if (code == 26)
			{
				if (layoutOnly) writeField(countA, pos);
				else emit(312, 2, 0, value);
			}
			else if (code == 27)
			{
				if (layoutOnly) writeField(countF, pos);
				else emit(313, 2, 0, value);
			}
			else if (code == 11)
			{
				// rate is stored even in layout mode, but the ten pickSquare() calls happen only
				// during a rebuild.
				rate = value;
				if (layoutOnly) continue;
				for (int tmp = 0; tmp < 10; tmp++)
					Board.pickSquare(Board.fullBoard, 7, -1, false, true);
			}
			else if (code == 24)
			{
				pitch = value;
				continue;
			}
			else if (code == 2)
			{
				// Codes 2 and 15 run in both modes, resetting countO and rewriting field 1 while
				// countN or countQ is positive.
				if (countN > 0) { countO = 0; writeField(countO, 1); }
			}
			else if (code == 15)
			{
				if (countQ > 0) { countO = 0; writeField(countO, 1); }
			}
			else if (code == 25)
			{
				if (layoutOnly) continue;
				markValue = value;
			}
		}

		if (!layoutOnly)
		{
			if (flagA != 0)
				Board.pickSquare(Board.fullBoard, 13, 34, false, true);
			if (flagB != 0)
				Board.pickSquare(Board.rowMask, 15, 56, false, true);
		}

		// Called in both modes after the buffer is complete.
		GameController.showStatus(layoutOnly);
		if (!layoutOnly)
		{
			// A code 0 cap above 1 takes priority over the delay for tickLimit; otherwise a delay
			// of 480 sets colorTurn, fullTime and warpTime to 480 and tickLimit to 60.
			if (lastArg > 1)
				Board.tickLimit = lastArg;
			else if (delayTicks > 0)
			{
				int delay = delayTicks;
				Board.colorTurn = delay;
				Board.fullTime = delay;
				Board.warpTime = delay;
				Board.tickLimit = Board.colorTurn / 8;
			}
		}
		// Always -1; callers get nothing from the return value.
		return -1;
	}

	/*======== Slot advance ============================================*/
	/* Advance stepCounts[slot] one step, clamp it at 7, prime the next
	   slot's step if this slot just unlocked it, then pass the old
	   step to Counter2.increment() and redispatch the current mode.	*/

	static final void advance()
	{
		// The step before the increment is what Counter2.increment() receives.
		int previous = stepCounts[slot];
		stepCounts[slot]++;
		stepCounts[slot] = Math.min(stepCounts[slot], 7);
		// On reaching step 1, raises the next slot from -1 to 0 without lowering a higher step;
		// slot 12 has no next slot.
		if (stepCounts[slot] == 1 && slot < 12)
			stepCounts[slot + 1] = Math.max(0, stepCounts[slot + 1]);
		Counter2.increment(previous);
		ActionHandler.save(Game2.gameMode, true, false);
	}

	/*======== Game-state transitions ===================================*/
	/* onStall: redispatch the current mode and show screen 54.	*/

	static final void onStall()
	{
		ActionHandler.save(Game2.gameMode, true, false);
		GameState.showScreen(54);
	}

	static final boolean hasCode(int index, int target)
	{
		int start = computeLimit(index);
		int count = lookupCode(index);

		// Linear scan of the group's codes; true on the first match.
		for (int step = 0; step < count; step++)
		{
			if (codeAt(start, step) == target)
				return true;
		}
		return false;
	}

	static final int valueForCode(int index, int target)
	{
		int start = computeLimit(index);
		int count = lookupCode(index);

		for (int step = 0; step < count; step++)
		{
			// Returns the value paired with the first matching code.
			if (codeAt(start, step) == target)
				return valueAt(start, step);
		}
		// -1 when the group has no such code.
		return -1;
	}

	static final boolean tryExecute()
	{
		// Only game mode 2 runs groups; every other mode returns false without touching any state.
		if (Game2.gameMode != 2)
			return false;
		int key = currentKey();
		// Before any match is found, matchCount is zeroed and the shown numbers refreshed so the
		// text reflects the current counters.
		if (!matched)
		{
			matchCount = 0;
			execute(key, true);
		}
		if (canExecute(key))
		{
			Game2.setState(12);
			return true;
		}
		// A failed check stalls only if puzzleFailed was set, either by canExecute() or earlier.
		if (Game2.puzzleFailed)
			onStall();
		return false;
	}

	/*======== Finish check =============================================*/
	/* Show screen 53 when the step counts add up to the full total,
	   screen 52 otherwise, then dispatch key 41.			*/

	static final void checkFinished()
	{
		// Claims slot 17 before adding up the steps.
		ComboTracker.claimSlot(17);
		int total = 0;
		// Locked slots add -1 each, which lowers the total.
		for (int step = 0; step < stepCounts.length; step++)
			total += stepCounts[step];
		// The target is the length of this literal minus one.
		if (total == "01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901".length() - 1)
			GameState.showScreen(53);
		else
			GameState.showScreen(52);
		// Key 41 is dispatched whichever screen was shown.
		KeyDispatcher.dispatchKey(41);
	}

	/*======== Group scan ===============================================*/
	/* For each board group, count a match when the current key holds
	   the group owner's code; otherwise, when the key holds code 28,
	   keep the largest group mask bit count in maxSeen.		*/

	static final void scanOptions()
	{
		int key = currentKey();
		int oneFlag = 0;

		// oneFlag is set only when the group's first code 0 has value 1.
		if (hasCode(key, 0) && valueForCode(key, 0) == 1)
			oneFlag = 1;

		for (int i = 0; i < Board.groupCount; i++)
		{
			// Board.groupOwners[i] indexes a seven-entry table of codes, so owner values must fall
			// in 0..6.
			if (hasCode(key, "\010\006\003\007\005\011\004".charAt(Board.groupOwners[i])))
			{
				// matchCount builds up across calls until resetAll() or tryExecute() zeroes it.
				matchCount++;
				matched = true;
			}
			else if (hasCode(key, 28))
			{
				// Keeps the largest bit count; groups with a matching owner are not counted here.
				if (Bits.bitCount64(Board.groupMasks[i]) >= maxSeen)
					maxSeen = Bits.bitCount64(Board.groupMasks[i]);
			}
			else if (hasCode(key, 10) && oneFlag != 0)
			{
				;
			}
		}
	}

	/*======== Emit helpers =============================================*/
	/* emit() appends template 'code' to outBuffer and expands its first
	   argCount arguments.  writeField() finds the count-th field between
	   ':' and '/' in outBuffer, skips the spaces after the ':' and
	   writes value into that span.  consumeCount() calls Board.search()
	   while the piece mask still has at least 'count' bits set.	*/

	static final void emit(int code, int argCount, int arg0, int arg1)
	{
		// With argCount 1 only values[0] is set, which is how code 28 passes its single argument.
		if (argCount >= 1) TextRenderer.values[0] = arg0;
		if (argCount >= 2) TextRenderer.values[1] = arg1;
		outBuffer.append(TextRenderer.labels[code]);
		outBuffer = TextRenderer.expand(outBuffer, argCount, false);
	}

	static final void writeField(int value, int count)
	{
		int colon = -1;
		int slash = -1;
		for (int k = 0; k < count; k++)
		{
			// Each pass moves to the next ':' and next '/', so after count passes both point at
			// the count-th field.
			colon = TextRenderer.findChar(outBuffer, ':', colon + 1);
			int scan = colon;
			// Moves colon forward while the next character is a space, so writing starts at the
			// first non-space after the ':'.
			for (; scan < outBuffer.length() && outBuffer.charAt(colon + 1) == ' '; colon++, scan++);
			slash = TextRenderer.findChar(outBuffer, '/', slash + 1);
		}
		// Writes value over the characters between that point and the '/'; in "Lines: 3/5" with
		// count 1 it replaces "3".
		TextRenderer.writeRange(outBuffer, colon + 1, slash, value);
	}

	static final void consumeCount(int index, int count)
	{
		// Repeats Board.search() until the mask holds fewer than count bits; a count of 3 stops
		// once 2 bits remain.
		while (Bits.bitCount64(Board.pieceMasks[index]) >= count)
			Board.search(Board.pieceMasks, -1L, false);
	}
}
