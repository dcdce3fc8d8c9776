/*
 * Defines the scheduler's storage layout and limits: the database and collection names, timing
 * bounds, activation modes, the indexes Service.init creates, and the annotated model classes
 * whose notes getModels returns. Tasks live in the task collection and each run is recorded in
 * exec, linked back through the task id and the task's exec field.
 */
package pridalia.service.ubsi.schedule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;
import pridalia.ubsi.common.Util;

public class DB {
	static final String DB = "ubsi_schedule";											//数据库名称
	static final String COL_CODE = "code";												//代码片段集合名称
	static final String COL_TASK = "task";												//任务定义集合名称
	static final String COL_EXEC = "exec";												//任务执行记录集合名称

	/**
	 * ServiceCron.checkRunning compares this in milliseconds, so a timer firing within 9000 ms of
	 * the last run's start is skipped.
	 */
	static final int MIN_INTERVAL = 9;													//同一任务定时调度的最小间隔秒数
	/**
	 * setConfig bounds over_waiting by 0 and this value, so shutdown waits at most 12 hours.
	 */
	static final int MAX_INTERVAL = 720;												//退出时等待任务结束的最长时间（分钟数）
	static final int TASK_HOLDING = 1;													//退出时等待任务结束的时间（分钟数）
	static final String TIMEZONE = "Asia/Shanghai";										//时区

	static final String APP_TAG = "pridalia.ubsi.service";
	static final String APP_EVENT = "$event";											//事件频道变化的通知

	/**
	 * Service.info picks labels by position with Mode % 3, so these values must stay 0, 1 and 2.
	 */
	static final int MODE_MANUAL = 0;													//任务激活方式：手工
	static final int MODE_TIMER = 1;													//任务激活方式：定时
	static final int MODE_EVENT = 2;													//任务激活方式：事件

	/**
	 * Entries alternate a collection name and its list of index keys, which is the shape passed to
	 * MongoUtil.createCollectionAndIndex.
	 */
	public static Object[] Indexes = {													//数据表索引
		COL_TASK, Util.toList(Util.toBson("event", 1)), //事件触发索引
		COL_EXEC, Util.toList(Util.toBson("task", 1, "btime", 1)) //按任务及开始时间查询索引
	};

	//数据模型列表
	public static Class[] Models = {
		Code.class, Task.class, Event.class, Exec.class
	};

	@USNotes("代码片段")
	public static class Code {

		@USNote("代码片段ID，自定义（应使用Java-Package格式）")
		public String _id;
		@USNote("说明")
		public String desc;
		@USNote("代码")
		public String code;
		@USNote("修改时间，毫秒")
		public long time;
	}

	@USNotes("任务定义")
	public static class Task {

		@USNote("任务D，自动生成")
		public String _id;
		@USNote("显示名字")
		public String name;
		@USNote("说明")
		public String desc;
		@USNote("引用的代码片段")
		public List<String> use;
		@USNote("代码，执行时将所有use的代码片段按顺序拼装")
		public String code;
		@USNote("标签")
		public Set<String> tags;
		@USNote("状态，0:正常")
		public int status;
		@USNote("修改时间，毫秒")
		public long utime;
		@USNote("上次执行时间，毫秒")
		public long rtime;
		@USNote("事件频道，如果是被事件激活，可以overlap执行，JS代码中可以使用变量 $event : {\"channel\":\"<频道>\", \"data\":<数据>}")
		public Set<String> events;
		@USNote("定时调度，cron表达式，如果是被定时调度激活，则不能overlap执行，且两次执行的间隔时间不能少于" + MIN_INTERVAL + "秒")
		public String timer;
		@USNote("定时调度执行的超时时间（分钟数），手动/事件激活的执行不受限制")
		public int timeout;
		@USNote("定时调度上次执行的记录ID")
		public String exec;
		/**
		 * doJob sets running, exec and rtime together in one conditional update that requires
		 * running false and the exec value it read; checkRunning clears running again after an
		 * abnormal end.
		 */
		@USNote("定时调度是否正在执行")
		public boolean running;
	}

	@USNotes("事件数据")
	public static class Event {

		@USNote("频道")
		public String channel;
		@USNote("数据")
		public Object data;
	}

	@USNotes("任务执行记录")
	public static class Exec {

		@USNote("记录ID，自动生成")
		public String _id;
		@USNote("任务ID")
		public String task;
		@USNote("拼装后的执行代码")
		public String code;
		@USNote("开始时间，毫秒")
		public long btime;
		@USNote("结束时间，毫秒，0表示还未结束")
		public long etime;
		@USNote("激活方式，" + MODE_MANUAL + ":手工，" + MODE_TIMER + ":定时，" + MODE_EVENT + ":事件")
		public int mode;
		@USNote("事件数据，格式：DB.Event")
		public Map event;
		@USNote("执行结果")
		public Object result;
		@USNote("过程记录，单条记录格式：[ long-时间戳, int-消息类型, String-消息内容 ]")
		public List<List> records;
	}
}
