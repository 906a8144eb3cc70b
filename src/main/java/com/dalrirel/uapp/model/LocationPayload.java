/*
 * Read-only Gson model. Gson leaves a missing key at its default, so the getters then return 0 or
 * null.
 */
package com.dalrirel.uapp.model;

/**
 * One item of "payloads" in an event or location answer: a solved task and its reward. Parsed by
 * Gson, so the field names are the JSON keys.
 */
public class LocationPayload {
    private int solved_task_id;
    private int pay_amount;
    private String task_name;

    public int getSolved_task_id() {
        return solved_task_id;
    }

    public int getPay_amount() {
        return pay_amount;
    }

    public String getTask_name() {
        return task_name;
    }
}
