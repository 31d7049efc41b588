package storeroom.util;

/**
 * Unit prefixes; toString gives the prefix as put before a unit.
 */
public enum RateUnit {
	/**
	 * Ordered from smallest prefix to largest, with None between m and K.
	 */
	p, n, u, m, None, K, M, G;

	@Override
	public String toString() {
		switch(this) {
		case None: return "";
		case u: return "µ";
		case K: return "k";
		default: return name();
		}
	}
}
