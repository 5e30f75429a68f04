// Stand-in for OkServer's OkDownload, the download task manager: one task per tag.
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {

    private static final OkDownload instance = new OkDownload();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    public static OkDownload getInstance() {
        return instance;
    }

    /** The task for tag, made on first request. */
    public static DownloadTask request(String tag, GetRequest request) {
        synchronized (instance.tasks) {
            DownloadTask task = instance.tasks.get(tag);
            if (task == null) {
                task = new DownloadTask(tag, request);
                instance.tasks.put(tag, task);
            }
            return task;
        }
    }

    /** Makes tasks for saved progress rows whose tags have none yet; interrupted ones count as paused. */
    public static void restore(List<Progress> saved) {
        synchronized (instance.tasks) {
            for (Progress progress : saved) {
                if (!instance.tasks.containsKey(progress.tag)) {
                    if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
                        progress.status = Progress.PAUSE;
                    }
                    instance.tasks.put(progress.tag, new DownloadTask(progress));
                }
            }
        }
    }

    public DownloadTask getTask(String tag) {
        synchronized (tasks) {
            return tasks.get(tag);
        }
    }

    /** Stops and forgets every task (files stay). */
    public void removeAll() {
        List<DownloadTask> all;
        synchronized (tasks) {
            all = new ArrayList<>(tasks.values());
            tasks.clear();
        }
        for (DownloadTask task : all) {
            task.remove();
        }
    }
}
