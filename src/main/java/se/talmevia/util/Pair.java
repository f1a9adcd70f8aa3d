package se.talmevia.util;

/**
 * Two values, read through first and second.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {
	public Pair(F first, S second) {
		super(first, second);
	}
}
