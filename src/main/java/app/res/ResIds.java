/*
 * Holds one int resource identifier as a constant set in a static block.
 */
package app.res;

public final class ResIds {

	public static final int RES_ID;

	static {
		RES_ID = 2131296510;
	}
}
