/*
 * Plain holder for one version entry of the config file: version, description, mode and url,
 * filled only through the setters.
 */
package com.dalrirel.uapp.model;

/**
 * 配置文件中一条版本配置（DomParserUtils 读出 id 为 "07" 的 config）
 */
public class ConfigBean {

    private String version;
    private String desc;
    private String mode;
    private String url;

    public ConfigBean() {
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
