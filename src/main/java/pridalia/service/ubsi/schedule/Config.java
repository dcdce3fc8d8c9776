/*
 * Carries the scheduler's configuration as returned by Service.getConfig and parsed by
 * Service.setConfig. The plain fields hold the values in effect, the _restart fields hold what the
 * saved data files contain, and the _comment fields carry help text.
 */
package pridalia.service.ubsi.schedule;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

public class Config {
	public List<MongoUtil.Server> mongo_servers;
	public List<MongoUtil.Server> mongo_servers_restart;
	public String mongo_servers_comment = MongoUtil.ServerComment;
	public List<MongoUtil.Auth> mongo_auth;
	public List<MongoUtil.Auth> mongo_auth_restart;
	public String mongo_auth_comment = MongoUtil.AuthComment;
	public MongoUtil.Option mongo_option;
	public MongoUtil.Option mongo_option_restart;
	public MongoUtil.OptionComment mongo_option_comment = new MongoUtil.OptionComment();

	public int over_waiting = Service.TaskHolding;
	public int over_waiting_restart = Service.TaskHolding;
	public String over_waiting_comment = "退出时等待任务结束的时间（分钟数）";

	public String timezone = Service.Timezone;
	public String timezone_restart;
	public String timezone_comment = "时区设置（重启生效）";

	/**
	 * This is the form saved as the service-name .json file; when that file is absent,
	 * Service.init falls back to these DB defaults.
	 */
	static class Setting {
		public int over_waiting = DB.TASK_HOLDING;
		public String timezone = DB.TIMEZONE;
	}
}
