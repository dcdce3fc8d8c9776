/*
 * Runs the scheduler service inside its container. init opens MongoDB, creates collections and
 * indexes, loads the settings file and hands every active task to ServiceCron; when Redis is
 * available, it also listens for notices from other instances and for event channels. A notice
 * either re-syncs the subscribed event channels or resets one task's cron, and an event runs every
 * active task bound to its channel. close tears this down in reverse order. getConfig and
 * setConfig only read and write the data files, so apart from over_waiting, changes apply after a
 * restart.
 */
package pridalia.service.ubsi.schedule;

import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.bson.Document;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Logger;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.ubsi.scheduler", tips = "UBSI任务调度服务（单例模式）", version = "1.0.0", release = true, singleton = true)
public class Service extends ServiceEntry {

	static MongoUtil.Config MongoDBConfig = null;
	static MongoClient MongoDBClient = null;
	static MongoDatabase MongoDBInst = null;

	static String ServiceName = "pridalia.ubsi.scheduler";
	static Logger ServiceLogger = null;
	static int TaskHolding = DB.TASK_HOLDING;
	static String Timezone = null;

	static JedisUtil.Listener Listener = null;										//消息监听器
	/**
	 * The id is prefixed to every published payload, and onMessage strips a prefix of this id's
	 * length from other instances' notices. That only recovers the payload if every instance's id
	 * has the same length.
	 */
	static String ListenerId = Util.getUUID() + "#";								//本实例发送的消息，需要过滤自己
	static Set<String> Events = new HashSet<>(); //监听的事件频道

	@USInit
	public static void init(ServiceContext ctx) throws Exception {
		MongoDBConfig = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
		MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DB.DB);
		MongoDBInst = MongoDBClient.getDatabase(DB.DB).withReadPreference(ReadPreference.primary());
		MongoUtil.createCollectionAndIndex(MongoDBInst, DB.Indexes);

		ServiceName = ctx.getServiceName();
		ServiceLogger = ctx.getLogger();
		// When the settings file is missing, the defaults come from DB.TASK_HOLDING and
		// DB.TIMEZONE.
		Config.Setting setting = (Config.Setting) ctx.readDataFile(ServiceName + ".json", Config.Setting.class);
		if (setting == null) {
			setting = new Config.Setting();
		}

		TaskHolding = setting.over_waiting;
		Timezone = setting.timezone;
		// This must follow the Mongo setup and the Timezone assignment, because loading the crons
		// reads tasks from MongoDBInst and builds each trigger in Service.Timezone.
		ServiceCron.init();
		if (JedisUtil.isInited()) {
			Listener = new JedisUtil.Listener() {
				public void onMessage(String channel, Object msg) throws Exception {
					if (!ServiceName.equals(channel) || msg == null || !(msg instanceof String)) {
						return;
					}

					String notice = (String) msg;
					if (notice.startsWith(ListenerId)) {
						return;
					}
					// The rest of the notice is "$event", "taskId" or "taskId:cron". For example,
					// "a1:0 0/5 * * * ?" reschedules task a1, while "a1" alone leaves cron null,
					// so resetCron removes its timer.
					notice = notice.substring(ListenerId.length());

					try {
						if (DB.APP_EVENT.equals(notice)) {
							Service.subscribeEvent();
						}

						int index = notice.indexOf(':');
						String cron = null;
						if (index >= 0) {
							cron = Util.checkEmpty(notice.substring(index + 1));
							notice = Util.checkEmpty(notice.substring(0, index));
						}
						if (notice == null) {
							return;
						}

						ServiceCron.resetCron(notice, cron);
					} catch (Exception e) {
						ServiceLogger.error("message:" + msg, e);
					}
				}

				public void onEvent(String channel, Object event) throws Exception {
					try {
						//任务调度
						MongoCollection<DB.Task> col = MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
						// This matches tasks whose events array holds this channel and whose
						// status is 0. Each one runs in event mode with no exec id, so event runs
						// bypass the timer claim in ServiceCron and may overlap.
						Document q = new Document("events", channel).append("status", 0);

						Map evt = Util.toMap("channel", channel, "data", event);
						MongoCursor<DB.Task> cursor = col.find(q).iterator();
						while (cursor.hasNext()) {
							DB.Task task = cursor.next();
							ServiceRun.runTask(col, task, evt, DB.MODE_EVENT, null);
						}
					} catch (Exception e) {
						ServiceLogger.error("event:" + channel, e);
					}
				}
			};
			// The subscription is made before subscribeEvent, which needs Listener to be set.
			Listener.subscribe(ServiceName); //任务调度数据发生变化时，通过消息重置它的调度
			subscribeEvent();
		} else {
			ServiceLogger.warn("init", "ubsi scheduler service need Redis to send NOTICE or EVENT");
		}
	}

	@USClose
	public static void close(ServiceContext ctx) throws Exception {
		// Listening stops first so that no new event runs start. ServiceCron.close then waits up
		// to TaskHolding minutes for running tasks, and only after that is the MongoDB client
		// closed, since those tasks were handed collections from it.
		if (Listener != null) {
			Events.clear();
			if (JedisUtil.isInited()) {
				Listener.unsubscribe();
				Listener.unsubscribeEvent();
			}
			Listener = null;
		}
		ServiceCron.close();

		if (MongoDBClient != null) {
			MongoDBClient.close();
			MongoDBClient = null;
		}
		MongoDBConfig = null;
		MongoDBInst = null;
	}

	static void subscribeEvent() throws Exception {
		subscribeEvent(MongoDBInst.getCollection(DB.COL_TASK));
	}

	static void subscribeEvent(MongoCollection col) throws Exception {
		// Collects the distinct channels of all tasks with a non-empty events array, whatever
		// their status, and applies only the difference. For example, with Events {a, b} and tasks
		// now on {b, c}, a is unsubscribed, c is subscribed, and Events becomes {b, c}.
		Set<String> set = (Set<String>) col.distinct("events", new Document("events.0", new Document("$exists", true)), String.class).into(new HashSet<>());

		Set<String> add = new HashSet<>();
		for (String s : set) {
			if (!Events.contains(s)) {
				add.add(s);
			}
		}

		Set<String> sub = new HashSet<>();
		for (String s : Events) {
			if (!set.contains(s)) {
				sub.add(s);
			}
		}

		if (!sub.isEmpty()) {
			Listener.unsubscribeEvent(sub.toArray(new String[sub.size()]));
		}

		if (!add.isEmpty()) {
			Listener.subscribeEvent(add.toArray(new String[add.size()]));
		}
		Events = set;
	}

	//向其他实例发布本Service的消息
	static void publish(String payload) {
		JedisUtil.publish(ServiceName, ListenerId + payload);
	}

	@USInfo
	public static Object info(ServiceContext ctx) throws Exception {
		List<Map> list = new ArrayList<>();
		long t = System.currentTimeMillis();

		for (ServiceRun.TaskInfo info : ServiceRun.TaskThread.values()) {
			// Elapsed time uses integer division, so 125400 ms shows as 125 seconds. Mode % 3
			// picks the manual, timer or event label matching DB.MODE_*.
			list.add(Util.toMap("任务名字", info.Name, "运行时间", "" + (t - info.Time) / 1000 + "秒", "激活方式", new String[]{
				"手动", "定时", "事件"
			}[info.Mode % 3]));
		}

		return Util.toMap("当前正在执行的任务", list);
	}

	@USConfigGet
	public static Config getConfig(ServiceContext ctx) throws Exception {
		Config res = new Config();

		//生效中的
		if (MongoDBConfig != null) {
			res.mongo_servers = MongoDBConfig.servers;
			res.mongo_auth = MongoDBConfig.auth;
			if (res.mongo_auth != null) {
				for (MongoUtil.Auth auth : res.mongo_auth) {
					if (auth.username != null) {
						auth.password = "******";
					}
				}
			}
			res.mongo_option = MongoDBConfig.option;
		}

		//保存且重启生效的
		MongoUtil.Config config = (MongoUtil.Config) ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
		if (config != null) {
			res.mongo_servers_restart = config.servers;
			res.mongo_auth_restart = config.auth;
			if (res.mongo_auth_restart != null) {
				for (MongoUtil.Auth auth : res.mongo_auth_restart) {
					if (auth.username != null) {
						auth.password = "******";
					}
				}
			}
			res.mongo_option_restart = config.option;
		}

		Config.Setting setting = (Config.Setting) ctx.readDataFile(ServiceName + ".json", Config.Setting.class);
		if (setting != null) {
			res.over_waiting_restart = setting.over_waiting;
			res.timezone_restart = setting.timezone;
		}
		return res;
	}

	@USConfigSet
	public static void setConfig(ServiceContext ctx, String json) throws Exception {
		Config cfg = (Config) Util.json2Type(json, Config.class);
		// This takes effect at once, since ServiceCron.close reads TaskHolding at shutdown.
		TaskHolding = Util.checkMinMax(cfg.over_waiting, 0, DB.MAX_INTERVAL);

		Config.Setting setting = new Config.Setting();
		setting.over_waiting = TaskHolding;
		setting.timezone = Util.checkEmpty(cfg.timezone);
		if (setting.timezone != null) {
			// A timezone not among Java's known IDs is saved as null; for example, "Asia/Tokyo" is
			// kept and "Mars/Base" is dropped.
			if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(setting.timezone)) {
				setting.timezone = null;
			}
		}
		// The settings file is written before the MongoDB part is checked, so if checkConfig
		// throws, the new settings stay saved while the MongoDB file keeps its old content.
		ctx.saveDataFile(ServiceName + ".json", setting);

		MongoUtil.Config config = new MongoUtil.Config();
		config.servers = cfg.mongo_servers;
		config.auth = cfg.mongo_auth;
		config.option = cfg.mongo_option;
		MongoUtil.checkConfig(config);
		ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
	}

	@USEntry(tips = "获得数据模型", result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }")
	public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
		return Util.getUSNotes(DB.Models);
	}
}
