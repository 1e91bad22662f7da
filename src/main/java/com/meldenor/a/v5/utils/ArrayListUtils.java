package com.meldenor.a.v5.utils;

import java.util.ArrayList;

public class ArrayListUtils {

	public synchronized static boolean contains(ArrayList<String> array, String item) {
		boolean found = false;
		if (array != null) {
			for (String s : array) {
				if(s == null) {
					if (s==item) {
						found = true;
						break;
					}	
				}
				else if (s.equals(item)) {
					found = true;
					break;
				}
			}	
		}
		return found;
	}

	public synchronized static String listToString(ArrayList<String> list) {
		String s;
		if (list == null) {
			s = "";
		}
		else {
			StringBuilder work = new StringBuilder();
			boolean firstPass = true;
			for(String s1 : list) {
				if (firstPass) {
					firstPass = false;
				}
				else {
					work.append(":");
				}
				work.append(s1);
			}
			s = work.toString();
		}

		return s;
	}

	public synchronized static ArrayList<String> stringToList(String string) {
		ArrayList<String> result = new ArrayList<String>();
		if (string != null && string.length() > 0) {
			String[] split = string.split(":");
			int itemCount = split.length;
			for(int pos=0; pos < itemCount; pos++) {
				result.add(split[pos]);
			}
		}
		return result;
	}
	
	public synchronized static boolean areEquivalent(ArrayList<String> list1, ArrayList<String> list2) {
		boolean result = true;
		if (list1 == null && list2 == null) {
			//equivalent 
			return result;
		}
		else if (list1 == null || list2 == null) {
			//one of the lists has a value, they are not equivalent
			return false;
		}
		else if (list1.size() != list2.size()) {
			//different sizes, so not the same
			return false;
		}
			//now we will loop through both lists and make sure they contain exactly the same items
		int pos = 0;
		for (String s : list1) {
			if (!s.equals(list2.get(pos++))) {
				//at least one element is different in both lists
				return false;
			}
		}
		
		return result;
	}
}
