/*
 * Part of the app server's stand-in (see StubServer): the tasks, from stubs/data/tasks.json, and what each logged-in user
 * does with them: the details, the statuses reported, giving up, the play time accepted as done. It also keeps the share,
 * power-use and update statistics the app reports.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tasks {

    /** One user's progress in one task. */
    public static class Progress {
        /** Every status reported (appTaskIng, appTaskJtIng), as they came: the app sends each from its request threads. */
        public final List<Integer> statuses = new CopyOnWriteArrayList<>();
        public int discards;
        /** The seconds played when the task was accepted as done; 0 while it is not done. */
        public long donePlayed;
    }

    private final StubServer server;
    /** The task data: "tasks" (by ForAppTaskType) and "jtTasks" (by JTType). */
    public final JSONObject data;
    /** Progress by user id, then by IDTask. */
    public final Map<String, Map<String, Progress>> progress = new ConcurrentHashMap<>();
    /** The parameters of each report, with the reporting user's "userId". */
    public final List<JSONObject> shares = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> powerUse = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> updateCounts = Collections.synchronizedList(new ArrayList<>());

    Tasks(StubServer server) throws Exception {
        this.server = server;
        data = new JSONObject(new String(StubServer.read(StubServer.resource("tasks.json")), StandardCharsets.UTF_8));
        server.endpoint("/android/appTaskDetail", (session, p) -> {
            JSONObject task = task("tasks", "ForAppTaskType", p.optString("ForAppTaskType"), p.optString("IDTask"));
            JSONArray days = task.optJSONArray("SignDetail");
            boolean signed = progress(session, task).donePlayed > 0;
            for (int i = 0; signed && days != null && i < days.length(); i++) {
                // today's sign-in is done
                if (days.getJSONObject(i).getInt("State") == 1) days.getJSONObject(i).put("State", 2);
            }
            return task;
        });
        server.endpoint("/android/appTaskJtDetail", (session, p) -> {
            JSONObject task = task("jtTasks", "IDJT", p.optString("IDJT"), p.optString("IDTask"));
            progress(session, task); // for a logged-in user only
            return task;
        });
        server.endpoint("/android/appTaskDiscard", (session, p) -> {
            progress(session, task("tasks", "ForAppTaskType", p.optString("ForAppTaskType"), p.optString("IDTask"))).discards++;
            return new JSONObject();
        });
        server.endpoint("/android/appTaskIng", (session, p) -> {
            JSONObject task = task("tasks", "ForAppTaskType", p.optString("ForAppTaskType"), p.optString("IDTask"));
            progress(session, task).statuses.add(p.getInt("Status"));
            return new JSONObject();
        });
        server.endpoint("/android/appTaskJtIng", (session, p) -> {
            progress(session, task("jtTasks", null, null, p.optString("IDTask"))).statuses.add(p.getInt("Status"));
            return new JSONObject();
        });
        server.endpoint("/android/appTaskDone", (session, p) -> {
            JSONObject task = task("tasks", "ForAppTaskType", p.optString("ForAppTaskType"), p.optString("IDTask"));
            // OpenTime: when the user opened the app (s); the task asks for RequestTime, or else OpenTime, seconds of play
            long played = System.currentTimeMillis() / 1000 - p.getLong("OpenTime");
            int needed = task.optInt("RequestTime", task.optInt("OpenTime"));
            if (played < needed) throw new StubServer.ApiError(6, "体验时间不足" + needed + "秒，请继续体验");
            progress(session, task).donePlayed = played;
            return new JSONObject().put("Gold", task.optString("Gold"));
        });
        server.endpoint("/android/shareSucc", (session, p) -> record(shares, session, p));
        server.endpoint("/android/statPowerUse", (session, p) -> record(powerUse, session, p));
        server.endpoint("/android/verUpdateCount", (session, p) -> record(updateCounts, session, p));
    }

    /** The task of that list whose IDTask is id (and whose key field is value, when a key is given), as absolute data. */
    private JSONObject task(String list, String key, String value, String id) throws Exception {
        JSONArray tasks = data.getJSONArray(list);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.getString("IDTask").equals(id) && (key == null || task.get(key).toString().equals(value))) {
                return (JSONObject) server.absolute(task);
            }
        }
        throw new StubServer.ApiError(5, "任务" + id + "不存在或已下线");
    }

    /** The logged-in user's progress in the task. */
    private Progress progress(StubServer.Session session, JSONObject task) throws Exception {
        return progress.computeIfAbsent(Accounts.user(session).id, u -> new ConcurrentHashMap<>())
                .computeIfAbsent(task.getString("IDTask"), t -> new Progress());
    }

    private static JSONObject record(List<JSONObject> records, StubServer.Session session, JSONObject p) throws Exception {
        records.add(p.put("userId", Accounts.user(session).id));
        return new JSONObject();
    }
}
