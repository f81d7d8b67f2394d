package ag.bot.aplayer.tools;

import java.util.ArrayList;

public class MyTaps {

	private static int[] exp = { 21, 21, 22, 22 };
	private static ArrayList<Integer> act = new ArrayList<>();

	public static boolean unlockWithKey(int tap) {
		act.add(tap);
		while (act.size() > exp.length) {
			act.remove(0);
		}
		return checkKeys();
	}

	private static boolean checkKeys() {
		if (act.size() != exp.length) {
			return false;
		}
		for(int i = 0; i < exp.length; i++) {
			if (!act.get(i).equals(exp[i])) {
				return false;
    	   	}
		}
    	return true;
	}
	
}
