/*
 * Generic helpers that build an ArrayList from varargs in argument order and compare two lists
 * element by element.
 */
package com.elvara.common.utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {
	public static class ArrayCreate<T> {
		public ArrayList<T> createArrayList(T... array) {
			ArrayList<T> list = new ArrayList<T>();

			for (T t : array) {
				list.add(t);
			}

			return list;
		}
	}

	public static class ListEqual<T> {
		/**
		 * Two nulls are equal, and so are two empty lists. Null against any list is unequal, and
		 * so are lists of different sizes. Otherwise elements are compared with equals, and two
		 * null elements count as equal: [a, null] matches [a, null], but [null] does not match
		 * [a].
		 */
		public boolean equals(List<T> listA, List<T> listImpl) {
			boolean isEqual = true;

			if (listA != null || listImpl != null) {
				if (listA != null && listImpl != null && listA.size() == 0
						&& listA.size() == listImpl.size()) {
					// both empty: equal
				} else if (listA == null || listImpl == null
						|| !(listA.size() > 0 && listA.size() == listImpl
								.size())) {
					isEqual = false;
				} else {
					for (int i = 0, j = listA.size(); i < j; i++) {
						T global = listA.get(i);
                        T impl = listImpl.get(i);
						if (global == null && impl == null) {
							// both null: equal
						} else if (global == null || !global.equals(impl)) {
							isEqual = false;
							break;
						}
					}
				}
			}

			return isEqual;
		}
	}
}
