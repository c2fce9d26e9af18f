package com.facebook.android;

/**
 * Points the Facebook SDK's Graph requests at the stand-in server, which answers them under /graph/.
 */
public class GraphStandIn {

	public static void use() {
		// This changes a static field of the SDK, so it stays set for the rest of the test
		// process.
		Facebook.GRAPH_BASE_URL = "http://localhost:8642/graph/";
	}
}
