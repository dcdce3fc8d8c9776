// Stand-in for the service framework's MongoUtil: MongoDB settings, client, collections and queries.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoUtil {

	public static final String CONFIG_FILE = "mongodb.json";								//数据目录下的MongoDB配置文件

	public static String ServerComment = "MongoDB服务器列表：[ { \"host\": <主机>, \"port\": <端口> }, ... ]，空表示 localhost:27017（重启生效）";
	public static String AuthComment = "MongoDB认证列表：[ { \"username\": <用户>, \"password\": <密码>, \"database\": <认证数据库，空表示服务的数据库> }, ... ]（重启生效）";

	public static class Config {
		public List<Server> servers;
		public List<Auth> auth;
		public Option option;
	}

	public static class Server {
		public String host;
		public int port;
	}

	public static class Auth {
		public String username;
		public String password;
		public String database;
	}

	public static class Option {
		public Integer connectTimeout;
		public Integer serverSelectionTimeout;
	}

	public static class OptionComment {
		public String connectTimeout = "连接超时（毫秒），空表示默认（重启生效）";
		public String serverSelectionTimeout = "选择服务器的超时（毫秒），空表示默认（重启生效）";
	}

	/**
	 * A client for the configured servers and credentials (localhost:27017 when config is null), with
	 * a codec registry that maps POJOs such as DB.Task by their public fields.
	 */
	public static MongoClient getMongoClient(Config config, String db) {
		MongoClientOptions.Builder options = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
				MongoClient.getDefaultCodecRegistry(),
				CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
		List<ServerAddress> servers = new ArrayList<>();
		List<MongoCredential> credentials = new ArrayList<>();
		if (config != null) {
			Option option = config.option == null ? new Option() : config.option;
			if (option.connectTimeout != null) {
				options.connectTimeout(option.connectTimeout);
			}
			if (option.serverSelectionTimeout != null) {
				options.serverSelectionTimeout(option.serverSelectionTimeout);
			}
			for (Server server : config.servers == null ? List.<Server>of() : config.servers) {
				InetSocketAddress.createUnresolved(server.host, server.port);				//检查主机和端口
				servers.add(new ServerAddress(server.host, server.port));
			}
			for (Auth auth : config.auth == null ? List.<Auth>of() : config.auth) {
				credentials.add(MongoCredential.createCredential(auth.username, auth.database == null ? db : auth.database,
						auth.password == null ? null : auth.password.toCharArray()));
			}
		}
		if (servers.size() > 1) {
			return new MongoClient(servers, credentials, options.build());
		}
		return new MongoClient(servers.isEmpty() ? new ServerAddress() : servers.get(0), credentials, options.build());
	}

	//无法据此创建客户端的配置会抛出异常（未指定认证数据库时按admin检查）
	public static void checkConfig(Config config) {
		getMongoClient(config, "admin").close();
	}

	/**
	 * indexes: collection name, list of index keys, collection name, list of index keys ...
	 */
	public static void createCollectionAndIndex(MongoDatabase db, Object[] indexes) {
		Set<String> names = db.listCollectionNames().into(new HashSet<>());
		for (int i = 0; i + 1 < indexes.length; i += 2) {
			String name = (String) indexes[i];
			if (!names.contains(name)) {
				db.createCollection(name);
			}
			for (Object keys : (List) indexes[i + 1]) {
				db.getCollection(name).createIndex((Bson) keys);
			}
		}
	}

	//sort/projection为null表示不限，limit为0表示全部
	public static <T> List<T> query(MongoCollection<T> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
		return col.find(filter).sort(sort).skip(skip).limit(limit).projection(projection).into(new ArrayList<>());
	}
}
