/*
 * Runs a task's script on its own thread and records the outcome. runTask assembles the script
 * from the task's referenced snippets and its own code, inserts an execution record with etime 0,
 * updates rtime for non-timer modes, and starts a ServiceRun thread. While running, the thread is
 * listed in TaskThread under the execution id. It runs the script, writes etime, result and trace
 * to the record, and for timer runs clears the task's running flag before removing its TaskThread
 * entry.
 */
package pridalia.service.ubsi.schedule;

import com.mongodb.client.MongoCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;

public class ServiceRun extends Thread {
    
    DB.Exec  execRecord;
    String   taskName;
    String   logTips;
    
    
    
    ServiceRun(DB.Exec exec, String name) {
        execRecord = exec;
        taskName   = name;
        // logTips takes the form "name:execId" and serves both as the script context label and as
        // the log tag for storage errors.
        logTips    = name + ":" + exec._id;
    }
    
    
    
    @Override
    public void run() {
        TaskThread.put(execRecord._id, new TaskInfo(taskName, execRecord.btime, execRecord.mode));
        ScriptUtil context = new ScriptUtil(DB.APP_TAG, Service.ServiceName, logTips);
        try {
            ScriptUtil.runJs(execRecord.code, context, 
                execRecord.event==null ? null : Util.toMap("$event",execRecord.event));
        } catch(Exception e) { ; }
        
        try {
            long t = System.currentTimeMillis();
            MongoCollection col_exec = Service.MongoDBInst.getCollection(DB.COL_EXEC);
            // The driver's default returns the document as it was before the update, so rec shows
            // the previous etime; rec is null if the record was deleted meanwhile, for example by
            // delTask or delExec.
            Document rec = (Document)col_exec.findOneAndUpdate(
                new Document("_id", execRecord._id),
                new Document("$set", new Document("etime",t)
                    .append("result",Codec.toObject(context.Result))
                    .append("records",ServiceEntry.trace(context)))
            );
            
            if(execRecord.mode==DB.MODE_TIMER && 
                    (rec != null && rec.getOrDefault("etime",0L).equals(0L))) {
                /*
                        仅当定时激活的任务、且执行记录存在并且此前尚未标记结束时，
                        才清除任务的运行状态（只更新仍指向本次执行的任务记录）
                */
                MongoCollection col_task = Service.MongoDBInst.getCollection(DB.COL_TASK);
                Document q = new Document("_id",execRecord.task)
                    .append("exec",execRecord._id)
                    .append("running",true);
                col_task.findOneAndUpdate(q, new Document("$set",new Document("running",false)));
            }
        } catch(Exception e) {
            // Storage failures are only logged; the TaskThread entry below is removed either way.
            Service.ServiceLogger.error(logTips, e);
        }
        TaskThread.remove(execRecord._id);
    }
    
    
    
    public static class TaskInfo {
        public String Name;
        public long   Time;
        public int    Mode;
        
        public TaskInfo(String name, long time, int mode) {
            Name = name;
            Time = time;
            Mode = mode;
        }
    }
    
    //执行ID -> 任务信息
    static ConcurrentMap<String,TaskInfo> TaskThread = new ConcurrentHashMap<>();
    
    
    
    static String runTask(MongoCollection<DB.Task> col, DB.Task task, 
            Map<String, Object> event, int mode, String execId) {
        String code = "";
        // For each id in task.use, in order, a header line is written followed by the snippet body
        // if it exists. With use ["a","b"] and only "a" stored, "b" contributes just its header,
        // and the task's own name header and code come last.
        if(task.use != null && !task.use.isEmpty()) {
            //引用的代码
            MongoCollection<DB.Code> col_code = Service.MongoDBInst.getCollection(DB.COL_CODE, DB.Code.class);
            Document q_code = new Document("_id", new Document("$in", task.use));
            Map<String, String> codes = new HashMap<>();
            for(DB.Code cd: MongoUtil.query(col_code, q_code, null, 0, 0, 
                    Util.toBson("code", 1))) {
                codes.put(cd._id, cd.code);
            }
            for(String cid: task.use) {
                code += "\n/****** " + cid + " ******/\n";
                String cd = codes.get(cid);
                if(cd != null) {
                    code += "\n" + cd + "\n";
                }
            }
        }
        code += "\n/****** " + task.name + " ******/\n";
        if(task.code != null) {
            code += "\n" + task.code + "\n";
        }

        DB.Exec exec = new DB.Exec();
        // A caller-supplied execId is used as given; otherwise a fresh hex ObjectId is generated.
        exec._id    = (execId==null ? new ObjectId().toHexString(): execId);
        exec.task   = task._id;
        exec.code   = code;
        exec.btime  = System.currentTimeMillis();
        // An etime of 0 marks the run as unfinished, which both listExec's "over" filter and the
        // completion check in run depend on.
        exec.etime  = 0;
        exec.mode   = mode;
        exec.event  = event;
        MongoCollection col_exec = Service.MongoDBInst.getCollection(DB.COL_EXEC);
        col_exec.insertOne(new Document((Map)Codec.toObject(exec)));

        if(mode != DB.MODE_TIMER) { //非定时的激活需要在此更新
            col.updateOne(
                new Document("_id",task._id), 
                new Document("$set",new Document("rtime",exec.btime))
            );
        }

        // The record is inserted before the thread starts, so the thread's final update finds it;
        // the method returns the id without waiting.
        new ServiceRun(exec, task.name).start();
        
        return exec._id;
    }
    
}
