package pridalia.service.ubsi.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;
import redis.clients.jedis.Jedis;

/**
 * The service as its container joins it: init with a data folder whose MongoDB settings point at an
 * in-process mongo-java-server, the entries on one Service instance, then close. Needs Redis on
 * 127.0.0.1:6379.
 */
class ServiceTest {

	static MongoServer Mongo;
	static ServiceContext Ctx;
	static Service Entry = new Service();

	@BeforeAll
	static void init(@TempDir File data) throws Exception {
		Mongo = new MongoServer(new MemoryBackend());
		int port = Mongo.bind().getPort();
		Ctx = new ServiceContext("pridalia.ubsi.scheduler", data);
		Ctx.saveDataFile(MongoUtil.CONFIG_FILE, Util.json2Type("{\"servers\": [{\"host\": \"127.0.0.1\", \"port\": " + port + "}]}", MongoUtil.Config.class));
		JedisUtil.init("127.0.0.1", 6379);
		Service.init(Ctx);
	}

	@AfterAll
	static void close() throws Exception {
		Service.close(Ctx);
		Mongo.shutdownNow();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static Map exec(String id) throws Exception {
		List list = Entry.getExec(Ctx, Set.of(id));
		return list.isEmpty() ? null : (Map) list.get(0);
	}

	static Map finished(String id) throws Exception {
		waitFor(() -> (Long) exec(id).get("etime") > 0);
		return exec(id);
	}

	static boolean scheduled(String taskId) throws Exception {
		return ServiceCron.ServiceScheduler.checkExists(new JobKey(taskId));
	}

	@Test
	void startAndStop() throws Exception {
		String timed = Entry.addTask(Ctx, Util.toMap("name", "timed", "timer", "0 0 0 1 1 ? 2099", "events", List.of("restart.ch")));
		String slow = Entry.runTask(Ctx, Entry.addTask(Ctx, Util.toMap("name", "slow", "code", "java.lang.Thread.sleep(1000); 'done'")), null);
		waitFor(() -> !ServiceRun.TaskThread.isEmpty());
		Service.TaskHolding = 1;
		Service.close(Ctx);
		assertNull(ServiceCron.ServiceScheduler);

		Service.init(Ctx);
		assertEquals("done", exec(slow).get("result"));
		assertTrue(scheduled(timed));
		assertTrue(Service.Events.contains("restart.ch"));
		assertTrue(Service.MongoDBInst.getCollection(DB.COL_EXEC).listIndexes().into(new ArrayList<>()).toString().contains("task_1_btime_1"));
	}

	@Test
	void codeSnippets() throws Exception {
		Entry.setCode(Ctx, "snip.a", "first", "var a = 1;");
		Entry.setCode(Ctx, "snip.a", "again", "var a = 2;");
		Entry.setCode(Ctx, "snip.b", "b", "var b = 1;");
		Entry.setCode(Ctx, "xsnip.c", "c", "");
		List<DB.Code> codes = Entry.getCode(Ctx, Set.of("snip.b", "snip.a"));
		assertEquals("again", codes.get(0).desc);
		assertEquals("var b = 1;", codes.get(1).code);

		Object[] page = Entry.listCode(Ctx, "SNIP.", Set.of("desc"), 1, 1);
		assertEquals(2L, page[0]);
		assertEquals(Util.toBson("_id", "snip.b", "desc", "b"), ((List) page[1]).get(0));

		Entry.delCode(Ctx, "snip.a");
		assertEquals(1L, Entry.listCode(Ctx, "snip.", null, 0, 0)[0]);
	}

	@Test
	void taskDefinitions() throws Exception {
		String id = Entry.addTask(Ctx, Util.toMap("name", "Report Daily", "use", List.of("lib.x"), "tags", List.of("t1", "t2"), "events", List.of("def.ch"),
				"timeout", 0, "running", true, "exec", "x"));
		DB.Task task = Entry.getTask(Ctx, Set.of(id)).get(0);
		assertEquals(720, task.timeout);
		assertFalse(task.running);
		assertNull(task.exec);
		assertEquals(Set.of("t1", "t2"), task.tags);
		String exec = Entry.runTask(Ctx, id, null);

		Entry.setTask(Ctx, id, new HashMap<>(Util.toMap("status", 1, "timeout", 30, "rtime", 5L, "exec", "y", "running", true)));
		task = Entry.getTask(Ctx, Set.of(id)).get(0);
		assertEquals(1, task.status);
		assertEquals(30, task.timeout);
		assertTrue(task.rtime != 5 && task.exec == null && !task.running);

		assertEquals(1L, Entry.listTask(Ctx, "port daily", "lib.x", Set.of("t2"), 1, Set.of("def.ch"), null, 0, 0)[0]);
		assertEquals(0L, Entry.listTask(Ctx, "Report Daily", null, null, 0, null, null, 0, 0)[0]);
		Entry.addTask(Ctx, Util.toMap("name", "b-task", "tags", List.of("order")));
		Entry.addTask(Ctx, Util.toMap("name", "a-task", "tags", List.of("order")));
		assertTrue(Entry.listTask(Ctx, null, null, Set.of("order"), -1, null, Set.of("name"), 0, 0)[1].toString().matches(".*a-task.*b-task.*"));
		assertTrue(Entry.getTaskTags(Ctx).containsAll(Set.of("t1", "t2", "order")));
		assertTrue(Entry.getTaskEvents(Ctx).contains("def.ch"));

		Entry.delTask(Ctx, id);
		assertTrue(Entry.getTask(Ctx, Set.of(id)).isEmpty());
		assertNull(exec(exec));
		assertFalse(Entry.getTaskEvents(Ctx).contains("def.ch"));
	}

	@Test
	void scriptTest() throws Exception {
		Object[] res = Entry.testCode(Ctx, "print('one'); print($event.data.n); ({n: $event.data.n + 1, list: [1, 'a'], none: undefined})",
				Util.toMap("channel", "c", "data", Util.toMap("n", 1)));
		assertEquals(Util.toMap("n", 2.0, "list", List.of(1, "a"), "none", null), res[0]);
		assertEquals("one", ((List) ((List) res[1]).get(0)).get(2));
		assertEquals(2, ((List) res[1]).size());

		res = Entry.testCode(Ctx, "print('x'); null.y", null);
		assertNull(res[0]);
		List error = (List) ((List) res[1]).get(1);
		assertEquals(1, error.get(1));
		assertTrue(error.get(2).toString().contains("TypeError"));
	}

	@Test
	void manualRun() throws Exception {
		Entry.setCode(Ctx, "run.lib", "", "function twice(x) { return 2 * x; }");
		String id = Entry.addTask(Ctx, Util.toMap("name", "run", "use", List.of("run.lib"), "code", "print('go'); ({v: twice(21), a: [1, 2]})"));
		Map exec = finished(Entry.runTask(Ctx, id, null));
		assertTrue(exec.get("code").toString().matches("(?s).*run.lib.*twice.*run.*print.*"));
		assertEquals(0, exec.get("mode"));
		assertEquals(Util.toBson("v", 42.0, "a", List.of(1, 2)), exec.get("result"));
		assertEquals("go", ((List) ((List) exec.get("records")).get(0)).get(2));
		assertTrue(Entry.getTask(Ctx, Set.of(id)).get(0).rtime > 0);

		assertThrows(Exception.class, () -> Entry.runTask(Ctx, "missing", null));
		Entry.setTask(Ctx, id, new HashMap<>(Util.toMap("status", 1)));
		assertThrows(Exception.class, () -> Entry.runTask(Ctx, id, null));
	}

	@Test
	void execRecords() throws Exception {
		String id = Entry.addTask(Ctx, Util.toMap("name", "recs", "code", "1"));
		long t = System.currentTimeMillis();
		String a = (String) finished(Entry.runTask(Ctx, id, Util.toMap("channel", "rec.ch", "data", 1))).get("_id");
		Thread.sleep(5);
		String b = (String) finished(Entry.runTask(Ctx, id, null)).get("_id");

		assertEquals(1L, Entry.listExec(Ctx, id, 0, "rec.ch", new Object[]{t, 0}, true, Set.of("task"), 0, 0)[0]);
		assertEquals(2L, Entry.listExec(Ctx, id, -1, null, new Object[]{t}, null, null, 0, 0)[0]);
		assertEquals(0L, Entry.listExec(Ctx, id, 1, null, null, null, null, 0, 0)[0]);
		assertEquals(0L, Entry.listExec(Ctx, id, -1, null, new Object[]{0L, t}, null, null, 0, 0)[0]);
		assertEquals(0L, Entry.listExec(Ctx, id, -1, null, null, false, null, 0, 0)[0]);
		assertEquals(b, ((Map) Entry.getExec(Ctx, Set.of(a, b)).get(0)).get("_id"));

		Entry.delExec(Ctx, a);
		assertEquals(1, Entry.getExec(Ctx, Set.of(a, b)).size());
	}

	@Test
	void timerRuns() throws Exception {
		String id = Entry.addTask(Ctx, Util.toMap("name", "tick", "code", "print('tick'); 7", "timer", "* * * * * ?"));
		waitFor(() -> !Entry.getTask(Ctx, Set.of(id)).get(0).running && (Long) Entry.listExec(Ctx, id, 1, null, null, true, null, 0, 0)[0] == 1);
		Map exec = (Map) ((List) Entry.listExec(Ctx, id, 1, null, null, null, null, 0, 0)[1]).get(0);
		assertEquals(7, exec.get("result"));
		assertEquals(exec.get("_id"), Entry.getTask(Ctx, Set.of(id)).get(0).exec);

		Entry.setTask(Ctx, id, new HashMap<>(Util.toMap("timer", "*/30 * * * * ?")));
		assertTrue(scheduled(id));
		Entry.setTask(Ctx, id, new HashMap<>(Util.toMap("timer", "")));
		assertFalse(scheduled(id));
	}

	@Test
	void timerRules() throws Exception {
		String id = Entry.addTask(Ctx, Util.toMap("name", "rules", "code", "1", "timeout", 1));
		ServiceCron cron = new ServiceCron();
		long t = System.currentTimeMillis();
		// a firing that has marked the task running but not yet written its record
		Service.MongoDBInst.getCollection(DB.COL_TASK).updateOne(new Document("_id", id), new Document("$set", new Document("running", true).append("exec", "old").append("rtime", t)));
		cron.doJob(id);
		assertEquals(0L, Entry.listExec(Ctx, id, -1, null, null, null, null, 0, 0)[0]);

		// a run older than the timeout is closed, and a new one starts
		Service.MongoDBInst.getCollection(DB.COL_EXEC).insertOne(new Document("_id", "old").append("task", id).append("btime", t - 120000L).append("etime", 0L).append("mode", 1));
		cron.doJob(id);
		assertEquals("timeout", exec("old").get("result"));
		String next = Entry.getTask(Ctx, Set.of(id)).get(0).exec;
		assertEquals(1, finished(next).get("mode"));

		// two starts are at least MIN_INTERVAL seconds apart
		cron.doJob(id);
		assertEquals(2L, Entry.listExec(Ctx, id, -1, null, null, null, null, 0, 0)[0]);
	}

	@Test
	void eventRuns() throws Exception {
		String id = Entry.addTask(Ctx, Util.toMap("name", "ev", "code", "$event.data.n * 2", "events", List.of("ev.orders")));
		try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
			waitFor(() -> redis.pubsubNumSub(JedisUtil.EVENT_PREFIX + "ev.orders").get(JedisUtil.EVENT_PREFIX + "ev.orders") == 1);
			redis.publish(JedisUtil.EVENT_PREFIX + "ev.orders", "{\"n\": 4}");
			waitFor(() -> (Long) Entry.listExec(Ctx, id, 2, "ev.orders", null, true, null, 0, 0)[0] == 1);
			Map exec = (Map) ((List) Entry.listExec(Ctx, id, 2, null, null, null, null, 0, 0)[1]).get(0);
			assertEquals(8.0, exec.get("result"));
			assertEquals(Util.toBson("channel", "ev.orders", "data", Util.toBson("n", 4)), exec.get("event"));

			Entry.setTask(Ctx, id, new HashMap<>(Util.toMap("events", List.of("ev.other"))));
			waitFor(() -> redis.pubsubNumSub(JedisUtil.EVENT_PREFIX + "ev.orders").get(JedisUtil.EVENT_PREFIX + "ev.orders") == 0);
			assertTrue(Service.Events.contains("ev.other"));
		}
	}

	@Test
	void notices() throws Exception {
		String peer = Util.getUUID() + "#";
		JedisUtil.publish(Service.ServiceName, Service.ListenerId + "own.task:*/30 * * * * ?");
		JedisUtil.publish(Service.ServiceName, peer + "peer.task:*/30 * * * * ?");
		waitFor(() -> scheduled("peer.task"));
		assertFalse(scheduled("own.task"));
		JedisUtil.publish(Service.ServiceName, peer + "peer.task");
		waitFor(() -> !scheduled("peer.task"));

		Service.MongoDBInst.getCollection(DB.COL_TASK).insertOne(new Document("_id", "peer.ev").append("events", List.of("peer.ch")));
		JedisUtil.publish(Service.ServiceName, peer + DB.APP_EVENT);
		waitFor(() -> Service.Events.contains("peer.ch"));
	}

	@Test
	void info() throws Exception {
		Entry.runTask(Ctx, Entry.addTask(Ctx, Util.toMap("name", "busy", "code", "java.lang.Thread.sleep(1500)")), null);
		waitFor(() -> Service.info(Ctx).toString().contains("任务名字=busy"));
		assertTrue(Service.info(Ctx).toString().contains("激活方式=手动"));
	}

	@Test
	void configuration(@TempDir File data) throws Exception {
		ServiceContext ctx = new ServiceContext(Service.ServiceName, data);
		Service.setConfig(ctx, "{\"over_waiting\": 1000, \"timezone\": \"Nowhere/Else\", \"mongo_servers\": [{\"host\": \"db1\", \"port\": 27018}],"
				+ " \"mongo_auth\": [{\"username\": \"u\", \"password\": \"secret\"}]}");
		Config cfg = Service.getConfig(ctx);
		assertEquals(720, cfg.over_waiting);
		assertEquals(720, cfg.over_waiting_restart);
		assertFalse(Files.readString(data.toPath().resolve(Service.ServiceName + ".json")).contains("timezone"));
		assertEquals(DB.TIMEZONE, cfg.timezone_restart);
		assertEquals("db1", cfg.mongo_servers_restart.get(0).host);
		assertEquals("******", cfg.mongo_auth_restart.get(0).password);

		Service.setConfig(ctx, "{\"over_waiting\": -3}");
		assertEquals(0, Service.getConfig(ctx).over_waiting_restart);
		assertThrows(Exception.class, () -> Service.setConfig(ctx, "{\"mongo_servers\": [{\"host\": \"db1\", \"port\": 70000}]}"));
	}

	@Test
	void models() throws Exception {
		Map<String, Map<String, String>> models = Entry.getModels(Ctx);
		assertEquals(List.of("Code", "Task", "Event", "Exec"), new ArrayList<>(models.keySet()));
		assertTrue(models.get("Task").get("timer").contains("cron"));
	}
}
