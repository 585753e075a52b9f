/** Fixed point trigonometry: angles in 1/64 degree (23040 a full turn), results times 64. */
public final class FixedMath {
	private static final double UNIT = Math.PI / (180 * 64);

	public static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * UNIT) * 64);
	}

	public static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * UNIT) * 64);
	}

	// The angle a, 0 to 23039, with sin a = dx / r and cos a = dy / r.
	public static int atan2(int dx, int dy) {
		// Arguments go to Math.atan2 as (dx, dy), so angle 0 points along +dy. Example: atan2(1,
		// 0) is 90 degrees, 5760.
		int angle = (int) Math.round(Math.atan2(dx, dy) / UNIT);
		return angle < 0 ? angle + 23040 : angle;
	}
}
