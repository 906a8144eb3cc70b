/*
 * Read-only Gson model of one store and its tasks. Tags and image paths are raw strings.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * 店铺，由 Gson 从店铺列表 (stores.json) 解析，字段名即 JSON 的键。
 */
public class Store {

    private int id;
    private String name;
    /** 店铺简介，列表中作为描述行显示 */
    private String title;
    private String tags;
    /** 列表图片路径，拼在图片服务器地址之后 */
    private String list_image;
    /**
     * Null when the answer has no "tasks" key; Task.getTaskByType accepts that.
     */
    private Task[] tasks;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTags() {
        return tags;
    }

    public String getList_image() {
        return list_image;
    }

    public Task[] getTasks() {
        return tasks;
    }
}
