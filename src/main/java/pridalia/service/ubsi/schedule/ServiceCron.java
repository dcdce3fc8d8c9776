/*
 * Schedules timer runs of tasks with Quartz, giving each task one durable job and one cron
 * trigger, both keyed by its id. init starts the scheduler and registers every status-0 task, and
 * resetCron adds, replaces or removes a task's trigger when notified. On each firing, execute
 * reloads the task and asks checkRunning whether a timer run may start. It then claims the task in
 * MongoDB with a conditional update that succeeds only once per exec value, and passes it to
 * ServiceRun. close stops the scheduler and waits for running tasks.
 */
package pridalia.service.ubsi.schedule;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.TimeZone;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import pridalia.ubsi.common.Util;

public class ServiceCron implements Job {

	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		// The job key name is the task id given in resetCron.
		String taskId = ctx.getJobDetail().getKey().getName();
		try {
			doJob(taskId);
		} catch (Exception e) {
			Service.ServiceLogger.error("timer:" + taskId, e);
		}
	}

	void doJob(String taskId) {
		MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
		Document q = new Document("_id", taskId);

		DB.Task task = col.find(q).first();
		if (task == null || task.status != 0) { //状态
			return;
		}

		if (!checkRunning(col, task)) {
			return;
		}

		// This id becomes the task's exec value, and on the next firing checkRunning looks up the
		// exec record with that _id.
		String exec = new ObjectId().toHexString();												//更新时检查exec一致性
		Document set = new Document("running", true).append("exec", exec).append("rtime", System.currentTimeMillis());
		// q now also requires running false and the exec value read above. If another instance or
		// firing claimed the task since it was read, nothing matches, ntask is null, and this
		// firing gives up.
		DB.Task ntask = col.findOneAndUpdate(q.append("running", false).append("exec", task.exec), new Document("$set", set));

		if (ntask == null) {
			return;
		}
		ServiceRun.runTask(col, task, null, DB.MODE_TIMER, exec);
	}

	/**
	 * Returns whether a timer run may start. It refuses when the last run started within
	 * MIN_INTERVAL, when that run is unfinished and still within its timeout, or when there is no
	 * exec record yet but running was set within MIN_INTERVAL. Otherwise it clears a leftover
	 * running flag so that the claim in doJob can match.
	 */
	boolean checkRunning(MongoCollection<DB.Task> col, DB.Task task) {
		//查任务的上次执行记录
		if (task.exec != null) {
			MongoCollection col_exec = Service.MongoDBInst.getCollection(DB.COL_EXEC);
			Document q_exec = new Document("_id", task.exec);
			Document exec = (Document) col_exec.find(q_exec).first();

			if (exec != null) {
				long t = System.currentTimeMillis(), btime = (Long) exec.getOrDefault("btime", 0L);
				if (t - btime <= DB.MIN_INTERVAL * 1000) {
					Service.ServiceLogger.warn("timer", task.name + ":" + task._id + " re-active time interval must be greater than " + DB.MIN_INTERVAL + " seconds");
					return false;
				}
				if (!task.running) {
					return true;
				}

				long etime = (Long) exec.getOrDefault("etime", 0L);
				if (etime == 0) {//上次执行中
					// Example: with timeout 30 and a run started 31 minutes ago, 1860000 ms >
					// 1800000 ms, so the record is closed as timed out. With timeout 0, any
					// unfinished run past MIN_INTERVAL counts as timed out.
					if (t - btime > task.timeout * 60L * 1000L) {//超时
						Document set = new Document("etime", t).append("result", "timeout").append("records", null);
						// The extra etime 0 condition lets only one caller close the record. If
						// nothing matched, true is returned at once; otherwise the running flag is
						// cleared below.
						Document nexec = (Document) col_exec.findOneAndUpdate(q_exec.append("etime", 0), new Document("$set", set));
						if (nexec == null || !nexec.getOrDefault("etime", 0L).equals(0L)) {
							return true;
						}
					} else {
						Service.ServiceLogger.warn("timer", task.name + ":" + task._id + " is running");
						return false;
					}
				}
			} else if (task.running && System.currentTimeMillis() - task.rtime <= DB.MIN_INTERVAL * 1000) {
				// Just marked running by another firing that has not written its record yet.
				return false;
			}
		}
		if (task.running) {//非正常的执行结束
			// The update is conditioned on the same exec value and running true, so a flag that a
			// newer claim set under a new exec id is left alone.
			col.findOneAndUpdate(new Document("_id", task._id).append("exec", task.exec).append("running", true), new Document("$set", new Document("running", false)));
		}
		return true;
	}

	static Scheduler ServiceScheduler = null;

	static void init() throws Exception {
		if (ServiceScheduler == null) {
			SchedulerFactory factory = new StdSchedulerFactory();
			ServiceScheduler = factory.getScheduler();
			ServiceScheduler.start();
		}

		MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
		Document q = new Document("status", 0);
		try (MongoCursor<DB.Task> cursor = col.find(q).iterator()) {
			while (cursor.hasNext()) {
				DB.Task task = cursor.next();
				resetCron(task._id, Util.checkEmpty(task.timer));
			}
		}
	}

	static void close() throws Exception {
		if (ServiceScheduler != null) {
			// Passing true makes Quartz wait for currently executing jobs before returning.
			ServiceScheduler.shutdown(true);
			ServiceScheduler = null;
		}

		// Polls every 10 s until no task is running or TaskHolding minutes pass; with TaskHolding
		// 1 the wait ends after about 60 to 70 s, and 0 skips waiting.
		if (Service.TaskHolding > 0) { //等待现有任务结束
			long t = System.currentTimeMillis();
			do {
				if (ServiceRun.TaskThread.isEmpty()) {
					break;
				}

				try {
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			} while (System.currentTimeMillis() - t < Service.TaskHolding * 60L * 1000L);
		}
		ServiceRun.TaskThread.clear();
	}

	//CRON维护，对应的触发器ID与任务ID相同
	static Boolean resetCron(String taskId, String cron) throws Exception {
		JobKey jk = new JobKey(taskId);
		JobDetail job = ServiceScheduler.getJobDetail(jk);
		if (cron == null) {//关闭定时
			if (job != null) {
				ServiceScheduler.deleteJob(jk);
			}
			return null;
		}
		if (job == null) {
			job = JobBuilder.newJob(ServiceCron.class).storeDurably().withIdentity(taskId).build();
		}

		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(taskId).forJob(job).
				withSchedule(CronScheduleBuilder.cronSchedule(cron).inTimeZone(TimeZone.getTimeZone(Service.Timezone))).
				build();

		TriggerKey tk = new TriggerKey(taskId);
		Trigger triggerNow = ServiceScheduler.getTrigger(tk);
		if (triggerNow != null) {
			ServiceScheduler.rescheduleJob(tk, trigger);
		} else {
			ServiceScheduler.scheduleJob(job, trigger);
		}
		return triggerNow != null;
	}

}
