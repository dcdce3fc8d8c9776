/*
 * Serves entry points that manage three MongoDB collections (code snippets, tasks and execution
 * records) and that test or manually start scripts. Read methods build a filter Document and an
 * optional projection from the fields set, then return either a sorted list or a [total count,
 * page] pair through MongoUtil.query. The task writes (add, delete, modify) follow the database
 * change with notifications. When Redis is initialised and events are involved, subscriptions are
 * rebuilt from the task collection and DB.APP_EVENT is published. When the timer changes,
 * ServiceCron.resetCron runs locally and the task id is published, with ":timer" appended when a
 * timer remains. runTask delegates to ServiceRun.runTask, and trace converts a script context's
 * messages into rows for both testCode and ServiceRun.
 */
package pridalia.service.ubsi.schedule;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry {
    
    
    
    @USEntry(
        tips="新增/修改代码片段",
        params={
            @USParam(name="id",   tips="代码ID"),
            @USParam(name="desc", tips="说明"),
            @USParam(name="code", tips="代码")
        },
        readonly=false
    )
    public void setCode(ServiceContext ctx, String id, String desc, String code) throws Exception {
        // Every field is set here and time is stamped with the current time. replaceOne with
        // upsert inserts when the id is absent and otherwise replaces the whole stored document,
        // so no earlier field survives beyond what DB.Code encodes.
        DB.Code rec = new DB.Code();
        rec._id  = id;
        rec.desc = desc;
        rec.code = code;
        rec.time = System.currentTimeMillis();
        
        MongoCollection<DB.Code> col = Service.MongoDBInst.getCollection(DB.COL_CODE, DB.Code.class);
        col.replaceOne(
            new Document("_id", id),
            rec,
            new ReplaceOptions().upsert(true)
        );
    }
    
    
    
    @USEntry(
        tips="删除代码片段",
        params={
            @USParam(name="id", tips="代码ID")
        },
        readonly=false
    )
    public void delCode(ServiceContext ctx, String id) throws Exception {
        // Tasks whose use list names this snippet are left untouched; when such a task runs,
        // ServiceRun.runTask emits only the header line for the missing id.
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_CODE);
        Document q = new Document("_id", id);
        col.deleteOne(q);
    }
    
    
    
    @USEntry(
        tips="获得代码片段，按照_id升序排列",
        params={
            @USParam(name="ids", tips="代码ID的集合")
        },
        result="代码片段的列表(List<Map>)"
    )
    public List<DB.Code> getCode(ServiceContext ctx, Set<String> ids) throws Exception {
        MongoCollection<DB.Code> col = Service.MongoDBInst.getCollection(DB.COL_CODE, DB.Code.class);
        Document q = new Document("_id", new Document("$in", ids));
        // Skip 0 and limit 0 request every match, in line with "0 means unlimited" for limit
        // elsewhere, and the trailing null leaves the projection unset so all fields return.
        return MongoUtil.query(col, q, Util.toBson("_id",1), 0, 0, null);
    }
    
    
    
    @USEntry(
        tips="查询代码片段，按照_id升序排列",
        params={
            @USParam(name="id",     tips="代码ID，前缀匹配，null表示不限"),
            @USParam(name="fields", tips="需要返回的字段集合，null表示全部"),
            @USParam(name="skip",   tips="跳过的数量"),
            @USParam(name="limit",  tips="返回的数量，0表示不限")
        },
        result="格式：[ 总数量(long), 代码片段的列表(List<Map>) ]"
    )
    public Object[] listCode(ServiceContext ctx, String id, Set<String> fields, 
            int skip, int limit) throws Exception {
        Document q = new Document();
        if(id != null) {
            // The parameter tip calls this a prefix match on _id; listTask calls the same helper
            // with a different first flag for its fuzzy name match.
            q.append("_id", Util.fuzzyMatch(id, true, false, true));
        }
        Document f = null;
        if(fields != null) {
            // Each requested name is included with value 1; MongoDB still returns _id unless it is
            // explicitly excluded.
            f = new Document();
            for(String s: fields) {
                f.append(s, 1);
            }
        }
        
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_CODE);
        // The count uses the filter alone, ignoring skip and limit, so it is the total for paging:
        // with 25 matches, skip 20 and limit 10 return [25, five records].
        return new Object[] {
            col.countDocuments(q), 
            MongoUtil.query(col, q, Util.toBson("_id",1), skip, limit, f)
        };
    }
    
    
    
    @USEntry(
        tips="删除执行记录",
        params={
            @USParam(name="id", tips="记录ID")
        },
        readonly=false
    )
    public void delExec(ServiceContext ctx, String id) throws Exception {
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_EXEC);
        Document q = new Document("_id", id);
        col.deleteOne(q);
    }
    
    
    
    @USEntry(
        tips="获得执行记录，按照btime降序排列",
        params={
            @USParam(name="ids", tips="记录ID的集合")
        },
        result="执行记录的列表(List<Map>)"
    )
    public List getExec(ServiceContext ctx, Set<String> ids) throws Exception {
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_EXEC);
        Document q = new Document("_id", new Document("$in", ids));
        // Unlike the code and task lookups, execution records come back newest first by start
        // time.
        return MongoUtil.query(col, q, Util.toBson("btime",-1), 0, 0, null);
    }
    
    
    
    @USEntry(
        tips="查询执行记录，按照btime降序排列",
        params={
            @USParam(name="task",      tips="任务ID，null表示不限"),
            @USParam(name="mode",      tips="激活方式，0:手工，1:定时，2:事件，-1表示不限"),
            @USParam(name="event",     tips="激活的事件频道"),
            @USParam(name="timeRange", tips="开始时间的区间，格式：[(long),(long)]，null表示不限"),
            @USParam(name="over",      tips="是否结束，null表示不限"),
            @USParam(name="fields",    tips="需要返回的字段集合，null表示全部"),
            @USParam(name="skip",      tips="跳过的数量"),
            @USParam(name="limit",     tips="返回的数量，0表示不限")
        },
        result="格式：[ 总数量(long), 执行记录的列表(List<Map>) ]"
    )
    public Object[] listExec(ServiceContext ctx, String task, int mode, String event, 
            Object[] timeRange, Boolean over, Set<String> fields, 
            int skip, int limit) throws Exception {
        Document q = new Document();
        if(task != null) {
            q.append("task", task);
        }
        // Any negative mode, such as the documented -1, adds no mode condition.
        if(mode >= 0) {
            q.append("mode", mode);
        }
        if(event != null) {
            q.append("event.channel", event);
        }
        // The first element is an inclusive lower bound on btime. The second becomes an exclusive
        // upper bound only when positive, so [1000, 0] means btime >= 1000 with no end.
        if(timeRange != null && timeRange.length > 0) {
            Document btime = new Document("$gte",timeRange[0]);
            if(timeRange.length > 1 && ((Number)timeRange[1]).longValue() > 0) {
                btime.append("$lt", timeRange[1]);
            }
            q.append("btime", btime);
        }
        if(over != null) {
            // ServiceRun.runTask inserts records with etime 0, and ServiceRun sets it when the
            // script finishes. So true selects finished runs (etime > 0) and false selects
            // unfinished ones (etime exactly 0).
            q.append("etime", over?new Document("$gt",0L):0L);
        }
        Document f = null;
        if(fields != null) {
            f = new Document();
            for(String s: fields) {
                f.append(s, 1);
            }
        }
        
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_EXEC);
        return new Object[] {
            col.countDocuments(q), 
            MongoUtil.query(col, q, Util.toBson("btime",-1), skip, limit, f)
        };
    }
    
    
    
    @USEntry(
        tips="新增任务",
        params={
            @USParam(name="props", tips="任务的属性")
        },
        readonly=false, result="任务ID"
    )
    public String addTask(ServiceContext ctx, Map<String, Object> props) throws Exception {
        // The caller's map is converted to a Task, then the server-controlled fields are
        // overwritten: a fresh hex ObjectId as id, utime set to now, and rtime reset to 0.
        DB.Task task = (DB.Task)Codec.toType(props, DB.Task.class);
        task._id   = new ObjectId().toHexString();
        task.utime = System.currentTimeMillis();
        task.rtime = 0;
        // The timer is normalised through Util.checkEmpty because the checks below, and in delTask
        // and setTask, treat a null timer as no schedule.
        task.timer = Util.checkEmpty(task.timer);
        // Out-of-range values are clamped to 720: an input of 0 or 1000 becomes 720, while 30 is
        // kept.
        if(task.timeout <= 0 || task.timeout > 720) { //默认和最大超时时间
            task.timeout = 720;
        }
        
        //清除不需要输入的内容
        task.exec      = null;
        // exec and running are runtime state, so any values supplied in props are discarded before
        // insert.
        task.running   = false;
        
        MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
        // The insert comes first so that subscribeEvent, which is handed the collection, reads a
        // set of tasks that already includes this one.
        col.insertOne(task);
        
        //更新事件订阅器
        if(!JedisUtil.isInited()) {
            // Without Redis the task is still stored; only the event subscription is skipped and a
            // warning logged.
            Service.ServiceLogger.warn("event", "ubsi scheduler service need Redis to subscribe");
        } else if(task.events != null && !task.events.isEmpty()) {
            Service.subscribeEvent(col);
            Service.publish(DB.APP_EVENT);
        }
        
        //通知定时线程更新定时器
        if(task.timer != null) {
            // The local timer is reset even without Redis; the "id:timer" message is published
            // only when Redis is available.
            ServiceCron.resetCron(task._id, task.timer);
            if(JedisUtil.isInited()) {
                Service.publish(task._id + ":" + task.timer);
            }
        }
        
        return task._id;
    }
    
    
    
    @USEntry(
        tips="删除任务",
        params={
            @USParam(name="id", tips="任务ID")
        },
        readonly=false
    )
    public void delTask(ServiceContext ctx, String id) throws Exception {
        MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
        
        Document q = new Document("_id", id);
        // The task is read before deletion so its events and timer decide which notifications
        // follow; an unknown id returns silently.
        DB.Task task = col.find(q).first();
        if(task == null) return;
        col.deleteOne(q); //首先删任务记录
        // Every execution record whose task field equals this id is removed along with the task.
        Service.MongoDBInst.getCollection(DB.COL_EXEC).deleteMany(new Document("task", id)); //然后删执行记录
        
        //更新事件订阅器
        if(!JedisUtil.isInited()) {
            Service.ServiceLogger.warn("event", "ubsi scheduler service need Redis to subscribe");
        } else if(task.events != null && !task.events.isEmpty()) {
            Service.subscribeEvent(col);
            Service.publish(DB.APP_EVENT);
        }
        
        //通知定时线程更新定时器
        if(Util.checkEmpty(task.timer) != null) {
            // Passing null removes the schedule. The bare id is published, with no ":timer" part,
            // unlike the "id:timer" form used by addTask.
            ServiceCron.resetCron(task._id, null);
            if(JedisUtil.isInited()) {
                Service.publish(task._id);
            }
        }
    }
    
    
    
    @USEntry(
        tips="修改任务",
        params={
            @USParam(name="id",    tips="任务ID"),
            @USParam(name="props", tips="要修改的任务属性")
        },
        readonly=false
    )
    public void setTask(ServiceContext ctx, String id, Map<String, Object> props) throws Exception {
        MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);

        Document q = new Document("_id", id);
        DB.Task task = col.find(q).first();
        // An unknown id returns without error and updates nothing.
        if(task == null) return;
        
        // Removing _id keeps $set from touching the key. utime is forced to now, and rtime, exec
        // and running are stripped, so only user-editable fields reach the update.
        props.remove("_id");
        props.put("utime", System.currentTimeMillis()); //utime总是使用当前时间，rtime不允许设置
        props.remove("rtime");
        if(props.containsKey("timeout")) {
            // The timeout must arrive as an Integer for this cast; out-of-range values are clamped
            // to 720 as in addTask.
            int timeout = (Integer)props.get("timeout");
            if(timeout <= 0 || timeout > 720) {//默认和最大超时时间
                props.put("timeout", 720);
            }
        }
        
        props.remove("exec");
        props.remove("running"); //不允许设置这两个属性
        // $set changes only the keys present in props, so other fields keep their stored values.
        col.updateOne(q, new Document("$set",new Document(props)));
        
        //更新事件订阅器
        if(!JedisUtil.isInited()) {
            Service.ServiceLogger.warn("event", "ubsi scheduler service need Redis to subscribe");
        } else if(props.containsKey("events")) {
            Service.subscribeEvent(col);
            Service.publish(DB.APP_EVENT);
        }
        
        //通知定时线程更新定时器
        if(props.containsKey("timer")) {
            String timer = Util.checkEmpty((String)props.get("timer"));
            // task holds the timer read before updateOne, so this compares the old value with the
            // new one.
            task.timer   = Util.checkEmpty(task.timer);
            // The condition is true only when the normalised values differ, including null against
            // non-null. For example, stored A and new null resets with null and publishes the bare
            // id, while stored null and new B publishes "id:B".
            if((task.timer != null && !task.timer.equals(timer)) || 
                    (timer != null && !timer.equals(task.timer))) {
                ServiceCron.resetCron(task._id, timer);
                if(JedisUtil.isInited()) {
                    Service.publish(task._id + (timer==null ? "" : ":"+timer));
                }
            }
        }
    }
    
    
    
    @USEntry(
        tips="获得任务使用的所有标签",
        result="标签的集合(Set<String>)"
    )
    public Set getTaskTags(ServiceContext ctx) throws Exception {
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_TASK);
        // The "tags.0 exists" filter keeps only tasks with a non-empty tags array; distinct
        // flattens array elements, and the HashSet drops duplicates.
        return (Set)col.distinct(
            "tags", 
            new Document("tags.0",new Document("$exists",true)), 
            String.class
        ).into(new HashSet<>()); 
    }
    
    
    
    @USEntry(
        tips="获得任务使用的所有事件频道",
        result="事件频道的集合(Set<String>)"
    )
    public Set getTaskEvents(ServiceContext ctx) throws Exception {
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_TASK);
        return (Set)col.distinct(
            "events", 
            new Document("events.0",new Document("$exists",true)), 
            String.class
        ).into(new HashSet<>());
    }
    
    
    
    @USEntry(
        tips="获得任务，按照name升序排列",
        params={
            @USParam(name="ids", tips="任务ID的集合")
        },
        result="任务的列表(List<Map>)"
    )
    public List<DB.Task> getTask(ServiceContext ctx, Set<String> ids) throws Exception {
        MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
        Document q = new Document("_id", new Document("$in", ids));
        // Tasks are returned in ascending name order, not in the order of ids.
        return MongoUtil.query(col, q, Util.toBson("name",1), 0, 0, null);
    }
    
    
    
    @USEntry(
        tips="查询任务，按照name升序排列",
        params={
            @USParam(name="name",   tips="名字，模糊匹配，null表示不限"),
            @USParam(name="code",   tips="代码片段ID，null表示不限"),
            @USParam(name="tags",   tips="标签，null表示不限"),
            @USParam(name="status", tips="状态，-1:全部，0:正常，1:不正常"),
            @USParam(name="events", tips="事件频道，null表示不限"),
            @USParam(name="fields", tips="需要返回的字段集合，null表示全部"),
            @USParam(name="skip",   tips="跳过的数量"),
            @USParam(name="limit",  tips="返回的数量，0表示不限")
        },
        result="格式：[ 总数量(long), 代码片段的列表(List<Map>) ]"
    )
    public Object[] listTask(ServiceContext ctx, String name, String code, Set<String> tags, int status, 
            Set<String> events, Set<String> fields, 
            int skip, int limit) throws Exception {
        Document q = new Document();
        if(name != null) {
            q.append("name", Util.fuzzyMatch(name, false, false, true));
        }
        if(code != null) {
            // MongoDB matches a scalar against an array field by element, so this selects tasks
            // whose use list contains this snippet id.
            q.append("use", code);
        }
        if(tags != null) {
            // $in selects tasks that carry at least one of the given tags.
            q.append("tags", new Document("$in",tags));
        }
        if(status >= 0) {
            // Status 0 matches exactly 0, any other non-negative value such as 1 selects every
            // non-zero status, and a negative value adds no condition.
            q.append("status", status==0 ? 0 : new Document("$ne",0));
        }
        if(events != null) {
            q.append("events", new Document("$in",events));
        }
        Document f = null;
        if(fields != null) {
            f = new Document();
            for(String s: fields) {
                f.append(s, 1);
            }
        }
        
        MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_TASK);
        return new Object[] {
            col.countDocuments(q), 
            MongoUtil.query(col, q, Util.toBson("name",1), skip, limit, f)
        };
    }
    
    
    
    /* 脚本执行过程记录，每条：[ 时间戳, 消息类型, 消息内容 ] */
    static List<List> trace(ScriptUtil context) {
        // Messages keep their order in context.Messages, each becoming [time, type, text].
        // testCode returns these rows directly, and ServiceRun stores them as the execution's
        // records.
        List<List> res = new ArrayList<>();
        for(ScriptUtil.Message msg: context.Messages) {
            res.add(Util.toList(msg.time, msg.type, msg.text));
        }
        return res;
    }
    
    
    
    @USEntry(
        tips="脚本测试（仅执行，不记录）",
        params={
            @USParam(name="code",  tips="脚本代码"),
            @USParam(name="event", tips="事件数据，DB.Event")
        },
        timeout=10, result="格式：[ 执行结果(Object), 执行过程记录(List<List>) ]，每条记录的格式：[ long-时间戳, int-消息类型, String-消息内容 ]"
    )
    public Object[] testCode(ServiceContext ctx, String code, Map<String, Object> event) {
        // The context is labelled "test" and nothing is written to MongoDB. $event is bound only
        // when event data is given.
        ScriptUtil context = new ScriptUtil(DB.APP_TAG, Service.ServiceName, "test");
        try {
            ScriptUtil.runJs(code, context,
                event==null ? null : Util.toMap("$event",event));
        } catch(Exception e) { ; }
        return new Object[]{context.Result, trace(context)};
    }
    
    
    
    @USEntry(
        tips="手动执行任务，任务开始执行后即返回，不等待执行结束",
        params={
            @USParam(name="id",    tips="任务ID"),
            @USParam(name="event", tips="事件数据，DB.Event")
        },
        readonly=false, result="任务执行记录的ID"
    )
    public String runTask(ServiceContext ctx, String id, Map<String, Object> event) throws Exception {
        MongoCollection<DB.Task> col = Service.MongoDBInst.getCollection(DB.COL_TASK, DB.Task.class);
        Document q = new Document("_id", id);
        DB.Task task = col.find(q).first();
        if(task == null) {
            throw new Exception("task not found");
        }
        // Only tasks with status 0 may be started. The run is tagged as manual, and a null execId
        // makes ServiceRun.runTask generate a new record id.
        if(task.status != 0) {
            throw new Exception("invalid task's status");
        }
        return ServiceRun.runTask(col, task, event, DB.MODE_MANUAL, null);
    }
    
}
