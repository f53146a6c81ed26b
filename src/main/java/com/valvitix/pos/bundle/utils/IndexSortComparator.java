package com.valvitix.pos.bundle.utils;

import java.util.Comparator;

/**
 * Orders index pairs by their letter (the second value) from A to Z, with "#" last.
 */
public final class IndexSortComparator implements Comparator<StringPair> {

	@Override
	public int compare(StringPair lhs, StringPair rhs) {
		if (lhs.getSecond().equals(rhs.getSecond())) {
			return 0;
		}
		if ("#".equals(lhs.getSecond())) {
			return 1;
		}
		if ("#".equals(rhs.getSecond())) {
			return -1;
		}
		return lhs.getSecond().compareTo(rhs.getSecond());
	}
}
