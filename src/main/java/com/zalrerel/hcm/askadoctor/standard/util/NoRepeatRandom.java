/*
 * Hands out the values of a fixed range in random order, one per call, and refills the pool of
 * unused values when it runs dry.
 */
package com.zalrerel.hcm.askadoctor.standard.util;

import java.util.ArrayList;
import java.util.Random;

/**	comment  : NoRepeatRandom class - random values in [min, max] without repeats
 *  No value comes twice until every value of the range was given; then a new round starts.
 */
public class NoRepeatRandom {

	private int mMin;
	private int mMax;
	/**
	 * Values not yet given in the current round; empty before the first call and at the end of
	 * each round.
	 */
	private ArrayList<Integer> mLeft = new ArrayList<Integer>();
	private Random mRandom = new Random();

	public NoRepeatRandom(int pMin, int pMax) {
		mMin = pMin;
		mMax = pMax;
	}

	/**
	 * @return: a value in [min, max] not given yet in this round, -1 when the range is empty
	 */
	public int GetRandom() {
		if (mMax < mMin)
			return -1;
		// Refills the pool when it is empty. With min 1 and max 3, the first three calls give 1, 2
		// and 3 in some order, and the fourth starts a new round, which can repeat the value just
		// given.
		if (mLeft.isEmpty()) {
			for (int i = mMin; i <= mMax; i++)
				mLeft.add(i);
		}
		// remove with an int argument removes by position and returns the Integer stored there.
		return mLeft.remove(mRandom.nextInt(mLeft.size()));
	}
}
