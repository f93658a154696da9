package standin;

/**
 * Starts every stand-in of stubs/: TODO.
 */
public class StandIns {

	public static void startAll() {
		// TODO
	}

	public static void main(String[] args) {
		startAll();
	}
}
