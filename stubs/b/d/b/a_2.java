// Stand-in for the download task manager (b.d.b.a_2, an OkDownload-style entry under a shortened
// name): one task per tag. i = request(tag, request), b = getInstance, c = getTask(tag),
// f = removeAll, j = restore(saved progress list).
package b.d.b;

import b.d.a.j.Progress;
import b.d.a.k.GetRequest;
import b.d.b.c.b_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class a_2 {

    private static final a_2 instance = new a_2();
    private final Map<String, b_2> tasks = new LinkedHashMap<>();

    public static a_2 b() {
        return instance;
    }

    /** The task for tag, made on first request. */
    public static b_2 i(String tag, GetRequest request) {
        synchronized (instance.tasks) {
            b_2 task = instance.tasks.get(tag);
            if (task == null) {
                task = new b_2(tag, request);
                instance.tasks.put(tag, task);
            }
            return task;
        }
    }

    /** Makes tasks for saved progress rows whose tags have none yet; interrupted ones count as paused. */
    public static void j(List<Progress> saved) {
        synchronized (instance.tasks) {
            for (Progress progress : saved) {
                if (!instance.tasks.containsKey(progress.tag)) {
                    if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
                        progress.status = Progress.PAUSE;
                    }
                    instance.tasks.put(progress.tag, new b_2(progress));
                }
            }
        }
    }

    public b_2 c(String tag) {
        synchronized (tasks) {
            return tasks.get(tag);
        }
    }

    /** Stops and forgets every task (files stay). */
    public void f() {
        List<b_2> all;
        synchronized (tasks) {
            all = new ArrayList<>(tasks.values());
            tasks.clear();
        }
        for (b_2 task : all) {
            task.remove();
        }
    }
}
