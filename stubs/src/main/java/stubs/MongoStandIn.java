// Stand-in for a MongoDB server: mongo-java-server with its memory backend, on 127.0.0.1.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Usage: MongoStandIn [port], 27017 by default; runs until it is stopped, and keeps nothing.
 */
public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		System.err.println("MongoDB stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
