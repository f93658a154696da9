package standin;

import org.json.JSONObject;

/**
 * Stand-in S3 store: TODO.
 */
public class S3Store {

	public S3Store(JSONObject data) {
		// TODO
	}

	public void start() throws Exception {
		// TODO
	}
}
