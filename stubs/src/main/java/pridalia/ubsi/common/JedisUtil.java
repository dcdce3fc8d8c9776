// Stand-in for the service framework's JedisUtil: Redis publish and subscribe through Jedis.
package pridalia.ubsi.common;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

/**
 * Messages and events travel as JSON text; an event channel is the Redis channel "event:" + its
 * name, so an event can be sent with: redis-cli PUBLISH event:orders '{"id": 1}'.
 */
public class JedisUtil {

	public static final String EVENT_PREFIX = "event:";

	static JedisPool Pool = null;

	//Redis不应答时抛出异常
	public static void init(String host, int port) {
		JedisPool pool = new JedisPool(host, port);
		try (Jedis jedis = pool.getResource()) {
			jedis.ping();
		} catch (RuntimeException e) {
			pool.close();
			throw e;
		}
		Pool = pool;
	}

	public static boolean isInited() {
		return Pool != null;
	}

	public static void publish(String channel, Object object) {
		try (Jedis jedis = Pool.getResource()) {
			jedis.publish(channel, Codec.JSON.valueToTree(object).toString());
		}
	}

	public static abstract class Listener {

		JedisPubSub PubSub = null;
		Set<String> Channels = ConcurrentHashMap.newKeySet();
		Set<String> Events = ConcurrentHashMap.newKeySet();									//带前缀的事件频道

		public abstract void onMessage(String channel, Object msg) throws Exception;

		public abstract void onEvent(String channel, Object event) throws Exception;

		public void subscribe(String... channels) throws Exception {
			Channels.addAll(Arrays.asList(channels));
			listen(channels);
		}

		//不指定频道表示全部
		public void unsubscribe(String... channels) {
			leave(Channels, channels.length == 0 ? Channels.toArray(new String[0]) : channels);
		}

		public void subscribeEvent(String... channels) throws Exception {
			Events.addAll(Arrays.asList(prefixed(channels)));
			listen(prefixed(channels));
		}

		public void unsubscribeEvent(String... channels) {
			leave(Events, channels.length == 0 ? Events.toArray(new String[0]) : prefixed(channels));
		}

		static String[] prefixed(String[] channels) {
			return Arrays.stream(channels).map(c -> EVENT_PREFIX + c).toArray(String[]::new);
		}

		synchronized void listen(String[] channels) throws Exception {
			if (PubSub != null && PubSub.isSubscribed()) {
				PubSub.subscribe(channels);
				return;
			}
			// The first subscription blocks a connection of its own, on a thread of its own.
			CountDownLatch subscribed = new CountDownLatch(1);
			JedisPubSub pubSub = new JedisPubSub() {
				public void onSubscribe(String channel, int count) {
					subscribed.countDown();
				}

				public void onMessage(String channel, String text) {
					dispatch(channel, text);
				}
			};
			PubSub = pubSub;
			Thread thread = new Thread(() -> {
				try (Jedis jedis = Pool.getResource()) {
					jedis.subscribe(pubSub, channels);
				} catch (Exception e) {
					System.err.println("redis subscription ended: " + e);
				}
			}, "redis-listener");
			thread.setDaemon(true);
			thread.start();
			subscribed.await(10, TimeUnit.SECONDS);
		}

		synchronized void leave(Set<String> set, String[] channels) {
			set.removeAll(Arrays.asList(channels));
			if (channels.length > 0 && PubSub != null && PubSub.isSubscribed()) {
				PubSub.unsubscribe(channels);
			}
		}

		void dispatch(String channel, String text) {
			Object data;
			try {
				data = Codec.JSON.readValue(text, Object.class);
			} catch (Exception e) {
				data = text;															//不是JSON时按原文
			}
			try {
				if (channel.startsWith(EVENT_PREFIX)) {
					onEvent(channel.substring(EVENT_PREFIX.length()), data);
				} else {
					onMessage(channel, data);
				}
			} catch (Exception e) {
				System.err.println("redis " + channel + ": " + e);
			}
		}
	}
}
