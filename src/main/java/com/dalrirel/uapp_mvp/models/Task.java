/*
 * Gson model of a store task, with a static lookup that returns the first task of a given type.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * 店铺任务，由 Gson 从店铺的 "tasks" 数组解析。type 为 "beacon_in"(签到) 或 "trade"(消费)；
 * label 是签到奖励数，消费任务为 "x/y" 形式。Serialised back with Gson, it keeps the keys
 * "id", "type" and "label" that the exchange popup reads.
 */
public class Task {

    private int id;
    private String type;
    private String label;

    public String getLabel() {
        return label;
    }

    /**
     * 返回第一个该类型的任务，没有时返回 null。
     */
    public static Task getTaskByType(Task[] tasks, String type) {
        // A store without tasks is answered as no task.
        if (tasks == null) {
            return null;
        }
        for (Task task : tasks) {
            // Calling equals on type skips tasks whose type is null, but type itself must be
            // non-null.
            if (type.equals(task.type)) {
                return task;
            }
        }
        return null;
    }
}
