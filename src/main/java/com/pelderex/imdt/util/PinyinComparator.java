/*
 * Orders ConsultTypeEntity values by getPy(): equal strings tie, "@" sorts before everything and
 * "#" after everything, and other strings use String.compareTo.
 */
package com.pelderex.imdt.util;

import com.pelderex.imdt.entity.ConsultTypeEntity;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ConsultTypeEntity> {

	@Override
	public int compare(ConsultTypeEntity o1, ConsultTypeEntity o2) {
		if (o1.getPy().equals(o2.getPy())) {
			return 0;
		}
		if (o1.getPy().equals("@")
				|| o2.getPy().equals("#")) {
			return -1;
		} else if (o1.getPy().equals("#")
				|| o2.getPy().equals("@")) {
			return 1;
		} else {
			return o1.getPy().compareTo(o2.getPy());
		}
	}

}
