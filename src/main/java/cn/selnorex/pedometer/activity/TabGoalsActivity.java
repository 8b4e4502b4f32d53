package cn.selnorex.pedometer.activity;

/**
 * Goal frames for the band. Numbers go low byte first.
 */
public class TabGoalsActivity {

	/** 6E 01 0D steps(4) 8F */
	public static byte[] GetStepsBytes(int steps) {
		return new byte[] { (byte) 0x6e, 0x01, 0x0D, (byte) steps, (byte) (steps >> 8),
				(byte) (steps >> 16), (byte) (steps >> 24), (byte) 0x8F };
	}

	/** 6E 01 A2 01 calories(4) 8F */
	public static byte[] GetCalorieBytes(int calories) {
		return getGoalBytes(0x01, calories);
	}

	/** 6E 01 A2 02 metres(4) 8F */
	public static byte[] GetDistanceBytes(int metres) {
		return getGoalBytes(0x02, metres);
	}

	private static byte[] getGoalBytes(int type, int value) {
		return new byte[] { (byte) 0x6e, 0x01, (byte) 0xA2, (byte) type, (byte) value,
				(byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24), (byte) 0x8F };
	}
}
