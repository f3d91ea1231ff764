package za.co.weldedor.neroeconomy.hub;

import za.co.weldedor.neroeconomy.rules.RuleSide;

/**
 * Rule text inputs, normalized into one spec token so the server can validate the form against
 * live state.
 */
public record RuleForm(RuleSide side, boolean tag, int perDay, String target) {
	/** Longest accepted target (an item id or tag), which also bounds the token length. */
	public static final int MAX_TARGET = 200;

	/** The wire-shaped token: {@code BI:64:minecraft:diamond} / {@code ST:3:c:gems}. */
	public String encode() {
		return (side == RuleSide.BUY ? "B" : "S") + (tag ? "T" : "I") + ":" + perDay + ":" + target;
	}

	/** Inverse of {@link #encode}; null when malformed. A leading {@code #} on the target is dropped. */
	public static RuleForm parse(String spec) {
		// The bounds are cheap pre-checks: "BI:1:x" is the shortest valid spec at 6 characters,
		// and 16 leaves room for the "BI:" prefix, a signed int and a colon on top of the longest
		// target.
		if (spec == null || spec.length() < 6 || spec.length() > MAX_TARGET + 16) return null;
		char s = spec.charAt(0), m = spec.charAt(1);
		if (!(s == 'B' || s == 'S') || !(m == 'I' || m == 'T') || spec.charAt(2) != ':') return null;
		int second = spec.indexOf(':', 3);
		if (second < 0) return null;
		int perDay;
		try {
			// Non-numeric counts and counts outside the int range are rejected here rather than
			// wrapped.
			perDay = Integer.parseInt(spec.substring(3, second));
		} catch (NumberFormatException e) {
			return null;
		}
		String target = spec.substring(second + 1).trim();
		if (target.startsWith("#")) target = target.substring(1);
		// The target is checked after trimming and after the '#' is dropped, so the length limit
		// applies to the stored form.
		if (perDay < 1 || target.isEmpty() || target.length() > MAX_TARGET || target.indexOf(' ') >= 0) return null;
		return new RuleForm(s == 'B' ? RuleSide.BUY : RuleSide.SELL, m == 'T', perDay, target);
	}
}
